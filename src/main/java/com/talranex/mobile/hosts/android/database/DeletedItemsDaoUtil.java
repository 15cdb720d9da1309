package com.talranex.mobile.hosts.android.database;

import com.talranex.mobile.hosts.android.representations.DeletedItem;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class DeletedItemsDaoUtil {

	private static final String TAG = DeletedItemsDaoUtil.class.getSimpleName();

	public static void addDeletedItem(final Dao<DeletedItem, Long> dbDeletedItemsDao, final long id) throws SQLException {
		dbDeletedItemsDao.createOrUpdate(new DeletedItem(id));
	}

	public static void addDeletedItem(final Dao<DeletedItem, Long> dbDeletedItemsDao, final DeletedItem item) throws SQLException {
		dbDeletedItemsDao.createOrUpdate(item);
	}

	public static long[] getAckedDeletedItems(final Dao<DeletedItem, Long> dbDeletedItemsDao) {

		final QueryBuilder<DeletedItem, Long> completeQueryBuilder = dbDeletedItemsDao.queryBuilder();
		long[] deleted = null;

		try {

			completeQueryBuilder.where().isNull("name");

			final List<DeletedItem> deletedItems = completeQueryBuilder.query();
			deleted = new long[deletedItems.size()];

			int index = 0;
			for (DeletedItem item : deletedItems) {
				deleted[index++] = item.getId();
			}

		} catch (SQLException e) {
			deleted = null;
		}

		return deleted;
	}

	public static long[] getDeletedUnavailabilities(final Dao<DeletedItem, Long> dbDeletedItemsDao) {
		final QueryBuilder<DeletedItem, Long> completeQueryBuilder = dbDeletedItemsDao.queryBuilder();
		long[] deleted = null;

		try {

			completeQueryBuilder.where().eq("name", "unvailability");

			final List<DeletedItem> deletedItems = completeQueryBuilder.query();
			deleted = new long[deletedItems.size()];

			int index = 0;
			for (DeletedItem item : deletedItems) {
				deleted[index++] = item.getId();
			}

		} catch (SQLException e) {
			deleted = null;
		}

		return deleted;
	}
}
