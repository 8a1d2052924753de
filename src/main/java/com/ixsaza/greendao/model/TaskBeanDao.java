/*
 * Maps TaskBean entities to the TASK_BEAN table of thirteen columns: the key, eight text columns,
 * DM_ID as a Long and three Integer columns. RowDao binds and reads the values in Property order,
 * so the Properties, the row array, the fill casts and the createTable argument list all share one
 * column order.
 */
package com.ixsaza.greendao.model;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class TaskBeanDao extends RowDao<TaskBean> {

    public static final String TABLENAME = "TASK_BEAN";

    /**
     * Ordinals 0 to 12 are array indexes in row and fill; inserting a property in the middle means
     * renumbering the later ones and updating all three lists.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Tid = new Property(1, String.class, "tid", false, "TID");
        public final static Property Pkg = new Property(2, String.class, "pkg", false, "PKG");
        public final static Property Icon = new Property(3, String.class, "icon", false, "ICON");
        public final static Property T = new Property(4, String.class, "t", false, "T");
        public final static Property Fid = new Property(5, String.class, "fid", false, "FID");
        public final static Property Tip = new Property(6, String.class, "tip", false, "TIP");
        public final static Property Url = new Property(7, String.class, "url", false, "URL");
        /**
         * Declared Long, so it is read with getLong and fill casts it to Long, unlike the Integer
         * columns after Local_filename.
         */
        public final static Property DmId = new Property(8, Long.class, "dmId", false, "DM_ID");
        public final static Property Local_filename = new Property(9, String.class, "local_filename", false, "LOCAL_FILENAME");
        public final static Property KeepTime = new Property(10, Integer.class, "keepTime", false, "KEEP_TIME");
        public final static Property Ptime = new Property(11, Integer.class, "ptime", false, "PTIME");
        public final static Property Status = new Property(12, Integer.class, "status", false, "STATUS");
    }

    public TaskBeanDao(DaoConfig config) {
        super(config, null);
    }

    public TaskBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The argument order must follow the ordinals, because RowDao.createTable omits the comma
        // only for ordinal 0 and the cursor is read by position.
        createTable(db, ifNotExists, TABLENAME, Properties.Id, Properties.Tid, Properties.Pkg, Properties.Icon, Properties.T,
                Properties.Fid, Properties.Tip, Properties.Url, Properties.DmId, Properties.Local_filename,
                Properties.KeepTime, Properties.Ptime, Properties.Status);
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        dropTable(db, ifExists, TABLENAME);
    }

    @Override
    Object[] row(TaskBean e) {
        return new Object[]{e.getId(), e.getTid(), e.getPkg(), e.getIcon(), e.getT(), e.getFid(), e.getTip(), e.getUrl(),
                e.getDmId(), e.getLocal_filename(), e.getKeepTime(), e.getPtime(), e.getStatus()};
    }

    @Override
    void fill(TaskBean e, Object[] row) {
        // The casts follow the declared types; a mismatch would throw ClassCastException when an
        // entity is loaded or its key is updated after insert.
        e.setId((Long) row[0]);
        e.setTid((String) row[1]);
        e.setPkg((String) row[2]);
        e.setIcon((String) row[3]);
        e.setT((String) row[4]);
        e.setFid((String) row[5]);
        e.setTip((String) row[6]);
        e.setUrl((String) row[7]);
        e.setDmId((Long) row[8]);
        e.setLocal_filename((String) row[9]);
        e.setKeepTime((Integer) row[10]);
        e.setPtime((Integer) row[11]);
        e.setStatus((Integer) row[12]);
    }

    @Override
    TaskBean create() {
        return new TaskBean();
    }
}
