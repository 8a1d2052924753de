/*
 * Stores chat messages in a single table, with each row tagged by the owning account's id in
 * COLUMN_USER_ID so that several accounts can share it. values flattens a ChatMessage, its two
 * users and any photo or audio into columns, and read rebuilds one from the current cursor row.
 * The query, insert and full-update methods go through these two, while the status, read-flag and
 * user-info updates write only their own columns.
 */
package com.ixsaza.model.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsaza.model.Audio;
import com.ixsaza.model.ChatMessage;
import com.ixsaza.model.Photo;
import com.ixsaza.model.User;
import com.ixsaza.model.dao.biz.IChatMessageDao;

import java.util.ArrayList;

import static com.ixsaza.model.dao.impl.Db.args;
import static com.ixsaza.model.dao.impl.Db.num;
import static com.ixsaza.model.dao.impl.Db.str;
import static com.ixsaza.model.dao.table.ChatMessageTable.*;

public class ChatMessageDaoImpl implements IChatMessageDao {

    /**
     * The number of rows per page returned by getMessagesForUser.
     */
    private static final int PAGE_SIZE = 20;
    private final SQLiteDatabase db;

    private ChatMessageDaoImpl(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Each call builds a new wrapper around the database returned by Db.get.
     */
    public static ChatMessageDaoImpl getInstance(Context context) {
        return new ChatMessageDaoImpl(Db.get(context));
    }

    /**
     * Photo and audio columns are put only when present, so an insert leaves them unset and an
     * update leaves the stored values unchanged. fromUser and toUser must be non-null, because
     * both are dereferenced. The owner id is not included; insertMessage adds it, so updates keep
     * the row's owner.
     */
    private static ContentValues values(ChatMessage m) {
        ContentValues v = new ContentValues();
        v.put(COLUMN_MESSAGE_TEXT, m.getText());
        Photo p = m.getPhoto();
        if (p != null) {
            v.put(COLUMN_MESSAGE_PHOTO_URL, p.getUrl());
            v.put(COLUMN_MESSAGE_PHOTO_ORIGINAL_PATH, p.getOriginalPath());
            v.put(COLUMN_MESSAGE_PHOTO_THUMB_PATH, p.getThumbPath());
            v.put(COLUMN_MESSAGE_PHOTO_WIDTH, p.getWidth());
            v.put(COLUMN_MESSAGE_PHOTO_HEIGHT, p.getHeight());
        }
        Audio a = m.getAudio();
        if (a != null) {
            v.put(COLUMN_MESSAGE_AUDIO_URL, a.getUrl());
            v.put(COLUMN_MESSAGE_AUDIO_PATH, a.getPath());
            v.put(COLUMN_MESSAGE_AUDIO_DURATION, a.getDuration());
        }
        v.put(COLUMN_MESSAGE_CREATED_TIME, m.getCreatedTime());
        v.put(COLUMN_MESSAGE_READ, m.getRead());
        v.put(COLUMN_MESSAGE_TYPE, m.getType());
        v.put(COLUMN_MESSAGE_STATUS, m.getStatus());
        v.put(COLUMN_FROM_USER_ID, m.getFromUser().getId());
        v.put(COLUMN_FROM_USER_NICKNAME, m.getFromUser().getNickname());
        v.put(COLUMN_FROM_USER_AVATAR, m.getFromUser().getAvatar());
        v.put(COLUMN_TO_USER_ID, m.getToUser().getId());
        v.put(COLUMN_TO_USER_NICKNAME, m.getToUser().getNickname());
        v.put(COLUMN_TO_USER_AVATAR, m.getToUser().getAvatar());
        return v;
    }

    /**
     * Rebuilds a User from one of the two sets of user columns; the id is narrowed from long to
     * int.
     */
    private static User user(Cursor c, String id, String nickname, String avatar) {
        User u = new User();
        u.setId((int) num(c, id));
        u.setNickname(str(c, nickname));
        u.setAvatar(str(c, avatar));
        return u;
    }

    private static ChatMessage read(Cursor c) {
        ChatMessage m = new ChatMessage();
        m.setId(num(c, COLUMN_ID));
        m.setText(str(c, COLUMN_MESSAGE_TEXT));
        m.setCreatedTime(num(c, COLUMN_MESSAGE_CREATED_TIME));
        m.setRead((int) num(c, COLUMN_MESSAGE_READ));
        m.setType((int) num(c, COLUMN_MESSAGE_TYPE));
        m.setStatus((int) num(c, COLUMN_MESSAGE_STATUS));
        m.setFromUser(user(c, COLUMN_FROM_USER_ID, COLUMN_FROM_USER_NICKNAME, COLUMN_FROM_USER_AVATAR));
        m.setToUser(user(c, COLUMN_TO_USER_ID, COLUMN_TO_USER_NICKNAME, COLUMN_TO_USER_AVATAR));
        // Only type 2 gets a Photo and only type 1 an Audio; other types come back with both null
        // even if their media columns hold values.
        if (m.getType() == 2) {
            Photo p = new Photo();
            p.setUrl(str(c, COLUMN_MESSAGE_PHOTO_URL));
            p.setOriginalPath(str(c, COLUMN_MESSAGE_PHOTO_ORIGINAL_PATH));
            p.setThumbPath(str(c, COLUMN_MESSAGE_PHOTO_THUMB_PATH));
            p.setWidth((int) num(c, COLUMN_MESSAGE_PHOTO_WIDTH));
            p.setHeight((int) num(c, COLUMN_MESSAGE_PHOTO_HEIGHT));
            m.setPhoto(p);
        } else if (m.getType() == 1) {
            Audio a = new Audio();
            a.setUrl(str(c, COLUMN_MESSAGE_AUDIO_URL));
            a.setPath(str(c, COLUMN_MESSAGE_AUDIO_PATH));
            a.setDuration((int) num(c, COLUMN_MESSAGE_AUDIO_DURATION));
            m.setAudio(a);
        }
        return m;
    }

    @Override
    public boolean isMessageExist(ChatMessage message) {
        return Db.exists(db, TABLE_NAME, COLUMN_ID + "=?", message.getId());
    }

    @Override
    public ArrayList<ChatMessage> getMessagesForUser(int offset, int otherUserId, int ownerId) {
        // Returns the owner's messages exchanged with otherUserId in either direction, newest
        // first, with id breaking ties in created time; offset counts rows, so offset 40 returns
        // the third page of 20.
        Cursor c = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + COLUMN_USER_ID + "=? AND (" + COLUMN_FROM_USER_ID
                + "=? OR " + COLUMN_TO_USER_ID + "=?) ORDER BY " + COLUMN_MESSAGE_CREATED_TIME + " DESC, " + COLUMN_ID
                + " DESC LIMIT ? OFFSET ?", args(ownerId, otherUserId, otherUserId, PAGE_SIZE, offset));
        ArrayList<ChatMessage> list = new ArrayList<ChatMessage>();
        try {
            while (c.moveToNext()) {
                list.add(read(c));
            }
        } finally {
            // Closed in finally so that an exception from read does not leak the cursor.
            c.close();
        }
        return list;
    }

    @Override
    public long insertMessage(ChatMessage chatMessage, int userId) {
        ContentValues v = values(chatMessage);
        // Tags the row with its owner; the return value is the new row id, or -1 when
        // SQLiteDatabase.insert fails.
        v.put(COLUMN_USER_ID, userId);
        return db.insert(TABLE_NAME, null, v);
    }

    @Override
    public boolean insertMessages(ArrayList<ChatMessage> messages, int userId) {
        // One transaction covers the whole list: an exception rolls back every insert, because
        // setTransactionSuccessful is never reached.
        db.beginTransaction();
        try {
            for (ChatMessage m : messages) {
                // Each message receives its new row id, so later updates and deletes by id find
                // it.
                m.setId(insertMessage(m, userId));
            }
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int updateMessage(ChatMessage message) {
        // Rewrites every column that values produces, matched by row id; the return value is the
        // number of rows changed.
        return db.update(TABLE_NAME, values(message), COLUMN_ID + "=?", args(message.getId()));
    }

    @Override
    public int deleteMessage(ChatMessage message) {
        return db.delete(TABLE_NAME, COLUMN_ID + "=?", args(message.getId()));
    }

    @Override
    public int updateMessageStatus(ChatMessage message, int status) {
        // Only the status and, for photo messages, the thumbnail path and size are written; other
        // columns keep their stored values.
        ContentValues v = new ContentValues();
        v.put(COLUMN_MESSAGE_STATUS, status);
        if (message.getPhoto() != null) {
            v.put(COLUMN_MESSAGE_PHOTO_THUMB_PATH, message.getPhoto().getThumbPath());
            v.put(COLUMN_MESSAGE_PHOTO_WIDTH, message.getPhoto().getWidth());
            v.put(COLUMN_MESSAGE_PHOTO_HEIGHT, message.getPhoto().getHeight());
        }
        return db.update(TABLE_NAME, v, COLUMN_ID + "=?", args(message.getId()));
    }

    @Override
    public void clearAll() {
        db.delete(TABLE_NAME, null, null);
    }

    @Override
    public int clearMessagesForUser(int userId) {
        // Removes every message the account owns, whichever conversation it belongs to.
        return db.delete(TABLE_NAME, COLUMN_USER_ID + "=?", args(userId));
    }

    @Override
    public int updateUserMessagesToRead(int senderId, int userId) {
        ContentValues v = new ContentValues();
        v.put(COLUMN_MESSAGE_READ, 1);
        // Marks as read only the rows owned by userId whose sender is senderId.
        return db.update(TABLE_NAME, v, COLUMN_USER_ID + "=? AND " + COLUMN_FROM_USER_ID + "=?", args(userId, senderId));
    }

    @Override
    public int deleteMessagesForUser(int userId, int senderId) {
        // Deletes the whole conversation with senderId, in both directions, for this owner only.
        return db.delete(TABLE_NAME, COLUMN_USER_ID + "=? AND (" + COLUMN_FROM_USER_ID + "=? OR " + COLUMN_TO_USER_ID + "=?)",
                args(userId, senderId, senderId));
    }

    @Override
    public void updateMessageUserInfo(User user) {
        ContentValues v = new ContentValues();
        // Refreshes the stored nickname and avatar wherever this user appears, first as sender and
        // then as receiver, across all owners; the two updates run separately.
        v.put(COLUMN_FROM_USER_NICKNAME, user.getNickname());
        v.put(COLUMN_FROM_USER_AVATAR, user.getAvatar());
        db.update(TABLE_NAME, v, COLUMN_FROM_USER_ID + "=?", args(user.getId()));
        v = new ContentValues();
        v.put(COLUMN_TO_USER_NICKNAME, user.getNickname());
        v.put(COLUMN_TO_USER_AVATAR, user.getAvatar());
        db.update(TABLE_NAME, v, COLUMN_TO_USER_ID + "=?", args(user.getId()));
    }
}
