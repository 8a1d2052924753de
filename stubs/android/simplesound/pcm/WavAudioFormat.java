// Stand-in for the simplesound library: the PCM format of a WAV file.
package simplesound.pcm;

public class WavAudioFormat {
    final int sampleRate;
    final int channels;
    final int bitsPerSample;

    private WavAudioFormat(int sampleRate, int channels, int bitsPerSample) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitsPerSample = bitsPerSample;
    }

    public static WavAudioFormat mono16Bit(int sampleRate) {
        return new WavAudioFormat(sampleRate, 1, 16);
    }
}
