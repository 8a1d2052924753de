/*
 * Runs the static query helpers of ChatInfoBean, BlackMe and TaskBean against a greenDAO database
 * opened through DaoMaster.DevOpenHelper under Robolectric. Each test inserts rows with its DAO,
 * calls the helpers and checks their results. session.clear() comes before reads that must see
 * rows as stored rather than entities already held by the session.
 */
package com.ixsaza.greendao.model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GreenDaoQueriesTest {
    /**
     * Every DAO in these tests comes from this one session, so clearing it affects all of them.
     */
    private final DaoSession session = new DaoMaster(new DaoMaster.DevOpenHelper(RuntimeEnvironment.getApplication(),
            "notes-db", null).getWritableDatabase()).newSession();

    @Test
    public void conversationsCountUnreadOfTheOthersAndFindByMidOrName() {
        ChatInfoBeanDao dao = session.getChatInfoBeanDao();
        dao.insert(new ChatInfoBean(null, 7, "i", "Tom", "hi", 2, 0, 0, 1L));
        dao.insert(new ChatInfoBean(null, 8, "i", "小明", "yo", 3, 0, 0, 2L));
        dao.insert(new ChatInfoBean(null, 9, "i", "Ann", "ok", 4, 1, 0, 3L));
        // Unread values are 2, 3 and 4; leaving out id 7 gives 3 + 4 = 7.
        assertEquals(7, ChatInfoBean.queryAllUnread(dao, 7));

        ChatInfoBean.clearUnread(dao, 8);
        // Empties the session's identity scope so the next query loads the row written by
        // clearUnread instead of a cached entity.
        session.clear();
        assertEquals(0, (int) ChatInfoBean.queryByUid(dao, 8).getUnread());
        // With id 8 dropped to 0 and nothing excluded, the total is 2 + 0 + 4 = 6.
        assertEquals(6, ChatInfoBean.queryAllUnread(dao, 0));
        assertNull(ChatInfoBean.queryByUid(dao, 5));
        // Lower-case "tom" still finds "Tom", so the name match ignores case; the next line shows
        // a numeric string matching on mid.
        assertEquals("Tom", ChatInfoBean.queryByMidOrName(dao, "tom").get(0).getNickname());
        assertEquals(9, (int) ChatInfoBean.queryByMidOrName(dao, "9").get(0).getMid());
    }

    @Test
    public void blockedUsersAreKeyedByTheirId() {
        BlackMeDao dao = session.getBlackMeDao();
        dao.insert(new BlackMe(42L, 1));
        assertTrue(BlackMe.isHave(dao, 42));
        assertFalse(BlackMe.isHave(dao, 43));
        BlackMe.delete(dao, 42);
        assertFalse(BlackMe.isHave(dao, 42));
    }

    @Test
    public void tasksAreFoundByPackageStatusAndDownload() {
        TaskBeanDao dao = session.getTaskBeanDao();
        dao.insert(new TaskBean(null, "t1", "a.b", "i", "T", "f1", "tip", "u", 55L, "/x.apk", 10, 20, TaskBean.STATUS_FINISHED));
        // The only task is finished, so hasTask reports none; it turns true once a task with
        // normal status exists.
        assertFalse(TaskBean.hasTask(dao));
        TaskBean b = new TaskBean(null, "t2", "c.d", "i", "T", "f2", "tip", "u", 66L, "/y.apk", 10, 20, TaskBean.STATUS_NORMAL);
        dao.insert(b);
        assertTrue(TaskBean.hasTask(dao));
        // queryByDmId matches the 66L constructor argument.
        assertEquals("f2", TaskBean.queryByDmId(dao, 66).getFid());
        assertEquals("/y.apk", TaskBean.queryByFid(dao, "f2").getLocal_filename());
        b.setStatus(TaskBean.STATUS_INSTALLED);
        dao.update(b);
        // Drops cached entities so the status lookups below read the stored row.
        session.clear();
        assertNull(TaskBean.queryByPackageName(dao, "c.d", TaskBean.STATUS_NORMAL));
        assertEquals(b.getId(), TaskBean.queryByPackageName(dao, "c.d", TaskBean.STATUS_INSTALLED).getId());
        // After the removal, even the lookup without a status finds nothing for the package.
        TaskBean.onAppRemove(dao, "c.d");
        assertNull(TaskBean.queryByPackageName(dao, "c.d"));
    }
}
