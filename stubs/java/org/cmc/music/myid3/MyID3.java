/*
 * Stand-in for MyID3 (org.cmc.music), which is not served here. It reads and writes the title,
 * artist and album of an MP3 file through the served library mp3agic.
 *
 * read(file) gives the tag's values, ID3v2 first and ID3v1 where ID3v2 has none; a file without a
 * tag gives a set whose values are all null. update(file, set, values) writes an ID3v2 tag into the
 * file: each field takes the value from values, or, where that is null, keeps the file's own (or
 * else the one in set); other frames of an existing ID3v2 tag are kept and an ID3v1 tag is left as
 * it is. mp3agic only saves to another file, so the tagged copy is written beside the file and then
 * put in its place. A file that is not an MP3 stream raises MusicMetadataParseException, a missing
 * or unreadable one IOException.
 */
package org.cmc.music.myid3;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.NotSupportedException;
import com.mpatric.mp3agic.UnsupportedTagException;

import org.apache.commons.io.FileUtils;
import org.cmc.music.common.MusicMetadataParseException;
import org.cmc.music.metadata.IMusicMetadata;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MyID3 {

    public MusicMetadataSet read(File file) throws IOException, MusicMetadataParseException {
        Mp3File mp3 = open(file);
        MusicMetadata values = new MusicMetadata(file.getName());
        ID3v1 v1 = mp3.hasId3v1Tag() ? mp3.getId3v1Tag() : null;
        ID3v2 v2 = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : null;
        try {
            values.setSongTitle(first(v2 == null ? null : v2.getTitle(), v1 == null ? null : v1.getTitle()));
            values.setArtist(first(v2 == null ? null : v2.getArtist(), v1 == null ? null : v1.getArtist()));
            values.setAlbum(first(v2 == null ? null : v2.getAlbum(), v1 == null ? null : v1.getAlbum()));
        } catch (RuntimeException e) {
            throw new MusicMetadataParseException("unreadable tag in " + file, e);
        }
        return new MusicMetadataSet(values);
    }

    public void update(File file, MusicMetadataSet set, MusicMetadata values)
            throws IOException, MusicMetadataParseException {
        Mp3File mp3 = open(file);
        IMusicMetadata old = set == null ? null : set.getSimplified();
        ID3v2 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : new ID3v24Tag();
        String title;
        String artist;
        String album;
        try {
            title = first(values.getSongTitle(), tag.getTitle(), old == null ? null : old.getSongTitle());
            artist = first(values.getArtist(), tag.getArtist(), old == null ? null : old.getArtist());
            album = first(values.getAlbum(), tag.getAlbum(), old == null ? null : old.getAlbum());
        } catch (RuntimeException e) {
            throw new MusicMetadataParseException("unreadable tag in " + file, e);
        }

        File dir = file.getAbsoluteFile().getParentFile();
        File tmp = File.createTempFile(".myid3", ".mp3", dir);
        try {
            try {
                mp3.setId3v2Tag(fill(tag, title, artist, album));
                mp3.save(tmp.getPath());
            } catch (NotSupportedException | RuntimeException e) {
                // mp3agic cannot write some old tags again: write a fresh ID3v2.4 tag instead.
                mp3.setId3v2Tag(fill(new ID3v24Tag(), title, artist, album));
                try {
                    mp3.save(tmp.getPath());
                } catch (NotSupportedException e2) {
                    throw new MusicMetadataParseException("cannot write a tag to " + file, e2);
                }
            }
            replace(tmp, file);
        } finally {
            if (tmp.exists() && !tmp.delete()) {
                tmp.deleteOnExit();
            }
        }
    }

    private static ID3v2 fill(ID3v2 tag, String title, String artist, String album) {
        if (title != null) {
            tag.setTitle(title);
        }
        if (artist != null) {
            tag.setArtist(artist);
        }
        if (album != null) {
            tag.setAlbum(album);
        }
        return tag;
    }

    private static Mp3File open(File file) throws IOException, MusicMetadataParseException {
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        try {
            return new Mp3File(file);
        } catch (UnsupportedTagException | InvalidDataException | RuntimeException e) {
            throw new MusicMetadataParseException("not an MP3 file mp3agic can read: " + file, e);
        }
    }

    /** The first value that is neither null nor empty, or null. */
    private static String first(String... values) {
        for (String value : values) {
            if (value != null && value.length() > 0) {
                return value;
            }
        }
        return null;
    }

    private static void replace(File tmp, File file) throws IOException {
        if (!tmp.renameTo(file)) {
            FileUtils.copyFile(tmp, file);
        }
    }
}
