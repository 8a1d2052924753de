/*
 * Stores media records in one table and maps them to and from Record objects. A shared column
 * mapper feeds inserts and updates, and lists are read newest first. Bulk loads run in
 * transactions, so a reload either replaces the whole table or leaves it as it was.
 */
package com.ixsaza.model.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.ixsaza.model.Record;
import com.ixsaza.model.dao.biz.IRecordDao;

import java.util.ArrayList;

import static com.ixsaza.model.dao.impl.Db.args;
import static com.ixsaza.model.dao.impl.Db.num;
import static com.ixsaza.model.dao.impl.Db.str;
import static com.ixsaza.model.dao.table.RecordTable.*;

public class RecordDaoImpl implements IRecordDao {

    private final SQLiteDatabase db;

    private RecordDaoImpl(SQLiteDatabase db) {
        this.db = db;
    }

    public static RecordDaoImpl getInstance(Context context) {
        return new RecordDaoImpl(Db.get(context));
    }

    /**
     * The row id is left out, so inserts get a fresh id and updates never change the key they
     * match on.
     */
    private static ContentValues values(Record r) {
        ContentValues v = new ContentValues();
        v.put(COLUMN_PATH, r.path);
        v.put(COLUMN_NAME, r.name);
        v.put(COLUMN_MD5, r.md5);
        v.put(COLUMN_SIZE, r.size);
        v.put(COLUMN_CREATED_TIME, r.createdTime);
        v.put(COLUMN_WIDTH, r.width);
        v.put(COLUMN_HEIGHT, r.height);
        v.put(COLUMN_DURATION, r.duration);
        v.put(COLUMN_THUMB_PATH, r.thumbPath);
        v.put(COLUMN_OOLA_ID, r.oolaId);
        v.put(COLUMN_YOUKU_ID, r.youkuId);
        v.put(COLUMN_YOUKU_OOLA_ID, r.youkuOolaId);
        return v;
    }

    @Override
    public boolean isRecordExist(String path) {
        return Db.exists(db, TABLE_NAME, COLUMN_PATH + "=?", path);
    }

    @Override
    public boolean isRecordNameExist(String name) {
        return Db.exists(db, TABLE_NAME, COLUMN_NAME + "=?", name);
    }

    @Override
    public ArrayList<Record> getRecords() {
        ArrayList<Record> list = new ArrayList<Record>();
        // A null projection reads every column; rows come back by created time, newest first.
        Cursor c = db.query(TABLE_NAME, null, null, null, null, null, COLUMN_CREATED_TIME + " DESC");
        try {
            while (c.moveToNext()) {
                Record r = new Record();
                r.id = num(c, COLUMN_ID);
                r.path = str(c, COLUMN_PATH);
                r.name = str(c, COLUMN_NAME);
                r.md5 = str(c, COLUMN_MD5);
                r.size = num(c, COLUMN_SIZE);
                r.createdTime = num(c, COLUMN_CREATED_TIME);
                // Width, height and both ids are read as long and cast to int to fit the Record
                // fields.
                r.width = (int) num(c, COLUMN_WIDTH);
                r.height = (int) num(c, COLUMN_HEIGHT);
                r.duration = num(c, COLUMN_DURATION);
                r.thumbPath = str(c, COLUMN_THUMB_PATH);
                r.oolaId = (int) num(c, COLUMN_OOLA_ID);
                r.youkuId = str(c, COLUMN_YOUKU_ID);
                r.youkuOolaId = (int) num(c, COLUMN_YOUKU_OOLA_ID);
                list.add(r);
            }
        } finally {
            c.close();
        }
        return list;
    }

    @Override
    public boolean reloadRecords(ArrayList<Record> records) {
        // Clear and insert share one transaction; if either throws, endTransaction rolls both back
        // and the old rows stay.
        db.beginTransaction();
        try {
            clearRecords();
            insertRecords(records);
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public boolean insertRecords(ArrayList<Record> records) {
        // When nested inside reloadRecords this joins the outer transaction, so it must mark
        // success or the whole reload is rolled back.
        db.beginTransaction();
        try {
            for (Record r : records) {
                // Each record gets its new row id written back, or -1 when SQLite rejects the
                // insert.
                r.id = insertRecord(r);
            }
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public long insertRecord(Record record) {
        return db.insert(TABLE_NAME, null, values(record));
    }

    @Override
    public int updateRecord(Record record) {
        // Returns the number of rows changed, 0 when no row has this id.
        return db.update(TABLE_NAME, values(record), COLUMN_ID + "=?", args(record.id));
    }

    @Override
    public int getRecordsCount() {
        // Counts rows with a COUNT query instead of loading them.
        return (int) DatabaseUtils.queryNumEntries(db, TABLE_NAME);
    }

    @Override
    public int clearRecords() {
        return db.delete(TABLE_NAME, null, null);
    }

    @Override
    public int deleteRecord(Record record) {
        // Deletes by id only; other rows with the same path or name stay.
        return db.delete(TABLE_NAME, COLUMN_ID + "=?", args(record.id));
    }
}
