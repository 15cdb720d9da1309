package com.talranex.mobile.hosts.android.database;

import android.content.Context;
import android.content.Intent;

import com.talranex.mobile.hosts.android.representations.NewMessage;
import com.talranex.mobile.hosts.android.services.SyncDataService;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

/**
 * Class used for database interaction.
 *
 */
public class NewMessagesDaoUtil {
	/**
	 * Declared but not read anywhere in this class.
	 */
	private static final String TAG = NewMessagesDaoUtil.class.getSimpleName();

	/**
	 * 
	 * @param dao
	 *            the dao
	 * @param newMessage
	 *            the new new message to be created
	 * @param context
	 *            The context. It will be needed for the service in case of
	 *            success.
	 * @return true if creation was successful
	 */
	public static boolean createNewMessageAndSync(Dao<NewMessage, Long> dao, NewMessage newMessage, Context context) {
		// Stays false when the insert reports no rows or throws SQLException; the exception is
		// swallowed, so callers only ever see false.
		boolean result = false;
		try {
			int createdUpdated = dao.create(newMessage);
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
	 * @return modifiable List of NewMessages or null if SQLException occurred
	 */
	public static List<NewMessage> getNewMessages(Dao<NewMessage, Long> dao) {
		// Null, not an empty list, signals a failed query; an empty table yields an empty list.
		List<NewMessage> newMessages = null;
		try {
			QueryBuilder<NewMessage, Long> queryBuilder = dao.queryBuilder();
			// Descending on zSyncCreationDate, so the newest message comes first.
			queryBuilder.orderBy("zSyncCreationDate", false);
			newMessages = queryBuilder.query();
		} catch (SQLException e) {
		}
		return newMessages;
	}

	/**
	 * 
	 * @param dao
	 * @param senderConversationId
	 * @return modifiable List of NewMessages for the given conversation
	 * @throws SQLException
	 */
	public static List<NewMessage> getNewMessages(Dao<NewMessage, Long> dao, long senderConversationId)
			throws SQLException {
		QueryBuilder<NewMessage, Long> queryBuilder = dao.queryBuilder();
		// Same newest-first order as getNewMessages(dao), but SQLException reaches the caller.
		queryBuilder.where().eq("senderConversationId", senderConversationId);
		queryBuilder.orderBy("zSyncCreationDate", false);
		return queryBuilder.query();
	}

	/**
	 * Deletes the given list of new messages from database.
	 * 
	 * @param dao
	 * @param newMessages
	 * @throws SQLException
	 */
	public static void deleteNewMessages(Dao<NewMessage, Long> dao, List<NewMessage> newMessages) throws SQLException {
		dao.delete(newMessages);
	}

}
