/*
 * Declares the message SQLite table and offers static helpers that create and drop it on a given
 * database. Each row pairs a message id and type with last-message id, type, status and data
 * columns, plus text, created time, an unread count and sender details. Like the other table
 * classes, it holds no state and has a private constructor.
 */
package com.ixsaza.model.dao.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public final class MessageTable implements BaseColumns {

	public static final String TABLE_NAME = "message";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_USER_ID = "user_id";

	public static final String COLUMN_MESSAGE_ID = "message_id";
	public static final String COLUMN_MESSAGE_TYPE = "message_type";
	
	public static final String COLUMN_LAST_MESSAGE_ID = "last_message_id";
	public static final String COLUMN_LAST_MESSAGE_TYPE = "last_message_type";
	public static final String COLUMN_LAST_MESSAGE_STATUS = "last_message_status";
	public static final String COLUMN_LAST_MESSAGE_DATA = "last_message_data";
	
	public static final String COLUMN_MESSAGE_TEXT = "message_text";
	public static final String COLUMN_MESSAGE_CREATED_TIME = "message_created_time";
	/**
	 * Stored as a plain INTEGER with no default, so a row inserted without this value reads back
	 * as null, not zero.
	 */
	public static final String COLUMN_MESSAGE_UNREAD_COUNT = "message_unread_count";
	
	public static final String COLUMN_FROM_USER_ID = "from_user_id";
	public static final String COLUMN_FROM_USER_NICKNAME = "from_user_nickname";
	public static final String COLUMN_FROM_USER_AVATAR = "from_user_avatar";

	/**
	 * Create Table SQL statements.
	 */
	public static void createTable(SQLiteDatabase db) {
		// Concatenates into a single CREATE TABLE statement. It has no IF NOT EXISTS, so running
		// it twice on the same database throws.
		String sql = "CREATE TABLE " 
				+ TABLE_NAME + " (" 
				+ COLUMN_ID + " INTEGER NOT NULL PRIMARY KEY " 
				+ "," + COLUMN_USER_ID + " INTEGER " 
				+ "," + COLUMN_MESSAGE_ID + " INTEGER " 
				+ "," + COLUMN_MESSAGE_TYPE + " INTEGER "
				
				+ "," + COLUMN_LAST_MESSAGE_ID + " INTEGER "
				+ "," + COLUMN_LAST_MESSAGE_TYPE + " INTEGER "
				+ "," + COLUMN_LAST_MESSAGE_STATUS + " INTEGER "
				+ "," + COLUMN_LAST_MESSAGE_DATA + " TEXT " 
				
				+ "," + COLUMN_MESSAGE_TEXT + " TEXT " 
				+ "," + COLUMN_MESSAGE_CREATED_TIME + " INTEGER " 
				+ "," + COLUMN_MESSAGE_UNREAD_COUNT + " INTEGER " 
				
				+ "," + COLUMN_FROM_USER_ID + " INTEGER " 
				+ "," + COLUMN_FROM_USER_NICKNAME + " TEXT " 
				+ "," + COLUMN_FROM_USER_AVATAR + " TEXT"
				+ ");";

		db.execSQL(sql);
	}

	/**
	 * Drop Table SQL statements.
	 */
	public static void dropTable(SQLiteDatabase db) {
		// IF EXISTS means dropping a table that is absent does not fail.
		String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;

		db.execSQL(sql);
	}

	/**
	 * Prevent Create A Instance Of This Class.
	 */
	private MessageTable() {
	}

}
