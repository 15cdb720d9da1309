package com.talranex.mobile.hosts.android.database;

import com.talranex.mobile.hosts.android.representations.BookingMessage;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class BookingMessagesDaoUtil {

	public static List<BookingMessage> getBookingOfferMessages(final Dao<BookingMessage, Long> dbBookingOfferMessagesDao,
			final long serverId) throws SQLException {

		final QueryBuilder<BookingMessage, Long> queryBuilder = dbBookingOfferMessagesDao.queryBuilder();
		queryBuilder.where().eq("serverId", serverId).and().isNotNull("personalisedMessage");
		return queryBuilder.query();
	}
}
