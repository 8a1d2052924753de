/*
 * Writes a small mono 16-bit PCM WAV by hand, then checks how CheapSoundFile frames it, cuts a
 * frame range into a new file and rejects an .mp3 name. Each sample's value equals its index, so
 * the first sample of the cut file shows which sample the cut starts at.
 */
package com.ixsaza.shike.audio;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class CheapWAVTest {

    @Test
    public void cutsARangeOfFramesIntoANewWav() throws Exception {
        File in = File.createTempFile("rec", ".wav");
        File out = File.createTempFile("cut", ".wav");
        int samples = 3000;
        // The buffer holds a 44-byte header plus 2 bytes for each 16-bit sample.
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Header fields in order: RIFF size (36 + data), fmt size 16, format 1, 1 channel, 44100
        // Hz, byte rate 88200 = 44100 × 2, block align 2, 16 bits, data size.
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(44100).putInt(88200).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) i);
        }
        FileOutputStream fos = new FileOutputStream(in);
        fos.write(b.array());
        fos.close();

        CheapSoundFile wav = CheapSoundFile.create(in.getPath(), null);
        // The test expects 1024 samples per frame: 3000 samples split into 1024, 1024 and 952, so
        // the third frame is 952 × 2 bytes long.
        assertEquals(3, wav.getNumFrames());
        assertEquals(952 * 2, wav.getFrameLens()[2]);
        assertEquals(44100, wav.getSampleRate());
        // Asks for 5 frames from frame 1, but only frames 1 and 2 exist, so the cut holds 2
        // frames.
        wav.WriteFile(out, 1, 5);

        CheapSoundFile cut = CheapWAV.create(out.getPath(), null);
        assertEquals(2, cut.getNumFrames());
        // 3000 − 1024 = 1976 samples, giving 44 + 3952 bytes.
        assertEquals(44 + (samples - 1024) * 2, out.length());
        ByteBuffer o = ByteBuffer.wrap(java.nio.file.Files.readAllBytes(out.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Offset 44 is the first sample after the header; 1024 is where frame 1 starts.
        assertEquals(1024, o.getShort(44));
        assertNull(CheapSoundFile.create("a.mp3", null));
    }
}
