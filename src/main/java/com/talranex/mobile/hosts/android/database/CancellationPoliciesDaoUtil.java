package com.talranex.mobile.hosts.android.database;

import com.talranex.mobile.hosts.android.representations.CancellationPolicy;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

public class CancellationPoliciesDaoUtil {

	public static CancellationPolicy getCancellationPolicy(final Dao<CancellationPolicy, Long> dbCancellationPoliciesDao, 
			final String name) 
			throws SQLException {
		final QueryBuilder<CancellationPolicy, Long> queryBuilder = dbCancellationPoliciesDao.queryBuilder();
		queryBuilder.where().eq("name", name);
		return queryBuilder.queryForFirst();
	}
}
