/*
 * Keeps a conversation list in which each saved chat message overwrites its owner-and-partner row.
 * The row holds the latest message, the partner's details and a running unread count, and is
 * inserted when none exists. Status, partner profile and read-state updates then patch those rows
 * by last message id, by partner id or by the owner-partner pair.
 */
package com.ixsaza.model.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsaza.model.ChatMessage;
import com.ixsaza.model.User;
import com.ixsaza.model.dao.biz.IMessageDao;

import static com.ixsaza.model.dao.impl.Db.args;
import static com.ixsaza.model.dao.table.MessageTable.*;

/** One row per conversation of the owner (user_id) with a partner (from_user_*). */
public class MessageDaoImpl implements IMessageDao {

    /**
     * Bound as owner id first, then partner id, so every caller must pass its arguments in that
     * order.
     */
    private static final String CONVERSATION = COLUMN_USER_ID + "=? AND " + COLUMN_FROM_USER_ID + "=?";
    private final SQLiteDatabase db;

    private MessageDaoImpl(SQLiteDatabase db) {
        this.db = db;
    }

    public static MessageDaoImpl getInstance(Context context) {
        return new MessageDaoImpl(Db.get(context));
    }

    @Override
    public void insertChatMessage(ChatMessage m, int ownerId) {
        // A message not sent by the owner is incoming, so the partner is its sender; otherwise the
        // partner is its recipient.
        boolean incoming = m.getFromUser().getId() != ownerId;
        User partner = incoming ? m.getFromUser() : m.getToUser();
        String data = m.getText();
        // The preview data prefers the photo's original path over its thumbnail, then the audio
        // path, and falls back to the text.
        if (m.getPhoto() != null) {
            data = m.getPhoto().getOriginalPath() != null ? m.getPhoto().getOriginalPath() : m.getPhoto().getThumbPath();
        } else if (m.getAudio() != null) {
            data = m.getAudio().getPath();
        }
        ContentValues v = new ContentValues();
        v.put(COLUMN_USER_ID, ownerId);
        v.put(COLUMN_MESSAGE_ID, m.getId());
        v.put(COLUMN_MESSAGE_TYPE, m.getType());
        v.put(COLUMN_LAST_MESSAGE_ID, m.getId());
        v.put(COLUMN_LAST_MESSAGE_TYPE, m.getType());
        v.put(COLUMN_LAST_MESSAGE_STATUS, m.getStatus());
        v.put(COLUMN_LAST_MESSAGE_DATA, data);
        v.put(COLUMN_MESSAGE_TEXT, m.getText());
        v.put(COLUMN_MESSAGE_CREATED_TIME, m.getCreatedTime());
        // Reads the stored count before writing. With 2 unread, an incoming message whose read
        // flag is 0 stores 3, while an outgoing message keeps 2.
        v.put(COLUMN_MESSAGE_UNREAD_COUNT, getUnreadCountForUser(ownerId, partner.getId()) + (incoming && m.getRead() == 0 ? 1 : 0));
        v.put(COLUMN_FROM_USER_ID, partner.getId());
        v.put(COLUMN_FROM_USER_NICKNAME, partner.getNickname());
        v.put(COLUMN_FROM_USER_AVATAR, partner.getAvatar());
        // Updates first and inserts only when no row matched, so each owner-partner pair keeps a
        // single row.
        if (db.update(TABLE_NAME, v, CONVERSATION, args(ownerId, partner.getId())) == 0) {
            db.insert(TABLE_NAME, null, v);
        }
    }

    @Override
    public int updateChatMessageStatus(ChatMessage chatMessage, int status) {
        ContentValues v = new ContentValues();
        v.put(COLUMN_LAST_MESSAGE_STATUS, status);
        // Only a row whose latest message is this one changes; older messages no longer have a row
        // to update.
        return db.update(TABLE_NAME, v, COLUMN_LAST_MESSAGE_ID + "=?", args(chatMessage.getId()));
    }

    @Override
    public int updateMessageUserInfo(User user) {
        ContentValues v = new ContentValues();
        v.put(COLUMN_FROM_USER_NICKNAME, user.getNickname());
        v.put(COLUMN_FROM_USER_AVATAR, user.getAvatar());
        // Renames and re-avatars every conversation with that partner, whichever owner it belongs
        // to.
        return db.update(TABLE_NAME, v, COLUMN_FROM_USER_ID + "=?", args(user.getId()));
    }

    @Override
    public int updateUserMessagesAllRead(int senderId, int userId) {
        ContentValues v = new ContentValues();
        v.put(COLUMN_MESSAGE_UNREAD_COUNT, 0);
        // The arguments are swapped into owner-then-partner order to fit CONVERSATION.
        return db.update(TABLE_NAME, v, CONVERSATION, args(userId, senderId));
    }

    @Override
    public int getUnreadCountForUser(int sessionOwner, int sessionWith) {
        Cursor c = db.query(TABLE_NAME, new String[]{COLUMN_MESSAGE_UNREAD_COUNT}, CONVERSATION, args(sessionOwner, sessionWith),
                null, null, null);
        try {
            // Returns 0 when the conversation has no row yet.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }
}
