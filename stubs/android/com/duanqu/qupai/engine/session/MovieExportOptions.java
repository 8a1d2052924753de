// Stand-in for the Qupai SDK: muxer options of the recorded movie (not kept: the stand-in recorder records nothing).
package com.duanqu.qupai.engine.session;

public class MovieExportOptions {
    public static class Builder {
        public Builder configureMuxer(String key, String value) {
            return this;
        }

        public MovieExportOptions build() {
            return new MovieExportOptions();
        }
    }
}
