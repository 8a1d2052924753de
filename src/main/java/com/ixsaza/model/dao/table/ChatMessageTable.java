/*
 * Defines the chat_message SQLite table as column-name constants, plus static helpers that run its
 * CREATE and DROP statements on a database the caller passes in. Each row holds text, photo and
 * audio fields together with sender and receiver details, so one row shape serves every kind of
 * message. The class keeps no state and cannot be instantiated. createTable needs a database where
 * the table does not exist yet; dropTable can run at any time.
 */
package com.ixsaza.model.dao.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public final class ChatMessageTable implements BaseColumns {

	public static final String TABLE_NAME = "chat_message";

	/**
	 * Same name as BaseColumns._ID. Because it is declared INTEGER PRIMARY KEY, SQLite treats it
	 * as the rowid, so an insert that omits it gets the next id assigned.
	 */
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_USER_ID = "user_id";

	public static final String COLUMN_MESSAGE_ID = "message_id";
	public static final String COLUMN_MESSAGE_TEXT = "message_text";
	public static final String COLUMN_MESSAGE_PHOTO_URL = "message_photo_url";
	public static final String COLUMN_MESSAGE_PHOTO_ORIGINAL_PATH = "message_photo_original_path";
	public static final String COLUMN_MESSAGE_PHOTO_THUMB_PATH = "message_photo_thumb_path";
	public static final String COLUMN_MESSAGE_PHOTO_WIDTH = "message_photo_width";
	public static final String COLUMN_MESSAGE_PHOTO_HEIGHT = "message_photo_height";
	public static final String COLUMN_MESSAGE_AUDIO_URL = "message_audio_url";
	public static final String COLUMN_MESSAGE_AUDIO_PATH = "message_audio_path";
	public static final String COLUMN_MESSAGE_AUDIO_DURATION = "message_audio_duration";
	public static final String COLUMN_MESSAGE_CREATED_TIME = "message_created_time";
	public static final String COLUMN_MESSAGE_READ = "message_read";
	public static final String COLUMN_MESSAGE_TYPE = "message_type";
	public static final String COLUMN_MESSAGE_STATUS = "message_status";

	public static final String COLUMN_FROM_USER_ID = "from_user_id";
	public static final String COLUMN_FROM_USER_NICKNAME = "from_user_nickname";
	public static final String COLUMN_FROM_USER_AVATAR = "from_user_avatar";
	public static final String COLUMN_TO_USER_ID = "to_user_id";
	public static final String COLUMN_TO_USER_NICKNAME = "to_user_nickname";
	public static final String COLUMN_TO_USER_AVATAR = "to_user_avatar";

	/**
	 * Create Table SQL statements.
	 */
	public static void createTable(SQLiteDatabase db) {
		// This is a plain CREATE TABLE without IF NOT EXISTS, so execSQL throws an SQLiteException
		// if the table is already there. No column except _id is NOT NULL, so any other field may
		// be stored as null.
		String sql = "CREATE TABLE " + TABLE_NAME + " (" + COLUMN_ID + " INTEGER NOT NULL PRIMARY KEY " + "," + COLUMN_USER_ID + " INTEGER " + "," + COLUMN_MESSAGE_ID + " INTEGER " + "," + COLUMN_MESSAGE_TEXT + " TEXT " + "," + COLUMN_MESSAGE_PHOTO_URL + " TEXT " + "," + COLUMN_MESSAGE_PHOTO_ORIGINAL_PATH + " TEXT " + "," + COLUMN_MESSAGE_PHOTO_THUMB_PATH + " TEXT " + "," + COLUMN_MESSAGE_PHOTO_WIDTH + " INTEGER " + "," + COLUMN_MESSAGE_PHOTO_HEIGHT + " INTEGER " + "," + COLUMN_MESSAGE_AUDIO_URL + " TEXT " + "," + COLUMN_MESSAGE_AUDIO_PATH + " TEXT " + "," + COLUMN_MESSAGE_AUDIO_DURATION + " INTEGER " + "," + COLUMN_MESSAGE_CREATED_TIME + " INTEGER " + "," + COLUMN_MESSAGE_READ + " INTEGER " + "," + COLUMN_MESSAGE_TYPE + " INTEGER " + "," + COLUMN_MESSAGE_STATUS + " INTEGER " + "," + COLUMN_FROM_USER_ID + " INTEGER " + "," + COLUMN_FROM_USER_NICKNAME + " TEXT " + "," + COLUMN_FROM_USER_AVATAR + " TEXT " + "," + COLUMN_TO_USER_ID + " INTEGER " + "," + COLUMN_TO_USER_NICKNAME + " TEXT " + "," + COLUMN_TO_USER_AVATAR + " TEXT" + ");";

		db.execSQL(sql);
	}

	/**
	 * Drop Table SQL statements.
	 */
	public static void dropTable(SQLiteDatabase db) {
		// IF EXISTS makes this a no-op when the table was never created, so dropTable followed by
		// createTable works on both a fresh and an existing database.
		String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;

		db.execSQL(sql);
	}

	/**
	 * Prevent Create A Instance Of This Class.
	 */
	private ChatMessageTable() {
	}

}
