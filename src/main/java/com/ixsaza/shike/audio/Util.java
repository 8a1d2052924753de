package com.ixsaza.shike.audio;

/**
 * Converts a duration in milliseconds to a count of frames, each holding samplesPerFrame samples.
 */
public class Util {
	
	public static int millisToFrames(long millis, int sampleRate,
			int samplesPerFrame) {

		// The product is a long because millis is long. The division is done in double, so adding
		// 0.5 rounds to the nearest frame. Example: 44100 Hz, 1152 samples per frame, 1000 ms gives
		// 38 frames.
		return (int) ((sampleRate * millis) / (double) samplesPerFrame / 1000L + 0.5);
	}
}
