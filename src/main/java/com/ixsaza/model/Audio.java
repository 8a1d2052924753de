/*
 * Holds an audio message's duration, local path and remote URL; ChatMessage writes these three
 * fields into its parcel itself, since Audio is not Parcelable.
 */
package com.ixsaza.model;

public class Audio {

    private int duration;
    private String path;
    private String url;

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
