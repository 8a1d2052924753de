// Stand-in for the AndroidRecording library: what a recording reports.
package com.mivolia.androidrecording.audio;

public interface AudioRecordingHandler {
    void onFftDataCapture(byte[] bytes);

    void onRecordSuccess();

    void onRecordingError();

    void onRecordSaveError();
}
