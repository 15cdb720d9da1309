package com.talranex.mobile.hosts.android.database;

import com.talranex.mobile.hosts.android.representations.Property;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

/**
 * Class used for database interaction. Keeps a reference for the propertyCount
 * and the published properties for future usages.
 *
 */
public class PropertiesDaoUtil {

	/**
	 * Null means not counted yet; a count below one is also treated as not cached, so an empty
	 * result is requeried on every call.
	 */
	private static Long publishedPropertiesCount = null;

	private static List<Property> publishedProperties;

	/**
	 * Counts the published properties in database if no positive count is
	 * cached yet.
	 * 
	 * @param dao
	 * @return
	 * @throws SQLException
	 */
	public static synchronized long getPublishedPropertiesCount(Dao<Property, Long> dao) throws SQLException {
		if (publishedPropertiesCount == null || publishedPropertiesCount < 1) {
			QueryBuilder<Property, Long> queryBuilder = dao.queryBuilder();
			queryBuilder.setCountOf(true);
			queryBuilder.where().eq("published", true);
			publishedPropertiesCount = dao.countOf(queryBuilder.prepare());
		}

		return publishedPropertiesCount.longValue();
	}

	/**
	 * Cleans the publishedPropertiesCount.
	 */
	public static synchronized void cleanPublishedPropertiesCount() {
		publishedPropertiesCount = null;
	}

	/**
	 * 
	 * @return possible null if not loaded
	 */
	public static Long getPublishedPropertiesCountNoDb() {
		return publishedPropertiesCount;
	}

	public static synchronized List<Property> getPublishedProperties(Dao<Property, Long> dao) throws SQLException {
		// Loaded once and kept until cleanPublishedProperties; every caller receives the same list
		// instance.
		if (publishedProperties == null) {
			QueryBuilder<Property, Long> queryBuilder = dao.queryBuilder();
			queryBuilder.where().eq("published", true);
			// Ascending, so properties with the fewest bedrooms come first.
			queryBuilder.orderBy("numberOfProperBedrooms", true);
			publishedProperties = queryBuilder.query();
		}
		return publishedProperties;
	}

	/**
	 * 
	 * @return possible null if not loaded
	 */
	public static synchronized List<Property> getPublishedPropertiesNoDb() {
		return publishedProperties;
	}

	/**
	 * Cleans the publishedProperties.
	 */
	public static synchronized void cleanPublishedProperties() {
		publishedProperties = null;
	}

}
