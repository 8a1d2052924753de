/*
 * Owns the SQLite database file and creates the record, message, chat message and user tables when
 * the file is first opened. SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the
 * stored version is lower than DB_VERSION.
 */
package com.ixsaza.model.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixsaza.model.dao.table.ChatMessageTable;
import com.ixsaza.model.dao.table.MessageTable;
import com.ixsaza.model.dao.table.RecordTable;
import com.ixsaza.model.dao.table.UserTable;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "ixsaza.db";
    /**
     * Raising this number makes onUpgrade run on existing installs, which drops all four tables
     * together with their data.
     */
    private static final int DB_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        RecordTable.createTable(db);
        MessageTable.createTable(db);
        ChatMessageTable.createTable(db);
        UserTable.createTable(db);
    }

    @Override
    public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        RecordTable.dropTable(db);
        MessageTable.dropTable(db);
        ChatMessageTable.dropTable(db);
        UserTable.dropTable(db);
        RecordTable.createTable(db);
        MessageTable.createTable(db);
        ChatMessageTable.createTable(db);
        UserTable.createTable(db);
    }
}
