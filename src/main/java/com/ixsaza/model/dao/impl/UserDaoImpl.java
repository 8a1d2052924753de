/*
 * Caches user profiles in one table keyed by the user's own id column, not by a local row id. A
 * single mapper writes every profile field for inserts and updates, and getUserByUserId reads them
 * back field by field. Lookups, updates and deletes of one user all match on that id.
 */
package com.ixsaza.model.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsaza.model.User;
import com.ixsaza.model.dao.biz.IUserDao;

import static com.ixsaza.model.dao.impl.Db.args;
import static com.ixsaza.model.dao.impl.Db.num;
import static com.ixsaza.model.dao.impl.Db.str;
import static com.ixsaza.model.dao.table.UserTable.*;

public class UserDaoImpl implements IUserDao {

    private final SQLiteDatabase db;

    private UserDaoImpl(SQLiteDatabase db) {
        this.db = db;
    }

    public static UserDaoImpl getInstance(Context context) {
        return new UserDaoImpl(Db.get(context));
    }

    private static ContentValues values(User u) {
        ContentValues v = new ContentValues();
        // The user id is written too, so updateUser also rewrites the key column with the same
        // value it matched on.
        v.put(COLUMN_ID_, u.getId());
        v.put(COLUMN_OOLA_NO, u.getOolaId());
        v.put(COLUMN_NICKNAME, u.getNickname());
        v.put(COLUMN_AVATAR_URL, u.getAvatar());
        v.put(COLUMN_GENDER, u.getGender());
        v.put(COLUMN_AGE, u.getAge());
        v.put(COLUMN_BIRTHDAY, u.getBirthday());
        v.put(COLUMN_CONSTELLATION, u.getStar());
        v.put(COLUMN_SIGNATURE, u.getSignature());
        v.put(COLUMN_AREA, u.getArea());
        v.put(COLUMN_JOB, u.getJob());
        v.put(COLUMN_COMPANY, u.getCompany());
        v.put(COLUMN_REGISTER_TIME, u.getRegisterTime());
        v.put(COLUMN_DISTANCE, u.getDistance());
        v.put(COLUMN_LAST_SIGNED_IN_TIME, u.getLastSignedInTime());
        v.put(COLUMN_HOBBY, u.getHobby());
        v.put(COLUMN_DESCRIPTION, u.getDescription());
        v.put(COLUMN_FOLLOWERS_COUNT, u.getFollowersCount());
        v.put(COLUMN_FOLLOWINGS_COUNT, u.getFollowingsCount());
        v.put(COLUMN_STATUSES_COUNT, u.getStatusesCount());
        v.put(COLUMN_VIDEOS_COUNT, u.getUploadsCount());
        v.put(COLUMN_GAMES_COUNT, u.getGamesCount());
        v.put(COLUMN_RELATIONSHIP, u.getRelationship());
        v.put(COLUMN_XG_TOKEN, u.getXgToken());
        return v;
    }

    @Override
    public boolean isUserExist(User user) {
        // Checks by id alone; the other fields of the passed user are ignored.
        return Db.exists(db, TABLE_NAME, COLUMN_ID_ + "=?", user.getId());
    }

    @Override
    public User getUserByUserId(int userId) {
        // Returns null when no row has this id; otherwise it builds the user from the first
        // matching row.
        Cursor c = db.query(TABLE_NAME, null, COLUMN_ID_ + "=?", args(userId), null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            User u = new User();
            // Integer fields come back through num as long and are cast down for the int setters.
            u.setId((int) num(c, COLUMN_ID_));
            u.setOolaId(str(c, COLUMN_OOLA_NO));
            u.setNickname(str(c, COLUMN_NICKNAME));
            u.setAvatar(str(c, COLUMN_AVATAR_URL));
            u.setGender((int) num(c, COLUMN_GENDER));
            u.setAge((int) num(c, COLUMN_AGE));
            u.setBirthday(str(c, COLUMN_BIRTHDAY));
            u.setStar(str(c, COLUMN_CONSTELLATION));
            u.setSignature(str(c, COLUMN_SIGNATURE));
            u.setArea(str(c, COLUMN_AREA));
            u.setJob(str(c, COLUMN_JOB));
            u.setCompany(str(c, COLUMN_COMPANY));
            u.setRegisterTime(num(c, COLUMN_REGISTER_TIME));
            // Distance is read as a double, since num would drop its fractional part.
            u.setDistance(c.getDouble(c.getColumnIndexOrThrow(COLUMN_DISTANCE)));
            u.setLastSignedInTime(num(c, COLUMN_LAST_SIGNED_IN_TIME));
            u.setHobby(str(c, COLUMN_HOBBY));
            u.setDescription(str(c, COLUMN_DESCRIPTION));
            u.setFollowersCount(num(c, COLUMN_FOLLOWERS_COUNT));
            u.setFollowingsCount(num(c, COLUMN_FOLLOWINGS_COUNT));
            u.setStatusesCount(num(c, COLUMN_STATUSES_COUNT));
            // The uploads count is stored in the videos column.
            u.setUploadsCount((int) num(c, COLUMN_VIDEOS_COUNT));
            u.setGamesCount(num(c, COLUMN_GAMES_COUNT));
            u.setRelationship((int) num(c, COLUMN_RELATIONSHIP));
            u.setXgToken(str(c, COLUMN_XG_TOKEN));
            return u;
        } finally {
            c.close();
        }
    }

    @Override
    public long insertUser(User user) {
        // Returns the new row id, or -1 when SQLite rejects the insert.
        return db.insert(TABLE_NAME, null, values(user));
    }

    @Override
    public int updateUser(User user) {
        // Returns how many rows changed; 0 means this user isn't stored, which isUserExist can
        // check beforehand.
        return db.update(TABLE_NAME, values(user), COLUMN_ID_ + "=?", args(user.getId()));
    }

    @Override
    public int deleteUser(User user) {
        return db.delete(TABLE_NAME, COLUMN_ID_ + "=?", args(user.getId()));
    }

    @Override
    public int clearUser() {
        // Deletes every cached user, not just the current one.
        return db.delete(TABLE_NAME, null, null);
    }
}
