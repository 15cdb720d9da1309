package com.talranex.mobile.hosts.android.database;

import com.talranex.mobile.hosts.android.representations.RateTemplate;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

/**
 * Class used for database interaction.
 *
 */
public class RateTemplatesDaoUtil {

	/**
	 * 
	 * @param dao
	 * @param propertyId
	 * @return modifiable List of RateTemplates for property
	 */
	public static List<RateTemplate> getRateTemplatesForProperty(Dao<RateTemplate, Long> dao, long propertyId)
			throws SQLException {
		QueryBuilder<RateTemplate, Long> queryBuilder = dao.queryBuilder();
		// Returns every template for the property with no ordering applied; SQLException reaches
		// the caller.
		queryBuilder.where().eq("propertyId", propertyId);
		return queryBuilder.query();
	}

}
