package com.ixsaza.shike.audio;

import java.io.File;
import java.io.IOException;

/** A sound file split into frames of equal sample count, so that a range of frames can be cut out. Only WAV is read. */
public abstract class CheapSoundFile {

    public interface ProgressListener {
        boolean reportProgress(double fractionComplete);
    }

    /** Reads the file, or returns null when its type is not supported. */
    public static CheapSoundFile create(String fileName, ProgressListener progressListener) throws IOException {
        if (!fileName.toLowerCase().endsWith(".wav")) {
            return null;
        }
        CheapWAV wav = new CheapWAV();
        wav.readFile(new File(fileName));
        return wav;
    }

    public abstract int getNumFrames();

    public abstract int getSamplesPerFrame();

    /** The byte length of each frame. */
    public abstract int[] getFrameLens();

    public abstract int getSampleRate();

    public abstract int getChannels();

    public abstract void WriteFile(File outputFile, int startFrame, int numFrames) throws IOException;
}
