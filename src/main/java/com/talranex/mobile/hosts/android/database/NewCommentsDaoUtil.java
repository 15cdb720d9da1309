package com.talranex.mobile.hosts.android.database;

import android.content.Context;
import android.content.Intent;

import com.talranex.mobile.hosts.android.representations.NewComment;
import com.talranex.mobile.hosts.android.services.SyncDataService;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

/**
 * Class used for database interaction.
 *
 */
public class NewCommentsDaoUtil {
	/**
	 * Declared but not read anywhere in this class.
	 */
	private static final String TAG = NewCommentsDaoUtil.class.getSimpleName();

	/**
	 * 
	 * @param dao
	 *            the dao
	 * @param newComment
	 *            the newComment to be created
	 * @param context
	 *            The context. It will be needed for the service in case of
	 *            success.
	 * @return true if creation was successful
	 */
	public static boolean createNewCommentAndSync(Dao<NewComment, Long> dao, NewComment newComment, Context context) {
		// Stays false when the insert reports no rows or throws SQLException; the exception is
		// swallowed, so callers only ever see false.
		boolean result = false;
		try {
			int createdUpdated = dao.create(newComment);
			// The sync service is started only after a positive row count, so nothing is synced
			// for an insert that did not happen.
			if (createdUpdated > 0) {
				Intent intent = new Intent(context, SyncDataService.class);
				intent.putExtra("com.talranex.mobile.hosts.android.EXTRA_MULTIPLE_TRIALS", false);
				context.startService(intent);
				result = true;
			}
		} catch (SQLException e) {

		}
		return result;
	}

	/**
	 * 
	 * @param dao
	 * @return modifiable List of NewComments or null if SQLException occurred
	 */
	public static List<NewComment> getNewComments(Dao<NewComment, Long> dao) {
		// Null, not an empty list, signals a failed query; an empty table yields an empty list.
		List<NewComment> newComments = null;
		try {
			QueryBuilder<NewComment, Long> queryBuilder = dao.queryBuilder();
			newComments = queryBuilder.query();
		} catch (SQLException e) {
		}
		return newComments;
	}

	/**
	 * 
	 * @param dao
	 * @param reviewId
	 * @return modifiable List of NewComments for the given review
	 * @throws SQLException
	 */
	public static List<NewComment> getNewComments(Dao<NewComment, Long> dao, long reviewId) throws SQLException {
		QueryBuilder<NewComment, Long> queryBuilder = dao.queryBuilder();
		// Unlike getNewComments(dao), this lookup lets SQLException reach the caller.
		queryBuilder.where().eq("reviewId", reviewId);
		return queryBuilder.query();
	}

	/**
	 * Deletes the given list of new comments from database.
	 * 
	 * @param dao
	 * @param newComments
	 * @throws SQLException
	 */
	public static void deleteNewComments(Dao<NewComment, Long> dao, List<NewComment> newComments) throws SQLException {
		dao.delete(newComments);
	}

}
