/*
 * Reads a whole WAV file into memory, keeping its format fields and raw sample bytes, and exposes
 * them as frames of 1024 sample blocks. readFile() must run first, because frame counts and
 * lengths all derive from data and blockAlign. WriteFile() writes a fresh header followed by a
 * byte range of whole frames.
 */
package com.ixsaza.shike.audio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A PCM WAV file: RIFF header, "fmt " and "data" chunks, split into frames of 1024 samples. */
public class CheapWAV extends CheapSoundFile {

    private static final int SAMPLES_PER_FRAME = 1024;
    private int sampleRate;
    private int channels;
    private int bitsPerSample;
    private int blockAlign;
    private byte[] data = new byte[0];

    void readFile(File file) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int off = 0, n;
            // read may return fewer bytes than asked, so this loops until the buffer is full or
            // the stream ends.
            while (off < bytes.length && (n = in.read(bytes, off, bytes.length - off)) > 0) {
                off += n;
            }
        } finally {
            in.close();
        }
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Checks the 12-byte header: the signature words at offsets 0 and 8 must both match.
        if (bytes.length < 12 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) {
            throw new IOException("not a WAV file");
        }
        int pos = 12;
        while (pos + 8 <= bytes.length) {
            int id = b.getInt(pos);
            int size = b.getInt(pos + 4);
            int body = pos + 8;
            if (id == 0x20746d66) {
                channels = b.getShort(body + 2);
                sampleRate = b.getInt(body + 4);
                blockAlign = b.getShort(body + 12);
                bitsPerSample = b.getShort(body + 14);
            } else if (id == 0x61746164) {
                // A truncated chunk, or a size above 2^31 that reads as negative, keeps only the
                // bytes actually present.
                int len = Math.min(size < 0 ? Integer.MAX_VALUE : size, bytes.length - body);
                data = new byte[len];
                System.arraycopy(bytes, body, data, 0, len);
            }
            // Chunk bodies are padded to an even length; for example, a size of 7 advances 8 bytes
            // past the body.
            pos = body + size + (size & 1);
            if (size < 0) {
                break;
            }
        }
        // Without a format chunk, blockAlign stays 0 and frameBytes() would make the frame maths
        // divide by zero.
        if (blockAlign <= 0) {
            throw new IOException("WAV without a fmt chunk");
        }
    }

    private int frameBytes() {
        return SAMPLES_PER_FRAME * blockAlign;
    }

    @Override
    public int getNumFrames() {
        // Rounds up so a partial last frame counts. Stereo 16-bit has a blockAlign of 4, giving
        // 4096-byte frames, so 10000 data bytes make 3 frames.
        return (data.length + frameBytes() - 1) / frameBytes();
    }

    @Override
    public int getSamplesPerFrame() {
        return SAMPLES_PER_FRAME;
    }

    @Override
    public int[] getFrameLens() {
        int[] lens = new int[getNumFrames()];
        for (int i = 0; i < lens.length; i++) {
            // Only the last frame can be short; in that example it gets 10000 - 8192 = 1808 bytes.
            lens[i] = Math.min(frameBytes(), data.length - i * frameBytes());
        }
        return lens;
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public int getChannels() {
        return channels;
    }

    @Override
    public void WriteFile(File outputFile, int startFrame, int numFrames) throws IOException {
        // Clamps the start into the data, so a start past the end writes a header with an empty
        // data chunk.
        int start = Math.min(Math.max(startFrame, 0) * frameBytes(), data.length);
        int len = Math.max(0, Math.min(numFrames * frameBytes(), data.length - start));
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the 36 header bytes after this field plus the data length. The 16-byte
        // format chunk declares format 1 with the stored channels, rate, byte rate (rate times
        // blockAlign) and bit depth.
        h.putInt(0x46464952).putInt(36 + len).putInt(0x45564157);
        h.putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) channels).putInt(sampleRate)
                .putInt(sampleRate * blockAlign).putShort((short) blockAlign).putShort((short) bitsPerSample);
        h.putInt(0x61746164).putInt(len);
        OutputStream out = new FileOutputStream(outputFile);
        try {
            out.write(h.array());
            out.write(data, start, len);
        } finally {
            out.close();
        }
    }
}
