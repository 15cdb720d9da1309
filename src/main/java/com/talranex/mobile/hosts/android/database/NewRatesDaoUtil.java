package com.talranex.mobile.hosts.android.database;

import com.talranex.mobile.hosts.android.representations.NewRate;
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
public class NewRatesDaoUtil {

	/**
	 * 
	 * @param dao
	 * @param propertyId
	 * @param fromDate
	 * @param toDate
	 * @return modifiable List of NewRates between specified dates
	 */
	public static List<NewRate> getFutureNewRatesForProperty(Dao<NewRate, Long> dao, long propertyId, long fromDate,
			Date toDate) throws SQLException {
		// fromDate arrives as epoch milliseconds and is wrapped in a Date so it compares against
		// the date columns the same way toDate does.
		Date fromDateAsDate = new Date(fromDate);
		QueryBuilder<NewRate, Long> queryBuilder = dao.queryBuilder();
		// A row matches the property and any one of: end on or after fromDate with start before
		// toDate, open end with start before toDate, or open start with end on or after fromDate.
		Where<NewRate, Long> where = queryBuilder.where();
		where.and(where.eq("propertyId", propertyId), where.or(
				where.and(where.ge("endDate", fromDateAsDate), where.lt("startDate", toDate)), where
						.and(where.isNull("endDate"), where.lt("startDate", toDate)), where.and(
						where.isNull("startDate"), where.ge("endDate", fromDateAsDate))));
		queryBuilder.orderBy("startDate", true);
		return queryBuilder.query();
	}

	/**
	 * Gets the NewRates of the rate template whose start date or end date is
	 * on or after the given date.
	 * 
	 * @param dao
	 * @param rateTemplateId
	 * @param fromDate
	 * @return
	 * @throws SQLException
	 */
	public static List<NewRate> getFutureNewRatesForRateTemplate(Dao<NewRate, Long> dao, long rateTemplateId,
			Date fromDate) throws SQLException {
		QueryBuilder<NewRate, Long> queryBuilder = dao.queryBuilder();
		// A row with a null date can match only through its other date, since SQL comparisons with
		// null never hold.
		Where<NewRate, Long> where = queryBuilder.where();
		where.and(where.eq("rateTemplateId", rateTemplateId),
				where.or(where.ge("endDate", fromDate), where.ge("startDate", fromDate)));
		return queryBuilder.query();
	}

	/**
	 * 
	 * @param dao
	 * @return modifiable List of NewRates or null if SQLException occurred
	 */
	public static List<NewRate> getNewRates(Dao<NewRate, Long> dao) {
		// Null means the query failed; an empty table yields an empty list.
		List<NewRate> newRates = null;
		try {
			QueryBuilder<NewRate, Long> queryBuilder = dao.queryBuilder();
			newRates = queryBuilder.query();
		} catch (SQLException e) {
		}
		return newRates;
	}

}
