/*
 * Maps ChatInfoBean entities to the CHAT_INFO_BEAN table of nine columns. The Properties list the
 * columns in order, and createTable turns them into DDL through RowDao. row and fill convert an
 * entity to and from an Object array indexed by the same ordinals, which RowDao binds and reads by
 * each Property's Java type.
 */
package com.ixsaza.greendao.model;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class ChatInfoBeanDao extends RowDao<ChatInfoBean> {

    public static final String TABLENAME = "CHAT_INFO_BEAN";

    /**
     * String properties become TEXT columns and the rest become INTEGER; Integer ones are read
     * back with getInt and Long ones with getLong, so Last_time at ordinal 8 comes back as a Long.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Mid = new Property(1, Integer.class, "mid", false, "MID");
        public final static Property Icon_url = new Property(2, String.class, "icon_url", false, "ICON_URL");
        public final static Property Nickname = new Property(3, String.class, "nickname", false, "NICKNAME");
        public final static Property Last_message = new Property(4, String.class, "last_message", false, "LAST_MESSAGE");
        public final static Property Unread = new Property(5, Integer.class, "unread", false, "UNREAD");
        public final static Property Top = new Property(6, Integer.class, "top", false, "TOP");
        public final static Property Type = new Property(7, Integer.class, "type", false, "TYPE");
        public final static Property Last_time = new Property(8, Long.class, "last_time", false, "LAST_TIME");
    }

    public ChatInfoBeanDao(DaoConfig config) {
        super(config, null);
    }

    public ChatInfoBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        createTable(db, ifNotExists, TABLENAME, Properties.Id, Properties.Mid, Properties.Icon_url, Properties.Nickname,
                Properties.Last_message, Properties.Unread, Properties.Top, Properties.Type, Properties.Last_time);
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        dropTable(db, ifExists, TABLENAME);
    }

    @Override
    Object[] row(ChatInfoBean e) {
        return new Object[]{e.getId(), e.getMid(), e.getIcon_url(), e.getNickname(), e.getLast_message(), e.getUnread(),
                e.getTop(), e.getType(), e.getLast_time()};
    }

    @Override
    void fill(ChatInfoBean e, Object[] row) {
        // The casts must match the Property types: the cursor value for Unread, index 5, is boxed
        // as an Integer, so casting it to Long would throw.
        e.setId((Long) row[0]);
        e.setMid((Integer) row[1]);
        e.setIcon_url((String) row[2]);
        e.setNickname((String) row[3]);
        e.setLast_message((String) row[4]);
        e.setUnread((Integer) row[5]);
        e.setTop((Integer) row[6]);
        e.setType((Integer) row[7]);
        e.setLast_time((Long) row[8]);
    }

    @Override
    ChatInfoBean create() {
        return new ChatInfoBean();
    }
}
