/*
 * Carries one chat message between screens and storage: the two users, text, time, read flag,
 * type, status and an optional Photo or Audio. writeToParcel and the private Parcel constructor
 * must stay mirror images, because Parcel values are read back strictly in the order written.
 * ChatMessageDaoImpl fills the same fields from database rows.
 */
package com.ixsaza.model;

import android.os.Parcel;
import android.os.Parcelable;

/** A chat message: type 0 text, 1 audio, 2 photo, 3 draft; status -1 failed, 0 sending, 1 sent; createdTime in seconds. */
public class ChatMessage implements Parcelable {

    private long id;
    private User fromUser;
    private User toUser;
    private String text;
    private long createdTime;
    private int read;
    private int type;
    private int status;
    private Photo photo;
    private Audio audio;

    public ChatMessage() {
    }

    /**
     * Reads in writeToParcel order; the users and the photo may come back null, since
     * writeParcelable accepts null.
     */
    private ChatMessage(Parcel in) {
        id = in.readLong();
        fromUser = in.readParcelable(User.class.getClassLoader());
        toUser = in.readParcelable(User.class.getClassLoader());
        text = in.readString();
        createdTime = in.readLong();
        read = in.readInt();
        type = in.readInt();
        status = in.readInt();
        photo = in.readParcelable(Photo.class.getClassLoader());
        // Audio is not Parcelable, so a leading int flags its presence: 1 means duration, path and
        // URL follow, and 0 means the message has no audio and nothing more is read.
        if (in.readInt() == 1) {
            audio = new Audio();
            audio.setDuration(in.readInt());
            audio.setPath(in.readString());
            audio.setUrl(in.readString());
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public User getFromUser() {
        return fromUser;
    }

    public void setFromUser(User fromUser) {
        this.fromUser = fromUser;
    }

    public User getToUser() {
        return toUser;
    }

    public void setToUser(User toUser) {
        this.toUser = toUser;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public int getRead() {
        return read;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Photo getPhoto() {
        return photo;
    }

    public void setPhoto(Photo photo) {
        this.photo = photo;
    }

    public Audio getAudio() {
        return audio;
    }

    public void setAudio(Audio audio) {
        this.audio = audio;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeParcelable(fromUser, flags);
        dest.writeParcelable(toUser, flags);
        dest.writeString(text);
        dest.writeLong(createdTime);
        dest.writeInt(read);
        dest.writeInt(type);
        dest.writeInt(status);
        dest.writeParcelable(photo, flags);
        // The flag is always written so the reader can tell whether three more values follow; a
        // message with audio adds an int and two strings after it.
        dest.writeInt(audio == null ? 0 : 1);
        if (audio != null) {
            dest.writeInt(audio.getDuration());
            dest.writeString(audio.getPath());
            dest.writeString(audio.getUrl());
        }
    }

    /**
     * Required by Parcelable: Android finds this static field to rebuild messages from a parcel
     * and to make typed arrays.
     */
    public static final Creator<ChatMessage> CREATOR = new Creator<ChatMessage>() {
        public ChatMessage createFromParcel(Parcel source) {
            return new ChatMessage(source);
        }

        public ChatMessage[] newArray(int size) {
            return new ChatMessage[size];
        }
    };
}
