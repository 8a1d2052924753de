/*
 * Gathers shared string constants, each a short lowercase key, so every caller that puts or reads
 * a value under one of these keys uses the same single definition instead of a repeated literal.
 */
package com.ixsaza.model;

public class IntentArg {

    /** Different types of data to carry between activities. */
    public static final String TYPE = "type";
    public static final String RECORD = "record";
    public static final String USER = "user";
    public static final String GAME = "game";
    public static final String VIDEO = "video";
    public static final String STATUS = "status";
    public static final String KEYWORD = "keyword";
    public static final String UPLOAD_VIDEO_INFO = "upload_video_info";
    public static final String JS_EMIT = "js_emit";
}
