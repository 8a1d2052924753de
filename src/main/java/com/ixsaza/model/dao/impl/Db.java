/*
 * Keeps one DatabaseHelper for the process and gives the DAOs its writable database, plus helpers
 * that bind query arguments and read cursor columns by name.
 */
package com.ixsaza.model.dao.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsaza.model.dao.DatabaseHelper;

/** The one DatabaseHelper the DAOs share, and their query helpers. */
final class Db {

    private static Context context;
    private static DatabaseHelper helper;

    private Db() {
    }

    /**
     * Reuses the helper while the application context stays the same and builds a new one
     * otherwise. It is synchronized so concurrent callers can't create two helpers.
     */
    static synchronized SQLiteDatabase get(Context ctx) {
        Context app = ctx.getApplicationContext() == null ? ctx : ctx.getApplicationContext();
        if (helper == null || context != app) {
            context = app;
            helper = new DatabaseHelper(app);
        }
        return helper.getWritableDatabase();
    }

    static String[] args(Object... values) {
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            // String.valueOf turns a null value into the text "null", which then matches only that
            // literal string.
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }

    static boolean exists(SQLiteDatabase db, String table, String where, Object... values) {
        Cursor c = db.query(table, new String[]{"_id"}, where, args(values), null, null, null);
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    static String str(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    static long num(Cursor c, String column) {
        return c.getLong(c.getColumnIndexOrThrow(column));
    }
}
