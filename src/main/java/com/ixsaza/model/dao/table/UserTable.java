/*
 * Defines the user SQLite table and offers static helpers that create and drop it on a
 * caller-supplied database. A row holds profile fields, counters, a relationship value and a
 * token. Besides the _id rowid, the table has a separate id column with a UNIQUE constraint, which
 * the database enforces on insert and update. The class keeps no state and cannot be instantiated.
 */
package com.ixsaza.model.dao.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public final class UserTable implements BaseColumns {

	public static final String TABLE_NAME = "user";

	public static final String COLUMN_ID = "_id";
	/**
	 * This is a separate column from _id. UNIQUE stops two rows from sharing the same non-null
	 * value, but SQLite still lets several rows hold null here.
	 */
	public static final String COLUMN_ID_ = "id";
	public static final String COLUMN_OOLA_NO = "oola_no";
	public static final String COLUMN_NICKNAME = "nickname";
	public static final String COLUMN_AVATAR_URL = "avatar_url";
	public static final String COLUMN_GENDER = "gender";
	public static final String COLUMN_AGE = "age";
	public static final String COLUMN_BIRTHDAY = "birthday";
	public static final String COLUMN_CONSTELLATION = "constellation";
	public static final String COLUMN_SIGNATURE = "signature";
	public static final String COLUMN_AREA = "area";
	public static final String COLUMN_JOB = "job";
	public static final String COLUMN_COMPANY = "company";
	/**
	 * SQLite matches column names without regard to case, so queries that write register_time
	 * reach this same column.
	 */
	public static final String COLUMN_REGISTER_TIME = "register_Time";
	/**
	 * The only REAL column in the table, so it keeps fractional values that the INTEGER columns
	 * would not.
	 */
	public static final String COLUMN_DISTANCE = "distance";
	public static final String COLUMN_LAST_SIGNED_IN_TIME = "last_signed_in_time";
	public static final String COLUMN_HOBBY = "hobby";
	public static final String COLUMN_DESCRIPTION = "description";
	public static final String COLUMN_FOLLOWERS_COUNT = "followers_count";
	public static final String COLUMN_FOLLOWINGS_COUNT = "followings_count";
	public static final String COLUMN_STATUSES_COUNT = "statuses_count";
	public static final String COLUMN_VIDEOS_COUNT = "videos_count";
	public static final String COLUMN_GAMES_COUNT = "games_count";
	public static final String COLUMN_RELATIONSHIP = "relationship";
	public static final String COLUMN_XG_TOKEN = "xg_token";

	/**
	 * Create Table SQL statements.
	 */
	public static void createTable(SQLiteDatabase db) {
		// Because of the UNIQUE id, inserting a repeated id fails with a constraint error unless
		// the caller chooses a conflict algorithm such as replace.
		String sql = "CREATE TABLE " 
				+ TABLE_NAME + " (" 
				+ COLUMN_ID + " INTEGER NOT NULL PRIMARY KEY " 
				+ "," + COLUMN_ID_ + " INTEGER UNIQUE " 
				+ "," + COLUMN_OOLA_NO + " TEXT " 
				+ "," + COLUMN_NICKNAME + " TEXT " 
				+ "," + COLUMN_AVATAR_URL + " TEXT " 
				+ "," + COLUMN_GENDER + " INTEGER " 
				+ "," + COLUMN_AGE + " INTEGER " 
				+ "," + COLUMN_BIRTHDAY + " TEXT " 
				+ "," + COLUMN_CONSTELLATION + " TEXT " 
				+ "," + COLUMN_SIGNATURE + " TEXT " 
				+ "," + COLUMN_AREA + " TEXT " 
				+ "," + COLUMN_JOB + " TEXT " 
				+ "," + COLUMN_COMPANY + " TEXT " 
				+ "," + COLUMN_REGISTER_TIME + " INTEGER " 
				+ "," + COLUMN_DISTANCE + " REAL " 
				+ "," + COLUMN_LAST_SIGNED_IN_TIME + " INTEGER " 
				+ "," + COLUMN_HOBBY + " TEXT " 
				+ "," + COLUMN_DESCRIPTION + " TEXT " 
				+ "," + COLUMN_FOLLOWERS_COUNT + " INTEGER " 
				+ "," + COLUMN_FOLLOWINGS_COUNT + " INTEGER " 
				+ "," + COLUMN_STATUSES_COUNT + " INTEGER " 
				+ "," + COLUMN_VIDEOS_COUNT + " INTEGER " 
				+ "," + COLUMN_GAMES_COUNT + " INTEGER " 
				+ "," + COLUMN_RELATIONSHIP + " INTEGER " 
				+ "," + COLUMN_XG_TOKEN + " TEXT" 
				+ ");";

		db.execSQL(sql);
	}

	/**
	 * Drop Table SQL statements.
	 */
	public static void dropTable(SQLiteDatabase db) {
		// IF EXISTS lets this run safely before a table has been created.
		String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;

		db.execSQL(sql);
	}

	/**
	 * Prevent Create A Instance Of This Class.
	 */
	private UserTable() {
	}

}
