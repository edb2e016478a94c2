/*
 * Stand-in for MyID3 (org.cmc.music), which is not served here: the read-only view of a song's
 * tag. A value the file does not hold is null.
 */
package org.cmc.music.metadata;

public interface IMusicMetadata {

    String getSongTitle();

    String getArtist();

    String getAlbum();
}
