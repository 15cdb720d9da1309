package com.talranex.mobile.hosts.android.database;

import com.talranex.mobile.hosts.android.representations.NewUnavailability;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * Class used for database interaction.
 *
 */
public class NewUnavailabilitiesDaoUtil {

	/**
	 * 
	 * @param dao
	 * @param propertyId
	 * @param fromDate
	 * @param toDate
	 * @return modifiable List of NewUnavailabilities between specified dates
	 */
	public static List<NewUnavailability> getFutureNewUnavailabilitiesForProperty(
			Dao<NewUnavailability, Long> dao, long propertyId, long fromDate, Date toDate) throws SQLException {
		// fromDate arrives as epoch milliseconds and is wrapped in a Date to compare against the
		// date columns.
		Date fromDateAsDate = new Date(fromDate);
		QueryBuilder<NewUnavailability, Long> queryBuilder = dao.queryBuilder();
		// A row matches the property and any one of the four date conditions, including rows with
		// an open start or end.
		Where<NewUnavailability, Long> where = queryBuilder.where();
		where.and(where.eq("propertyId", propertyId), where.or(
				where.ge("endDate", fromDateAsDate), where.lt("startDate", toDate),
				where.and(where.isNull("endDate"), where.lt("startDate", toDate)),
				where.and(where.isNull("startDate"), where.ge("endDate", fromDateAsDate))));
		queryBuilder.orderBy("startDate", true);
		return queryBuilder.query();
	}

	/**
	 * 
	 * @param dao
	 * @return modifiable List of NewUnavailabilities or null if SQLException
	 *         occurred
	 */
	public static List<NewUnavailability> getNewUnavailabilities(
			Dao<NewUnavailability, Long> dao) {
		// Null means the query failed; an empty table yields an empty list.
		List<NewUnavailability> newUnavailabilities = null;
		try {
			QueryBuilder<NewUnavailability, Long> queryBuilder = dao.queryBuilder();
			newUnavailabilities = queryBuilder.query();
		} catch (SQLException e) {
		}
		return newUnavailabilities;
	}

}
