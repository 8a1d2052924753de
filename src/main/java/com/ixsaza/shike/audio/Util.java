package com.ixsaza.shike.audio;

/**
 * Converts a duration in milliseconds to a count of frames, each holding mSamplesPerFrame samples.
 */
public class Util {
	
	public static int millisToFrames(long millis, int mSampleRate,
			int mSamplesPerFrame) {

		// The product is a long because millis is long. The division is done in double, so adding
		// 0.5 rounds to the nearest frame. Example: 44100 Hz, 1152 samples per frame, 1000 ms gives
		// 38 frames.
		return (int) ((mSampleRate * millis) / (double) mSamplesPerFrame / 1000L + 0.5);
	}
}
