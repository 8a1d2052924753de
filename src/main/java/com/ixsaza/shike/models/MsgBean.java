package com.ixsaza.shike.models;

/**
 * One system message row: title, time, background colour and j (non-zero when it opens something).
 */
public class MsgBean {
    private String title;
    private String time;
    private int color;
    private int j;

    public String getTitle() {
        return title;
    }

    public String getTime() {
        return time;
    }

    public int getColor() {
        return color;
    }

    public int getJ() {
        return j;
    }
}
