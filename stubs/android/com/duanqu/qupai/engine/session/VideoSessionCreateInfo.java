// Stand-in for the Qupai SDK: the settings of a recording session (the stand-in recorder records nothing, so they are not kept).
package com.duanqu.qupai.engine.session;

public class VideoSessionCreateInfo {
    /**
     * Each setter in this stub ignores its value, and build returns an empty object; the Qupai
     * builder keeps these settings for the recorder.
     */
    public static class Builder {
        public Builder setOutputDurationLimit(float seconds) {
            return this;
        }

        public Builder setOutputDurationMin(float seconds) {
            return this;
        }

        public Builder setOutputVideoBitrate(int bitrate) {
            return this;
        }

        public Builder setHasImporter(boolean hasImporter) {
            return this;
        }

        public Builder setWaterMarkPath(String path) {
            return this;
        }

        public Builder setWaterMarkPosition(int position) {
            return this;
        }

        public Builder setHasEditorPage(boolean hasEditorPage) {
            return this;
        }

        public Builder setCameraFacing(int facing) {
            return this;
        }

        public Builder setBeautyProgress(int progress) {
            return this;
        }

        public Builder setBeautySkinOn(boolean on) {
            return this;
        }

        public Builder setBeautySkinViewOn(boolean on) {
            return this;
        }

        public Builder setMovieExportOptions(MovieExportOptions options) {
            return this;
        }

        public VideoSessionCreateInfo build() {
            return new VideoSessionCreateInfo();
        }
    }
}
