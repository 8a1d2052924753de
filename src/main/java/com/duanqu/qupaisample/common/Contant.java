/*
 * Mutable static defaults for video recording: duration limits in seconds (8 maximum, 2 minimum),
 * bitrates (2,000,000 default, 600,000 minimum), and the output video, cover image and watermark
 * paths.
 */
package com.duanqu.qupaisample.common;

import com.duanqu.qupaisample.utils.FileUtils;

public class Contant {

    /**
     * 默认录制时长：秒
     */
    public static int DEFAULT_DURATION_LIMIT = 8;

    /**
     * 默认最短录制时长秒
     */
    public static int DEFAULT_DURATION_MIN = 2;

    /**
     * 默认编码质量：码率
     */
    public static int DEFAULT_BITRATE = 2 * 1000 * 1000;

    /**
     * 支持最低码率
     */
    public static int MIN_BITRATE = 6 * 100 * 1000;


    /**
     * Evaluated once, when the class is first initialized, so every reader gets the same path
     * until something reassigns it; THUMBPATH is built from this value at that same moment.
     */
    public static String VIDEOPATH = FileUtils.newOutgoingFilePath();

    public static String THUMBPATH = VIDEOPATH + ".jpg";//封面图片

    public static String WATER_MARK_PATH = "assets://Qupai/watermark/qupai-logo.png";

}
