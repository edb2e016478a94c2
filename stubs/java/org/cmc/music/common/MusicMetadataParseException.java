/*
 * Stand-in for MyID3 (org.cmc.music), which is not served here: the error MyID3.read and
 * MyID3.update throw when a file is not an MP3 stream mp3agic can parse, or its tag is unreadable.
 */
package org.cmc.music.common;

public class MusicMetadataParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public MusicMetadataParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
