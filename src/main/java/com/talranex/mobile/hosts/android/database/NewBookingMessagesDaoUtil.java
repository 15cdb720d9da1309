package com.talranex.mobile.hosts.android.database;

import android.content.Context;
import android.content.Intent;

import com.talranex.mobile.hosts.android.representations.NewBookingMessage;
import com.talranex.mobile.hosts.android.services.SyncDataService;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewBookingMessagesDaoUtil {

	private static final String TAG = NewBookingMessagesDaoUtil.class.getSimpleName();

	public static boolean createNewBookingMessageAndSync(final Dao<NewBookingMessage, Long> newBookingMessagesDao, final NewBookingMessage message,
			final Context context) {
		boolean success = false;
		try {
			int count = newBookingMessagesDao.create(message);
			success = (count > 0);

			if (success) {
				// Force sync
				final Intent serviceIntent = new Intent(context, SyncDataService.class);
				serviceIntent.putExtra("com.talranex.mobile.hosts.android.EXTRA_MULTIPLE_TRIALS", false);
				context.startService(serviceIntent);
			}
		} catch (SQLException e) {
		}
		return success;
	}

	public static List<NewBookingMessage> getNewBookingMessages(final Dao<NewBookingMessage, Long> newBookingMessagesDao) {
		List<NewBookingMessage> result = null;
		try {
			result = newBookingMessagesDao.queryBuilder().query();
		} catch (SQLException e) {
		}
		return result;
	}

	public static Map<Long, NewBookingMessage> getNewBookingMessage(final Dao<NewBookingMessage, Long> newBookingMessagesDao,
			final Long... inReplyToIds) throws SQLException {

		final QueryBuilder<NewBookingMessage, Long> queryBuilder = newBookingMessagesDao.queryBuilder();
		final int numberIds = inReplyToIds.length;

		if (numberIds > 1) {
			Where<NewBookingMessage, Long> where = queryBuilder.where();
			for (int i = 0; i < numberIds; i++) {
				where.eq("inReplyTo", inReplyToIds[i]);
			}
			where.or(numberIds);
		} else if (numberIds == 1) {
			queryBuilder.where().eq("inReplyTo", inReplyToIds[0]);
		}

		final List<NewBookingMessage> newBookingMessagesList = queryBuilder.query();
		final Map<Long, NewBookingMessage> result = new HashMap<Long, NewBookingMessage>(newBookingMessagesList.size());

		// Map by in_reply_to
		for (NewBookingMessage message : newBookingMessagesList) {
			result.put(message.getInReplyTo(), message);
		}

		return result;
	}

	public static void deleteNewBookingMessages(final Dao<NewBookingMessage, Long> newBookingMessagesDao,
			final List<NewBookingMessage> newBookingMessagesList) throws SQLException {
		newBookingMessagesDao.delete(newBookingMessagesList);
	}
}
