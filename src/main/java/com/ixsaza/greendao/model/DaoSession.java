/*
 * Binds one database to the three entity DAOs. Each DAO gets its own copy of the shared config,
 * with an identity scope of the requested type. Each DAO is registered under its entity class so
 * that generic session calls find the right one. clear drops the cached entities in those scopes
 * without touching the database.
 */
package com.ixsaza.greendao.model;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig chatInfoBeanDaoConfig;
    private final DaoConfig blackMeDaoConfig;
    private final DaoConfig taskBeanDaoConfig;

    private final ChatInfoBeanDao chatInfoBeanDao;
    private final BlackMeDao blackMeDao;
    private final TaskBeanDao taskBeanDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The map must hold a config for each of the three DAO classes. Cloning keeps this
        // session's identity scope apart from other sessions built from the same map.
        chatInfoBeanDaoConfig = daoConfigMap.get(ChatInfoBeanDao.class).clone();
        chatInfoBeanDaoConfig.initIdentityScope(type);

        blackMeDaoConfig = daoConfigMap.get(BlackMeDao.class).clone();
        blackMeDaoConfig.initIdentityScope(type);

        taskBeanDaoConfig = daoConfigMap.get(TaskBeanDao.class).clone();
        taskBeanDaoConfig.initIdentityScope(type);

        // DAOs are built only after their configs have identity scopes.
        chatInfoBeanDao = new ChatInfoBeanDao(chatInfoBeanDaoConfig, this);
        blackMeDao = new BlackMeDao(blackMeDaoConfig, this);
        taskBeanDao = new TaskBeanDao(taskBeanDaoConfig, this);

        registerDao(ChatInfoBean.class, chatInfoBeanDao);
        registerDao(BlackMe.class, blackMeDao);
        registerDao(TaskBean.class, taskBeanDao);
    }
    
    public void clear() {
        chatInfoBeanDaoConfig.getIdentityScope().clear();
        blackMeDaoConfig.getIdentityScope().clear();
        taskBeanDaoConfig.getIdentityScope().clear();
    }

    public ChatInfoBeanDao getChatInfoBeanDao() {
        return chatInfoBeanDao;
    }

    public BlackMeDao getBlackMeDao() {
        return blackMeDao;
    }

    public TaskBeanDao getTaskBeanDao() {
        return taskBeanDao;
    }

}
