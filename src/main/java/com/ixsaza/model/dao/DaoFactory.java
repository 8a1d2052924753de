/*
 * Hands out the data-access objects for records, messages, chat messages and users, each typed by
 * its interface so callers never name an implementation class. Every method forwards the Context
 * to the matching implementation's getInstance and returns whatever that gives back.
 */
package com.ixsaza.model.dao;

import android.content.Context;

import com.ixsaza.model.dao.biz.IChatMessageDao;
import com.ixsaza.model.dao.biz.IMessageDao;
import com.ixsaza.model.dao.biz.IRecordDao;
import com.ixsaza.model.dao.biz.IUserDao;
import com.ixsaza.model.dao.impl.ChatMessageDaoImpl;
import com.ixsaza.model.dao.impl.MessageDaoImpl;
import com.ixsaza.model.dao.impl.RecordDaoImpl;
import com.ixsaza.model.dao.impl.UserDaoImpl;

public class DaoFactory {

    /**
     * Private so the class is used only through its static methods.
     */
    private DaoFactory() {

    }

    public static IRecordDao getRecordDao(Context context) {
        return RecordDaoImpl.getInstance(context);
    }

    public static IMessageDao getMessageDao(Context context) {
        return MessageDaoImpl.getInstance(context);
    }

    public static IChatMessageDao getChatMessageDao(Context context) {
        return ChatMessageDaoImpl.getInstance(context);
    }

    public static IUserDao getUserDao(Context context) {
        return UserDaoImpl.getInstance(context);
    }
}
