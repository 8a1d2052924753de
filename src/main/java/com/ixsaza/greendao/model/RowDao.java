/*
 * Gives greenDAO's AbstractDao one generic implementation for entities whose first column is a
 * Long key. Each subclass supplies its Properties, row (entity to values), fill (values to entity)
 * and create. bindValues, readEntity, getKey and updateKeyAfterInsert all go through those arrays,
 * and the static helpers build the table DDL from the same Properties.
 */
package com.ixsaza.greendao.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** What the DAOs of this schema share: a Long key in column 0, values bound and read by the type of each Property. */
abstract class RowDao<T> extends AbstractDao<T, Long> {

    RowDao(DaoConfig config, AbstractDaoSession session) {
        super(config, session);
    }

    /** The entity's values in Property order. */
    abstract Object[] row(T entity);

    abstract void fill(T entity, Object[] row);

    abstract T create();

    /**
     * Properties must be passed in ordinal order starting at 0, because ordinal 0 is what
     * suppresses the comma; for BLACK_ME with ifNotExists this gives CREATE TABLE IF NOT EXISTS
     * "BLACK_ME" ("_id" INTEGER PRIMARY KEY,"MID" INTEGER);
     */
    static void createTable(SQLiteDatabase db, boolean ifNotExists, String table, Property... properties) {
        StringBuilder sql = new StringBuilder("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"" + table + "\" (");
        for (Property p : properties) {
            sql.append(p.ordinal == 0 ? "" : ",").append('"').append(p.columnName).append("\" ")
                    .append(p.type == String.class ? "TEXT" : "INTEGER").append(p.primaryKey ? " PRIMARY KEY" : "");
        }
        db.execSQL(sql.append(");").toString());
    }

    static void dropTable(SQLiteDatabase db, boolean ifExists, String table) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"" + table + "\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, T entity) {
        // A null value is left unbound after clearBindings and so is written as NULL; a null key
        // lets SQLite assign the rowid.
        stmt.clearBindings();
        Object[] row = row(entity);
        for (int i = 0; i < row.length; i++) {
            if (row[i] instanceof String) {
                stmt.bindString(i + 1, (String) row[i]);
            } else if (row[i] != null) {
                stmt.bindLong(i + 1, ((Number) row[i]).longValue());
            }
        }
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected T readEntity(Cursor cursor, int offset) {
        T entity = create();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, T entity, int offset) {
        Property[] properties = getProperties();
        Object[] row = new Object[properties.length];
        for (int i = 0; i < row.length; i++) {
            int col = offset + i;
            Class<?> type = properties[i].type;
            // The column is found from offset plus the property index, and the Java type of each
            // Property picks getString, getInt or getLong.
            row[i] = cursor.isNull(col) ? null : type == String.class ? cursor.getString(col)
                    : type == Integer.class ? (Object) cursor.getInt(col) : (Object) cursor.getLong(col);
        }
        fill(entity, row);
    }

    @Override
    protected Long updateKeyAfterInsert(T entity, long rowId) {
        // Writes the new rowid back into the entity by rebuilding its values with index 0
        // replaced.
        Object[] row = row(entity);
        row[0] = rowId;
        fill(entity, row);
        return rowId;
    }

    @Override
    protected Long getKey(T entity) {
        return entity == null ? null : (Long) row(entity)[0];
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
