/*
 * Reads a WAV file by walking its RIFF chunks into one short array, and writes one by streaming
 * little-endian samples after a 44-byte zero header that close later overwrites with the real
 * header. Only create sets out, so write and close work only on an instance from create, not one
 * from read.
 */
package com.multiplatform.helper;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 16-bit PCM WAV files for RecordActivity. read gives a whole file's interleaved samples and
 * throws WavFileException for anything but 16-bit PCM; create opens a file for writing, whose
 * sizes close fills in.
 */
public class WavFile {
    public int sample_rate;
    public int channels;
    public short[] samples;
    RandomAccessFile out;
    /**
     * Bytes of sample data written so far; close derives both header size fields from it.
     */
    long data_bytes = 0;

    public static WavFile read(File file) throws IOException, WavFileException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            byte[] id = new byte[4];
            in.readFully(id);
            int riff = le32(in);
            // The RIFF size counts everything after its own field, so it must be at least 4 to
            // cover the "WAVE" tag.
            if (!new String(id, "US-ASCII").equals("RIFF") || riff < 4) throw new WavFileException("not a RIFF file");
            in.readFully(id);
            if (!new String(id, "US-ASCII").equals("WAVE")) throw new WavFileException("not a WAVE file");
            WavFile wav = new WavFile();
            while (true) {
                in.readFully(id);
                String chunk = new String(id, "US-ASCII");
                int size = le32(in);
                if (chunk.equals("fmt ")) {
                    int format = le16(in);
                    wav.channels = le16(in);
                    wav.sample_rate = le32(in);
                    // Skips the 4-byte byte rate and the 2-byte block align, which are not
                    // checked.
                    in.skipBytes(6);
                    int bits = le16(in);
                    // Skips fmt bytes past the 16 read, plus the pad byte RIFF adds after an
                    // odd-sized chunk; a size of 18 skips 2.
                    in.skipBytes(size - 16 + (size & 1));
                    if (format != 1 || bits != 16 || wav.channels < 1) throw new WavFileException("not 16-bit PCM");
                } else if (chunk.equals("data")) {
                    // channels is still 0 only when no fmt chunk came first, because fmt rejects
                    // fewer than one channel.
                    if (wav.channels == 0 || size < 0) throw new WavFileException("no fmt before data, or no size");
                    // Two bytes per sample, so an odd last byte is dropped; the first data chunk
                    // ends parsing.
                    wav.samples = new short[size / 2];
                    // The short cast restores the sign that le16 masked off.
                    for (int i = 0; i < wav.samples.length; i++) wav.samples[i] = (short) le16(in);
                    return wav;
                } else {
                    in.skipBytes(size + (size & 1));
                }
            }
        } catch (EOFException e) {
            // The loop ends only at a data chunk, so a file without one also lands here.
            throw new WavFileException("truncated WAV file");
        } finally {
            in.close();
        }
    }

    public static WavFile create(File file, int channels, int sample_rate) throws IOException {
        WavFile wav = new WavFile();
        wav.channels = channels;
        wav.sample_rate = sample_rate;
        // The 44 zero bytes reserve room for the header that close writes.
        file.delete();
        wav.out = new RandomAccessFile(file, "rw");
        wav.out.write(new byte[44]);
        return wav;
    }

    public void write(short[] buffer, int count) throws IOException {
        byte[] b = new byte[count * 2];
        for (int i = 0; i < count; i++) {
            // Low byte first, then high byte, as 16-bit little-endian.
            b[2 * i] = (byte) buffer[i];
            b[2 * i + 1] = (byte) (buffer[i] >> 8);
        }
        out.write(b);
        data_bytes += b.length;
    }

    public void close() throws IOException {
        out.seek(0);
        out.writeBytes("RIFF");
        // RandomAccessFile writes big-endian, hence every reverseBytes. One second of mono 44100
        // Hz is 88200 data bytes, so this field holds 88236.
        out.writeInt(Integer.reverseBytes((int) (36 + data_bytes)));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) channels));
        out.writeInt(Integer.reverseBytes(sample_rate));
        // Byte rate; 44100 Hz stereo gives 44100 * 2 * 2 = 176400, and the block align below is 4.
        out.writeInt(Integer.reverseBytes(sample_rate * channels * 2));
        out.writeShort(Short.reverseBytes((short) (channels * 2)));
        out.writeShort(Short.reverseBytes((short) 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes((int) data_bytes));
        out.close();
    }

    static int le16(DataInputStream in) throws IOException {
        // The mask gives 0 to 65535, an unsigned value.
        return Short.reverseBytes(in.readShort()) & 0xffff;
    }

    static int le32(DataInputStream in) throws IOException {
        return Integer.reverseBytes(in.readInt());
    }
}
