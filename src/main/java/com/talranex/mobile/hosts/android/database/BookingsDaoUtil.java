package com.talranex.mobile.hosts.android.database;

import com.talranex.mobile.hosts.android.representations.Booking;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BookingsDaoUtil {

	private static final String acceptedBookingsOrderByClause = "CASE WHEN `" + "checkInDate" + "` < %1$d THEN `" + "checkOutDate" + "` ELSE `"
			+ "checkInDate" + "` END ASC";

	public static List<Booking> getAcceptedBookings(final Dao<Booking, Long> dbBookingDao, final Calendar today) throws SQLException {
		final QueryBuilder<Booking, Long> queryBuilder = dbBookingDao.queryBuilder();
		queryBuilder.where().ge("checkOutDate", today.getTime()).and().eq("status", "accepted");

		queryBuilder.orderByRaw(String.format(acceptedBookingsOrderByClause, today.getTimeInMillis()));

		return queryBuilder.query();
	}

	public static List<Booking> getAcceptedBookingsForProperty(final Dao<Booking, Long> dbBookingDao, final long id, final Date dateFrom,
			final Date dateTo) throws SQLException {
		QueryBuilder<Booking, Long> queryBuilder = dbBookingDao.queryBuilder();
		Where<Booking, Long> where = queryBuilder.where();

		// "ge" includes dateFrom
		where.and(where.eq("propertyId", id), where.eq("status", "accepted"),
				where.ge("checkInDate", dateFrom), where.lt("checkOutDate", dateTo));

		queryBuilder.orderBy("checkInDate", true);

		return queryBuilder.query();
	}

	public static boolean isPropertyBooked(final Dao<Booking, Long> dbBookingDao, final long id, final Date dateFrom, final Date dateTo)
			throws SQLException {

		QueryBuilder<Booking, Long> queryBuilder = dbBookingDao.queryBuilder();
		queryBuilder.setCountOf(true);
		Where<Booking, Long> where = queryBuilder.where();

		// Any accepted booking overlapping the range, "ge" includes dateFrom
		where.and(where.eq("propertyId", id), where.eq("status", "accepted"),
				where.or(where.and(where.ge("checkInDate", dateFrom), where.lt("checkInDate", dateTo)),
						where.and(where.gt("checkOutDate", dateFrom), where.lt("checkOutDate", dateTo)),
						where.and(where.lt("checkInDate", dateFrom), where.ge("checkOutDate", dateTo))));

		long numberBookings = dbBookingDao.countOf(queryBuilder.prepare());

		return numberBookings > 0L;
	}

	public static Booking getAcceptedBookingInDate(final Dao<Booking, Long> dbBookingsDao, final long id, final Date date) throws SQLException {

		final QueryBuilder<Booking, Long> queryBuilder = dbBookingsDao.queryBuilder();
		final Where<Booking, Long> where = queryBuilder.where();
		where.and(where.eq("propertyId", id), where.eq("status", "accepted"),
				where.and(where.le("checkInDate", date), where.gt("checkOutDate", date)));

		return queryBuilder.queryForFirst();

	}

	public static Booking getBookingBeforeDate(Dao<Booking, Long> dbBookingDao, long id, Date date) throws SQLException {

		QueryBuilder<Booking, Long> queryBuilder = dbBookingDao.queryBuilder();
		Where<Booking, Long> where = queryBuilder.where();

		where.and(where.eq("propertyId", id), where.eq("status", "accepted"),
				where.le("checkOutDate", date));

		queryBuilder.orderBy("checkOutDate", false);

		return queryBuilder.queryForFirst();
	}

	public static Booking getBookingAfterDate(Dao<Booking, Long> dbBookingDao, long id, Date date) throws SQLException {

		QueryBuilder<Booking, Long> queryBuilder = dbBookingDao.queryBuilder();
		Where<Booking, Long> where = queryBuilder.where();

		where.and(where.eq("propertyId", id), where.eq("status", "accepted"),
				where.gt("checkInDate", date));

		queryBuilder.orderBy("checkInDate", true);

		return queryBuilder.queryForFirst();
	}

}
