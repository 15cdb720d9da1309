/*
 * Runs ORMLite queries that find VirtualUnavailability rows for one property by date, where a null
 * start or end date marks an open-ended range. Each method builds its own QueryBuilder, nests the
 * where clauses, sets an ordering and runs the query, so the methods share no state and can be
 * called in any order.
 */
package com.talranex.mobile.hosts.android.database;

import com.talranex.mobile.hosts.android.representations.VirtualUnavailability;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class VirtualUnavailabilitiesDaoUtil {
    /**
     * Returns every row whose range overlaps [dateFrom, dateTo), ordered by start date ascending.
     * For example, a row from 10 to 20 matches a query from 15 to 30, because 20 >= 15 and 10 <
     * 30. Rows with both dates null match none of the three branches.
     */
    public static List<VirtualUnavailability> getFutureVirtualUnavailabilitiesForProperty(Dao<VirtualUnavailability, Long> dao, long propertyId, long dateFrom, Date dateTo)
            throws SQLException {
        final Date startDate = new Date(dateFrom);
        final QueryBuilder<VirtualUnavailability, Long> vuQb = dao.queryBuilder();
        final Where<VirtualUnavailability, Long> where = vuQb.where();

        where.and(where.eq("propertyId", propertyId),
                where.or(where.and(where.ge("endDate", startDate), // end_date >= :startDate
                        where.lt("startDate", dateTo)), // AND start_date < :dateTo
                        where.and(where.isNull("endDate"), where.lt("startDate", dateTo)), // start_date < :dateTo AND end_date = null
                        where.and(where.isNull("startDate"), where.ge("endDate", startDate)))); // end_date >= :startDate AND start_date = null
        vuQb.orderBy("startDate", true);

        return vuQb.query();
    }

    /**
     * Finds a row covering date, with the start inclusive and the end exclusive. If several rows
     * qualify, the earliest start wins; the result is null when none match.
     */
    public static VirtualUnavailability getVirtualUnavailabilityForDate(Dao<VirtualUnavailability, Long> dao, long propertyId, Date date) throws SQLException {
        final QueryBuilder<VirtualUnavailability, Long> vuQb = dao.queryBuilder();
        final Where<VirtualUnavailability, Long> where = vuQb.where();

        where.and(where.eq("propertyId", propertyId),
                where.or(where.and(where.gt("endDate", date), where.le("startDate", date)),
                        where.and(where.isNull("endDate"), where.le("startDate", date)),
                        where.and(where.isNull("startDate"), where.gt("endDate", date))));
        vuQb.orderBy("startDate", true);

        return vuQb.queryForFirst();
    }

    /**
     * Gets the row that ended most recently at or before date. Rows with a null end date fail the
     * SQL comparison and are skipped.
     */
    public static VirtualUnavailability getVirtualUnavailabilityBeforeDate(Dao<VirtualUnavailability, Long> dao, long propertyId, Date date) throws SQLException {
        final QueryBuilder<VirtualUnavailability, Long> vuQb = dao.queryBuilder();
        final Where<VirtualUnavailability, Long> where = vuQb.where();

        where.and(where.eq("propertyId", propertyId), where.le("endDate", date));
        vuQb.orderBy("endDate", false);

        return vuQb.queryForFirst();
    }

    /**
     * Gets the earliest row that starts strictly after date, or null if none does.
     */
    public static VirtualUnavailability getVirtualUnavailabilityAfterDate(Dao<VirtualUnavailability, Long> dao, long propertyId, Date date) throws SQLException {
        final QueryBuilder<VirtualUnavailability, Long> vuQb = dao.queryBuilder();
        final Where<VirtualUnavailability, Long> where = vuQb.where();

        where.and(where.eq("propertyId", propertyId), where.gt("startDate", date));
        vuQb.orderBy("startDate", true);

        return vuQb.queryForFirst();
    }
}
