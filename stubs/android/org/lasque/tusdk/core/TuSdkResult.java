// Stand-in for TuSDK: what a component finished with.
package org.lasque.tusdk.core;

public class TuSdkResult {
    public static class ImageSqlInfo {
        public String path;
    }

    public ImageSqlInfo imageSqlInfo;
}
