/*
 * Checked exception that carries only a message string.
 */
package com.multiplatform.helper;

public class WavFileException extends Exception
{
    public WavFileException(String message)
    {
        super(message);
    }
}
