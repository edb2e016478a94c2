/*
 * Stand-in for MyID3 (org.cmc.music), which is not served here: a song's title, artist and album.
 * A value left null is not written by MyID3.update.
 */
package org.cmc.music.metadata;

public class MusicMetadata implements IMusicMetadata {

    private String songTitle;
    private String artist;
    private String album;

    public MusicMetadata(String name) {
    }

    @Override
    public String getSongTitle() {
        return songTitle;
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    @Override
    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    @Override
    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }
}
