// Stand-in for the simplesound library: converts between WAV files and raw PCM.
package simplesound.pcm;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PcmAudioHelper {
    public static void convertWavToRaw(File wav, File raw) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(wav)));
        try {
            byte[] head = new byte[12];
            in.readFully(head);
            if (!"RIFF".equals(new String(head, 0, 4, "US-ASCII")) || !"WAVE".equals(new String(head, 8, 4, "US-ASCII"))) {
                throw new IOException("not a WAV file: " + wav);
            }
            byte[] chunk = new byte[8];
            while (true) {
                try {
                    in.readFully(chunk);
                } catch (EOFException e) {
                    throw new IOException("no data chunk in " + wav);
                }
                long size = ByteBuffer.wrap(chunk, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
                if ("data".equals(new String(chunk, 0, 4, "US-ASCII"))) {
                    OutputStream out = new BufferedOutputStream(new FileOutputStream(raw));
                    try {
                        copy(in, out, size);
                    } finally {
                        out.close();
                    }
                    return;
                }
                in.skipBytes((int) (size + (size & 1)));
            }
        } finally {
            in.close();
        }
    }

    public static void convertRawToWav(WavAudioFormat format, File raw, File wav) throws IOException {
        long size = raw.length();
        int blockAlign = format.channels * format.bitsPerSample / 8;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes("US-ASCII")).putInt((int) (36 + size)).put("WAVE".getBytes("US-ASCII"));
        header.put("fmt ".getBytes("US-ASCII")).putInt(16).putShort((short) 1).putShort((short) format.channels);
        header.putInt(format.sampleRate).putInt(format.sampleRate * blockAlign);
        header.putShort((short) blockAlign).putShort((short) format.bitsPerSample);
        header.put("data".getBytes("US-ASCII")).putInt((int) size);
        InputStream in = new BufferedInputStream(new FileInputStream(raw));
        OutputStream out = new BufferedOutputStream(new FileOutputStream(wav));
        try {
            out.write(header.array());
            copy(in, out, size);
        } finally {
            in.close();
            out.close();
        }
    }

    private static void copy(InputStream in, OutputStream out, long size) throws IOException {
        byte[] buf = new byte[8192];
        while (size > 0) {
            int n = in.read(buf, 0, (int) Math.min(buf.length, size));
            if (n < 0) {
                break;
            }
            out.write(buf, 0, n);
            size -= n;
        }
    }
}
