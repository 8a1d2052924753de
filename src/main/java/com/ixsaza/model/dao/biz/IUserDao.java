/*
 * Declares storage of User objects: an existence check, lookup by id, insert, update, delete and
 * clearing all.
 */
package com.ixsaza.model.dao.biz;

import com.ixsaza.model.User;

public interface IUserDao {

    boolean isUserExist(User user);

    User getUserByUserId(int userId);

    long insertUser(User user);

    int updateUser(User user);

    int deleteUser(User user);

    int clearUser();
}
