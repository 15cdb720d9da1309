package com.talranex.mobile.hosts.android.database;

import com.talranex.mobile.hosts.android.representations.NewRateTemplate;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

/**
 * Class used for database interaction.
 *
 */
public class NewRateTemplatesDaoUtil {

	/**
	 * 
	 * @param dao
	 * @param propertyId
	 * @return modifiable List of NewRateTemplates for property
	 */
	public static List<NewRateTemplate> getNewRateTemplateForProperty(Dao<NewRateTemplate, Long> dao, long propertyId)
			throws SQLException {
		QueryBuilder<NewRateTemplate, Long> queryBuilder = dao.queryBuilder();
		// Filters by propertyId only, with no ordering; SQLException reaches the caller.
		queryBuilder.where().eq("propertyId", propertyId);
		return queryBuilder.query();
	}

	/**
	 * 
	 * @param dao
	 * @return modifiable List of NewRateTemplates or null if SQLException
	 *         occurred
	 */
	public static List<NewRateTemplate> getNewRateTemplates(Dao<NewRateTemplate, Long> dao) {
		// Null means the query failed; an empty table yields an empty list.
		List<NewRateTemplate> newRateTemplates = null;
		try {
			QueryBuilder<NewRateTemplate, Long> queryBuilder = dao.queryBuilder();
			newRateTemplates = queryBuilder.query();
		} catch (SQLException e) {
		}
		return newRateTemplates;
	}

}
