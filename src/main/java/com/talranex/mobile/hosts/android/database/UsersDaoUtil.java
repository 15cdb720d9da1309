/*
 * Looks up a stored User by its server id through ORMLite.
 */
package com.talranex.mobile.hosts.android.database;

import com.talranex.mobile.hosts.android.representations.User;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

public class UsersDaoUtil {
    public static User getUser(Dao<User, Long> userDao, long id) throws SQLException {
        QueryBuilder<User, Long> queryBuilder = userDao.queryBuilder();
        // queryForFirst returns null when no user has this serverId.
        queryBuilder.where().eq("serverId", id);
        return queryBuilder.queryForFirst();
    }
}
