/*
 * Maps BlackMe entities to the BLACK_ME table, which has an integer key column "_id" and an
 * integer MID. It gives RowDao the column list, the value array and a factory for empty entities.
 */
package com.ixsaza.greendao.model;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class BlackMeDao extends RowDao<BlackMe> {

    public static final String TABLENAME = "BLACK_ME";

    /**
     * Each ordinal is the index used in row and fill and the column position in createTable, so
     * the three must change together.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Mid = new Property(1, Integer.class, "mid", false, "MID");
    }

    public BlackMeDao(DaoConfig config) {
        super(config, null);
    }

    public BlackMeDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        createTable(db, ifNotExists, TABLENAME, Properties.Id, Properties.Mid);
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        dropTable(db, ifExists, TABLENAME);
    }

    @Override
    Object[] row(BlackMe e) {
        return new Object[]{e.getId(), e.getMid()};
    }

    @Override
    void fill(BlackMe e, Object[] row) {
        e.setId((Long) row[0]);
        e.setMid((Integer) row[1]);
    }

    @Override
    BlackMe create() {
        return new BlackMe();
    }
}
