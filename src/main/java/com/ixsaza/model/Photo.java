/*
 * Holds one chat photo: its remote URL, the original and thumbnail file paths, and its pixel size.
 * It is Parcelable so that lists of photos can travel in intents, as PhotoViewActivity receives
 * them. ChatMessageDaoImpl stores the same five fields as columns.
 */
package com.ixsaza.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Photo implements Parcelable {

    private String url;
    private String originalPath;
    private String thumbPath;
    private int width;
    private int height;

    public Photo() {
    }

    /**
     * Reads the three strings and two ints in exactly the order writeToParcel writes them;
     * swapping any pair would put values in the wrong fields.
     */
    private Photo(Parcel in) {
        url = in.readString();
        originalPath = in.readString();
        thumbPath = in.readString();
        width = in.readInt();
        height = in.readInt();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(originalPath);
        dest.writeString(thumbPath);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    /**
     * Android finds this static field to rebuild Photo objects from a parcel.
     */
    public static final Creator<Photo> CREATOR = new Creator<Photo>() {
        public Photo createFromParcel(Parcel source) {
            return new Photo(source);
        }

        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };
}
