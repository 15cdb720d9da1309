package com.talranex.mobile.hosts.android.database;

import com.talranex.mobile.hosts.android.representations.TenantInfoSheet;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TenantInfoSheetsDaoUtil {

    private static final String TAG = TenantInfoSheetsDaoUtil.class.getSimpleName();

    /**
     * Retrieve the TenantInfoSheets for Bookings.
     *
     * @param tisDao
     *            - DAO.
     * @param bookingIds
     *            - Booking IDs to retrieve TenantInfoSheets for.
     * @return Map from Booking Id to Tenant Info Sheet for that Booking.
     * @throws SQLException
     *             If the database ran into trouble.
     */
    public static Map<Long, TenantInfoSheet> getTenantInfoSheetsForBookings(final Dao<TenantInfoSheet, Long> tisDao, final List<Long> bookingIds)
            throws SQLException {
        /* Get the tenant info sheets for these bookings. */
        final QueryBuilder<TenantInfoSheet, Long> queryBuilder = tisDao.queryBuilder();
        final Where<TenantInfoSheet, Long> where = queryBuilder.where();
        where.in("ownerId", bookingIds);
        final List<TenantInfoSheet> sheets = queryBuilder.query();
        /* Load content into the hash map and return it to caller. */
        final Map<Long, TenantInfoSheet> result = new HashMap<Long, TenantInfoSheet>(sheets.size());
        for (final TenantInfoSheet sheet : sheets) {
            result.put(sheet.getOwnerId(), sheet);
        }
        return result;
    }

    public static TenantInfoSheet getTenantInfoSheetForBooking(final Dao<TenantInfoSheet, Long> tisDao, final long bookingId) throws SQLException {
        final QueryBuilder<TenantInfoSheet, Long> queryBuilder = tisDao.queryBuilder();
        final Where<TenantInfoSheet, Long> where = queryBuilder.where();
        where.eq("ownerId", bookingId);
        return queryBuilder.queryForFirst();
    }

}
