package com.talranex.mobile.hosts.android.database;

import com.talranex.mobile.hosts.android.representations.FrozenAdditionalFee;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class FrozenAdditionalFeesDaoUtil {

	public static List<FrozenAdditionalFee> getFrozenAdditionalFees(final Dao<FrozenAdditionalFee, Long> frozenAdditionalFeesDao, final long bookingId)
			throws SQLException {
		final QueryBuilder<FrozenAdditionalFee, Long> queryBuilder = frozenAdditionalFeesDao.queryBuilder();
		queryBuilder.where().eq("bookingId", bookingId);
		queryBuilder.orderBy("amount", true);
		return queryBuilder.query();
	}

}
