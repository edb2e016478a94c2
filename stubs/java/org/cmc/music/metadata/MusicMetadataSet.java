/*
 * Stand-in for MyID3 (org.cmc.music), which is not served here: what MyID3.read found in a file.
 * getSimplified() gives one value per field, the ID3v2 tag's where it has one, else the ID3v1
 * tag's, else null.
 */
package org.cmc.music.metadata;

public class MusicMetadataSet {

    private final MusicMetadata simplified;

    public MusicMetadataSet(MusicMetadata simplified) {
        this.simplified = simplified;
    }

    public IMusicMetadata getSimplified() {
        return simplified;
    }
}
