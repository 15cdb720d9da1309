package com.talranex.mobile.hosts.android.database;

import com.talranex.mobile.hosts.android.representations.AppUser;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class AppUserDaoUtil {
	
	public static AppUser getAppUser(Dao<AppUser, Long> dbUserDao) throws SQLException {
		AppUser result = null;
		
		List<AppUser> users = dbUserDao.queryForAll();
		if (users != null && users.size() > 0) {
			result = users.get(0);
		}
		return result;
	}
	
	public static boolean storeAppUser(Dao<AppUser, Long> dbUserDao, AppUser user) {
		boolean result = false;
		try {
			dbUserDao.createOrUpdate(user);
			result = true;
		} catch (SQLException e) {
		}
		return result;
	}
	
	public static boolean deleteAppUser(Dao<AppUser, Long> dbUserDao) {
		boolean result = false;
		try {
			dbUserDao.deleteBuilder().delete();
			result = true;
		} catch (SQLException e) {
		}
		return result;
	}
}
