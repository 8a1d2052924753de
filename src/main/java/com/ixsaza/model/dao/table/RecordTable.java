/*
 * Declares the record SQLite table and offers static create and drop helpers. Each row stores a
 * file's path, name, md5, size, creation time, width, height, duration and thumbnail path, plus
 * three id columns. The class is stateless and cannot be instantiated.
 */
package com.ixsaza.model.dao.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public final class RecordTable implements BaseColumns {

	public static final String TABLE_NAME = "record";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_PATH = "path";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_MD5 = "md5";
	public static final String COLUMN_SIZE = "size";
	public static final String COLUMN_CREATED_TIME = "created_time";
	public static final String COLUMN_WIDTH = "width";
	public static final String COLUMN_HEIGHT = "height";
	public static final String COLUMN_DURATION = "duration";
	public static final String COLUMN_THUMB_PATH = "thumb_path";
	public static final String COLUMN_OOLA_ID = "oola_id";
	public static final String COLUMN_YOUKU_ID = "youku_id";
	public static final String COLUMN_YOUKU_OOLA_ID = "youku_oola_id";

	/**
	 * Create Table SQL statements.
	 */
	public static void createTable(SQLiteDatabase db) {
		// youku_id is TEXT while the other two id columns are INTEGER. The last column has no
		// trailing comma, so a new column must be added as ", name TYPE" before the closing
		// parenthesis or the statement will not parse.
		String sql = "CREATE TABLE " + TABLE_NAME + " (" + COLUMN_ID + " INTEGER NOT NULL PRIMARY KEY " + "," + COLUMN_PATH + " TEXT " + "," + COLUMN_NAME + " TEXT " + "," + COLUMN_MD5 + " TEXT " + "," + COLUMN_SIZE + " INTEGER " + "," + COLUMN_CREATED_TIME + " INTEGER " + "," + COLUMN_WIDTH + " INTEGER " + "," + COLUMN_HEIGHT + " INTEGER " + "," + COLUMN_DURATION + " INTEGER " + "," + COLUMN_THUMB_PATH + " TEXT " + "," + COLUMN_OOLA_ID + " INTEGER " + "," + COLUMN_YOUKU_ID + " TEXT " + "," + COLUMN_YOUKU_OOLA_ID + " INTEGER" + ");";

		db.execSQL(sql);
	}

	/**
	 * Drop Table SQL statements.
	 */
	public static void dropTable(SQLiteDatabase db) {
		// IF EXISTS keeps this from failing when the table has not been created.
		String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;

		db.execSQL(sql);
	}

	/**
	 * Prevent Create A Instance Of This Class.
	 */
	private RecordTable() {
	}

}
