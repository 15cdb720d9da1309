/*
 * Holds ORMLite queries over a property's unavailability rows and two background routines that
 * apply a set of toggled days to the local tables. Each toggled time becomes a day number in one
 * shared set. Synced Unavailability rows and then local NewUnavailability rows are walked day by
 * day. A row holding a toggled day is deleted and rebuilt as NewUnavailability pieces around those
 * days by getBefore, getAfter and the recursive splitNewUnavailability. Each matched day is
 * consumed, so later passes see only unmatched days, and the days left over become new rows.
 * Everything runs in one transaction, and SyncDataService starts only if it succeeds.
 */
package com.talranex.mobile.hosts.android.database;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Time;

import com.talranex.mobile.hosts.android.representations.DeletedItem;
import com.talranex.mobile.hosts.android.representations.NewRate;
import com.talranex.mobile.hosts.android.representations.NewUnavailability;
import com.talranex.mobile.hosts.android.representations.RateTemplate;
import com.talranex.mobile.hosts.android.representations.Unavailability;
import com.talranex.mobile.hosts.android.representations.VirtualUnavailability;
import com.talranex.mobile.hosts.android.services.SyncDataService;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Has only static members; the two routines open and release the ORMLite helper themselves, so
 * callers pass just a Context.
 */
public class UnavailabilitiesDaoUtil {

    /**
     * Searches the unavailabilities of a property that are not bound to a booking, ordered by start date.
     *
     * @param dao
     *            The {@link Dao} used to query the unavailabilities.
     * @param propertyId
     *            The property the unavailabilities belong to.
     * @param afterDate
     *            The time in milliseconds the unavailabilities end on or after.
     * @param before
     *            The date the unavailabilities start before.
     * @return The list of {@link Unavailability} that match the provided parameters.
     * @throws SQLException
     */
    public static List<Unavailability> getFutureUnavailabilitiesForProperty(Dao<Unavailability, Long> dao, long propertyId, long afterDate, Date before)
            throws SQLException {
        Date after = new Date(afterDate);
        QueryBuilder<Unavailability, Long> queryBuilder = dao.queryBuilder();
        // A row matches when it has this property, bookingId 0, and overlaps the window in one of
        // three ways: its end is on or after after and its start is before before; or its end is
        // null and its start is before before; or its start is null and its end is on or after
        // after. A row with both dates null matches no branch, since SQL comparisons with NULL are
        // never true. Example: for the window days 10..20, a row on days 5..10 matches because its
        // end equals after, while a row starting on day 20 does not.
        Where<Unavailability, Long> where = queryBuilder.where();
        where.and(where.eq("propertyId", propertyId), where.eq("bookingId", 0),
                where.or(where.and(where.ge("endDate", after), where.lt("startDate", before)),
                        where.and(where.isNull("endDate"), where.lt("startDate", before)),
                        where.and(where.isNull("startDate"), where.ge("endDate", after))));
        queryBuilder.orderBy("startDate", true);
        return queryBuilder.query();
    }

    /**
     * Unlike getFutureUnavailabilitiesForProperty, rows with a null start or end never match here,
     * and both window bounds are inclusive.
     */
    public static List<Unavailability> getUnavailabilitiesWithinDatesForProperty(Dao<Unavailability, Long> dao, long propertyId, long afterDate, Date before)
            throws SQLException {
        Date after = new Date(afterDate);
        QueryBuilder<Unavailability, Long> queryBuilder = dao.queryBuilder();
        // A row matches when its end or its start lies in [after, before], which SQL BETWEEN
        // treats as inclusive, or when it covers the whole window. Example: for the window days
        // 10..20, a row on days 5..10 matches because its end equals after, and a row on days
        // 8..25 matches because it covers the window. Callers in this class read both dates of
        // each result without a null check.
        Where<Unavailability, Long> where = queryBuilder.where();
        where.and(where.eq("propertyId", propertyId), where.eq("bookingId", 0),
                where.or(where.between("endDate", after, before), where.between("startDate", after, before),
                        where.and(where.le("startDate", after), where.ge("endDate", before))));
        queryBuilder.orderBy("startDate", true);
        return queryBuilder.query();
    }

    /**
     * Search for the unavailability that collides with a date
     */
    public static Unavailability getUnavailabilityForDate(Dao<Unavailability, Long> dao, long propertyId, Date criteriaDate) throws SQLException {
        QueryBuilder<Unavailability, Long> queryBuilder = dao.queryBuilder();
        // The date is inside a row when start <= date < end, and a null start or end counts as
        // unbounded on that side. bookingId is not filtered, so rows bound to a booking can be
        // returned. Example: a row on days 3..7 matches day 3 but not day 7.
        Where<Unavailability, Long> where = queryBuilder.where();
        where.and(where.eq("propertyId", propertyId),
                where.or(where.and(where.gt("endDate", criteriaDate), where.le("startDate", criteriaDate)),
                        where.and(where.isNull("endDate"), where.le("startDate", criteriaDate)),
                        where.and(where.isNull("startDate"), where.gt("endDate", criteriaDate))));
        queryBuilder.orderBy("startDate", true);
        // When several rows match, the one with the earliest start is returned. When none match,
        // queryForFirst returns null.
        return queryBuilder.queryForFirst();
    }

    public static Unavailability getUnavailabilityBeforeDate(Dao<Unavailability, Long> dao, long propertyId, Date criteriaDate) throws SQLException {
        QueryBuilder<Unavailability, Long> queryBuilder = dao.queryBuilder();
        // Finds the row that ended most recently on or before the date: rows with end <= date,
        // sorted by end descending, first row taken. Rows with a null end never match. Example:
        // with rows ending on day 4 and day 6, a date on day 6 returns the row ending on day 6.
        Where<Unavailability, Long> where = queryBuilder.where();
        where.and(where.eq("propertyId", propertyId), where.le("endDate", criteriaDate));
        queryBuilder.orderBy("endDate", false);
        return queryBuilder.queryForFirst();
    }

    public static Unavailability getUnavailabilityAfterDate(Dao<Unavailability, Long> dao, long propertyId, Date criteriaDate) throws SQLException {
        QueryBuilder<Unavailability, Long> queryBuilder = dao.queryBuilder();
        // The start must be strictly after the date, so a row starting exactly at the date is not
        // returned. Of the rows that qualify, the earliest start wins. The result is null when
        // there are none.
        Where<Unavailability, Long> where = queryBuilder.where();
        where.and(where.eq("propertyId", propertyId), where.gt("startDate", criteriaDate));
        queryBuilder.orderBy("startDate", true);
        return queryBuilder.queryForFirst();
    }

    /**
     * Returns at once; the work runs on a new thread. Each time names a day to toggle. A day
     * inside a synced or local unavailability is cut out of it. A day inside a virtual
     * unavailability is dropped. A day covered by none becomes a new NewUnavailability.
     */
    public static void storeAndSyncChanges(Set<Long> aTimeUpdated, final long propertyId, Context context) {
        // The set is copied before the thread starts, so the caller can change or reuse its own
        // set without affecting the background work.
        final Set<Long> timeUpdated = new HashSet<Long>();
        timeUpdated.addAll(aTimeUpdated);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean doManualSync = false;
                // The helper is taken on the worker thread and released after the transaction, on
                // both the success path and the SQLException path.
                DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
                final Dao<Unavailability, Long> unavailabilitiesDao = databaseHelper.getUnavailabilitiesDao();
                final Dao<NewUnavailability, Long> newUnavailabilityDao = databaseHelper.getNewUnavailabilitiesDao();
                final Dao<VirtualUnavailability, Long> virtualUnavailabilityDao = databaseHelper.getVirtualUnavailabilitiesDao();
                final Dao<DeletedItem, Long> deletedItemsDao = databaseHelper.getDeletedItemsDao();
                // Zero marks a bound as unset, so the loop yields the earliest and latest toggled
                // times. With an empty input both stay 0 and julianDays is empty, so no row is cut
                // or created, yet the broadcast and the service start still happen.
                long firstDay = 0;
                long lastDay = 0;
                List<Long> times = new ArrayList<Long>(timeUpdated.size());
                // Day numbers come from Time.getJulianDay with a zero offset, and every later pass
                // matches against them. A day is removed when it is matched, so it is applied to
                // at most one row.
                final Set<Integer> julianDays = new HashSet<Integer>(timeUpdated.size());
                for (Long time : timeUpdated) {
                    if (firstDay == 0 || firstDay > time) {
                        firstDay = time;
                    }
                    if (lastDay == 0 || lastDay < time) {
                        lastDay = time;
                    }
                    times.add(time);
                    julianDays.add(Time.getJulianDay(time, 0));
                }
                Collections.sort(times);
                try {
                    final long first = firstDay;
                    final long last = lastDay;
                    // The passes inside run in one transaction, so a failure rolls back the
                    // deletes and inserts of all passes together. Their order matters because each
                    // pass consumes matched days from the shared julianDays set.
                    TransactionManager.callInTransaction(databaseHelper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            // Synced rows overlapping [first, last]. A row holding a toggled day
                            // is recorded as a DeletedItem under its server id, deleted, and
                            // replaced by NewUnavailability pieces that leave out the toggled
                            // days.
                            List<Unavailability> unavailabilities = getUnavailabilitiesWithinDatesForProperty(unavailabilitiesDao, propertyId, first,
                                    new Date(last));
                            // One calendar is shared by every pass and by splitNewUnavailability,
                            // which moves it forward. Each loop resets it with setTimeInMillis
                            // before walking a row.
                            Calendar calendar = AppUtils.getUtcCalendar();
                            for (Unavailability unavailability : unavailabilities) {
                                long unavailabilityFirst = unavailability.getStartDate().getTime();
                                long unavailabilityLast = unavailability.getEndDate().getTime();
                                NewUnavailability before = null;
                                calendar.setTimeInMillis(unavailabilityFirst);
                                int julianDay = Time.getJulianDay(calendar.getTimeInMillis(), 0);
                                List<NewUnavailability> newUnAvailabilities = new ArrayList<NewUnavailability>();
                                // Ensures the row is logged and deleted only once, even when
                                // several separate runs of toggled days fall inside it.
                                boolean isDeleted = false;
                                // The walk steps one day at a time from the row's start time, so
                                // the checked instants keep the start's time of day. It stops at
                                // the first step at or past the end, so the end is exclusive.
                                while (calendar.getTimeInMillis() < unavailabilityLast) {
                                    julianDay = Time.getJulianDay(calendar.getTimeInMillis(), 0);
                                    if (julianDays.remove(julianDay)) {
                                        if (!isDeleted) {
                                            DeletedItemsDaoUtil.addDeletedItem(deletedItemsDao, new DeletedItem(unavailability.getServerId(),
                                                    "unvailability"));
                                            unavailabilitiesDao.delete(unavailability);
                                            isDeleted = true;
                                        }
                                        // The piece runs from the row's start up to this instant.
                                        // It is null when the first toggled day is the row's own
                                        // start day. Example: row days 1..10 with day 1 toggled
                                        // gives no before piece.
                                        before = getBefore(unavailability, calendar.getTime());
                                        if (before != null) {
                                            newUnAvailabilities.add(before);
                                        }
                                        // Skips a run of consecutive toggled days, consuming each
                                        // one, and stops on the first untoggled day, where the
                                        // next piece begins, or at the row's end, which leaves a
                                        // day past the end to the later steps. Example: for a row
                                        // spanning days 1..10 with days 4 and 5 toggled, this step
                                        // yields [1,4) and the remainder starts at day 6.
                                        while (calendar.getTimeInMillis() < unavailabilityLast) {
                                            calendar.add(Calendar.DAY_OF_YEAR, 1);
                                            julianDay = Time.getJulianDay(calendar.getTimeInMillis(), 0);
                                            if (calendar.getTimeInMillis() >= unavailabilityLast || !julianDays.remove(julianDay)) {
                                                break;
                                            }
                                        }
                                        // The calendar now sits on the first untoggled day after
                                        // the run, or at or past the row's end. In the second case
                                        // getAfter returns null unless the end is still later.
                                        NewUnavailability after = getAfter(unavailability, calendar.getTime());
                                        if (after != null) {
                                            // The remainder may contain further toggled days.
                                            // splitNewUnavailability cuts those out and advances the
                                            // shared calendar past the end.
                                            newUnAvailabilities.addAll(splitNewUnavailability(after, calendar, unavailabilityLast, julianDays));
                                        }
                                    }
                                    // After a split the calendar is already at or past the end, so
                                    // this step ends the walk. Otherwise it moves to the next day
                                    // to check.
                                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                                }
                                // Pieces are inserted only after the whole row has been walked,
                                // once every toggled run in it has been cut out.
                                for (NewUnavailability newUnAvailability : newUnAvailabilities) {
                                    newUnavailabilityDao.create(newUnAvailability);
                                }
                            }

                            // Local NewUnavailability rows in the range are cut the same way. They
                            // are deleted without a DeletedItem record, since they carry no server
                            // id here.
                            List<NewUnavailability> newUnavailabilities = NewUnavailabilitiesDaoUtil.getFutureNewUnavailabilitiesForProperty(
                                    newUnavailabilityDao, propertyId, first, new Date(last));
                            for (NewUnavailability newUnAvailability : newUnavailabilities) {
                                long newUnavailabilityFirst = newUnAvailability.getStartDate().getTime();
                                long newUnavailabilityLast = newUnAvailability.getEndDate().getTime();
                                NewUnavailability before = null;
                                calendar.setTimeInMillis(newUnavailabilityFirst);
                                int julianDay = Time.getJulianDay(calendar.getTimeInMillis(), 0);
                                List<NewUnavailability> newUnAvailabilitiesToInsert = new ArrayList<NewUnavailability>();
                                boolean isDeleted = false;
                                while (calendar.getTimeInMillis() < newUnavailabilityLast) {
                                    julianDay = Time.getJulianDay(calendar.getTimeInMillis(), 0);
                                    if (julianDays.remove(julianDay)) {
                                        if (!isDeleted) {
                                            // Deleted inside the transaction, so if a later insert
                                            // fails the row comes back on rollback.
                                            newUnavailabilityDao.delete(newUnAvailability);
                                            isDeleted = true;
                                        }
                                        before = getBefore(newUnAvailability, calendar.getTime());
                                        if (before != null) {
                                            newUnAvailabilitiesToInsert.add(before);
                                        }
                                        while (calendar.getTimeInMillis() < newUnavailabilityLast) {
                                            calendar.add(Calendar.DAY_OF_YEAR, 1);
                                            julianDay = Time.getJulianDay(calendar.getTimeInMillis(), 0);
                                            if (calendar.getTimeInMillis() >= newUnavailabilityLast || !julianDays.remove(julianDay)) {
                                                break;
                                            }
                                        }
                                        NewUnavailability after = getAfter(newUnAvailability, calendar.getTime());
                                        if (after != null) {
                                            newUnAvailabilitiesToInsert.addAll(splitNewUnavailability(after, calendar, newUnavailabilityLast, julianDays));
                                        }
                                    }
                                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                                }
                                for (NewUnavailability newUnAvailabilityToInsert : newUnAvailabilitiesToInsert) {
                                    newUnavailabilityDao.create(newUnAvailabilityToInsert);
                                }
                            }

                            // Days covered by a virtual unavailability are only removed from the
                            // set. Those rows are neither changed nor split, so toggles on those
                            // days have no effect.
                            List<VirtualUnavailability> virtualUnavailabilities = VirtualUnavailabilitiesDaoUtil.getFutureVirtualUnavailabilitiesForProperty(
                                    virtualUnavailabilityDao, propertyId, first, new Date(last));
                            for (VirtualUnavailability virtualUnavailability : virtualUnavailabilities) {

                                long virtualUnavailabilityFirst = virtualUnavailability.getStartDate().getTime();
                                long virtualUnavailabilityLast = virtualUnavailability.getEndDate().getTime();
                                calendar.setTimeInMillis(virtualUnavailabilityFirst);
                                int julianDay = Time.getJulianDay(calendar.getTimeInMillis(), 0);
                                // Covers the days start + n days while before the end, the same
                                // stepping the cutting passes use.
                                while (calendar.getTimeInMillis() < virtualUnavailabilityLast) {
                                    julianDays.remove(julianDay);
                                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                                    julianDay = Time.getJulianDay(calendar.getTimeInMillis(), 0);
                                }
                            }

                            // The days still in the set lay inside no row. They are grouped into
                            // runs of consecutive days, and each run is stored as one
                            // NewUnavailability from the time of its first day to one day after
                            // its last. Example: leftover days 3, 4 and 7 give [3,5) and [7,8).
                            calendar.setTimeInMillis(first);
                            long newAvailabilityFirst = 0L;
                            long newAvailabilityLast = 0L;
                            // The scan stops once every leftover day is consumed, or once the
                            // calendar reaches 172800000 ms past last. That fixed bound ends the
                            // loop even if some leftover day is never reached.
                            while (!julianDays.isEmpty() && calendar.getTimeInMillis() < last + 172800000L) {
                                int julianDay = Time.getJulianDay(calendar.getTimeInMillis(), 0);
                                if (julianDays.remove(julianDay)) {
                                    // Zero means no run is open, so this instant starts one.
                                    if (newAvailabilityFirst == 0) {
                                        newAvailabilityFirst = calendar.getTimeInMillis();
                                    }
                                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                                    newAvailabilityLast = calendar.getTimeInMillis();
                                } else {
                                    // Something to store
                                    if (newAvailabilityFirst != 0) {
                                        // An untoggled day closes the open run.
                                        // newAvailabilityLast already holds the start of the day
                                        // after its last toggled day.
                                        newUnavailabilityDao.create(new NewUnavailability(new Date(newAvailabilityFirst), new Date(newAvailabilityLast),
                                                propertyId));
                                        newAvailabilityFirst = 0;
                                    }
                                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                                }
                            }

                            // Stores a run still open when the scan ended, for example when the
                            // last leftover day emptied the set.
                            if (newAvailabilityFirst != 0) {
                                newUnavailabilityDao.create(new NewUnavailability(new Date(newAvailabilityFirst), new Date(newAvailabilityLast),
                                        propertyId));
                            }
                            return null;
                        }
                    });
                    // Set only when the transaction returned normally. On SQLException the
                    // broadcast and the service start are both skipped.
                    doManualSync = true;
                    // Send a broadcast to report the sync progress
                    Intent progressReportIntent = new Intent("com.talranex.mobile.hosts.android.SYNC_ACTION_PROGRESS_REPORT");
                    // Sent through LocalBroadcastManager, so only receivers inside this app
                    // process get the PROGRESS_FINISHED report.
                    progressReportIntent.putExtra("com.talranex.mobile.hosts.android.EXTRA_SYNC_PROGRESS", SyncDataService.PROGRESS_FINISHED);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(progressReportIntent);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // Released before the service is started, on both the success path and the
                // SQLException path.
                OpenHelperManager.releaseHelper();
                if (doManualSync) {
                    Intent intent = new Intent(context, SyncDataService.class);
                    intent.putExtra("com.talranex.mobile.hosts.android.EXTRA_MULTIPLE_TRIALS", false);
                    context.startService(intent);
                }
            }
        }).start();
    }

    /**
     * Works like storeAndSyncChanges, but first stores rate changes in the same transaction. The
     * changedRates days are grouped into runs and stored as NewRate rows built from rateTemplate.
     * Rate days live in their own set and never affect the unavailability cuts. There is no
     * virtual-unavailability pass here, so toggled days inside a virtual unavailability but
     * outside other rows reach the final grouping and become NewUnavailability rows.
     */
    public static void storeAndSyncChangesAndRates(Set<Long> changedUnavails, Set<Long> changedRates, final RateTemplate rateTemplate,
            final long propertyId, Context context) {
        // Both input sets are copied before the thread starts, so the caller may change its own
        // sets afterwards.
        final Set<Long> ratesTimeUpdated = new HashSet<Long>();
        ratesTimeUpdated.addAll(changedRates);

        final Set<Long> unavailsTimeUpdated = new HashSet<Long>();
        unavailsTimeUpdated.addAll(changedUnavails);
        new Thread(new Runnable() {
            @Override
            public void run() {
                DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
                final Dao<Unavailability, Long> unavailabilitiesDao = databaseHelper.getUnavailabilitiesDao();
                final Dao<NewUnavailability, Long> newUnavailabilityDao = databaseHelper.getNewUnavailabilitiesDao();
                databaseHelper.getVirtualUnavailabilitiesDao();
                final Dao<DeletedItem, Long> deletedItemsDao = databaseHelper.getDeletedItemsDao();
                long firstDay = 0;
                long lastDay = 0;
                List<Long> times = new ArrayList<Long>(unavailsTimeUpdated.size());
                final Set<Integer> julianDays = new HashSet<Integer>(unavailsTimeUpdated.size());
                // Same earliest/latest and day-number pass as in storeAndSyncChanges, for the
                // unavailability days.
                for (Long time : unavailsTimeUpdated) {
                    if (firstDay == 0 || firstDay > time) {
                        firstDay = time;
                    }
                    if (lastDay == 0 || lastDay < time) {
                        lastDay = time;
                    }
                    times.add(time);
                    julianDays.add(Time.getJulianDay(time, 0));
                }
                Collections.sort(times);

                final Dao<NewRate, Long> newRatesDao = databaseHelper.getNewRatesDao();
                long rateFirstDay = 0;
                long rateLastDay = 0;
                List<Long> rateTimes = new ArrayList<Long>(ratesTimeUpdated.size());
                final Set<Integer> rateJulianDays = new HashSet<Integer>(ratesTimeUpdated.size());
                // Rate days get a separate bound pair and day set, so the rate runs and the
                // unavailability passes consume different days.
                for (Long rateTime : ratesTimeUpdated) {
                    if (rateFirstDay == 0 || rateFirstDay > rateTime) {
                        rateFirstDay = rateTime;
                    }
                    if (rateLastDay == 0 || rateLastDay < rateTime) {
                        rateLastDay = rateTime;
                    }
                    rateTimes.add(rateTime);
                    rateJulianDays.add(Time.getJulianDay(rateTime, 0));
                }

                boolean doManualSync = false;
                try {
                    final long rateFirst = rateFirstDay;
                    final long rateLast = rateLastDay;
                    final long first = firstDay;
                    final long last = lastDay;
                    TransactionManager.callInTransaction(databaseHelper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            // Consecutive rate days form one NewRate, from the first day's time to
                            // one day after the last. Example: rate days 5, 6 and 9 give NewRate
                            // rows [5,7) and [9,10).
                            long newRateFirst = 0L;
                            long newRateLast = 0L;
                            // The calendar starts at the earliest rate time. It is reused by the
                            // unavailability passes, each of which resets it.
                            Calendar calendar = AppUtils.getUtcCalendar();
                            calendar.setTimeInMillis(rateFirst);
                            // Ends when every rate day is consumed, or at 172800000 ms past
                            // rateLast.
                            while (!rateJulianDays.isEmpty() && calendar.getTimeInMillis() < rateLast + 172800000L) {
                                int julianDay = Time.getJulianDay(calendar.getTimeInMillis(), 0);
                                if (rateJulianDays.remove(julianDay)) {
                                    if (newRateFirst == 0) {
                                        newRateFirst = calendar.getTimeInMillis();
                                    }
                                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                                    newRateLast = calendar.getTimeInMillis();
                                } else {
                                    // Something to store
                                    if (newRateFirst != 0) {
                                        newRatesDao.create(NewRate.createFromRateTemplate(rateTemplate, propertyId, newRateFirst, newRateLast));
                                        newRateFirst = 0;
                                    }
                                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                                }
                            }
                            // Stores a rate run still open when the scan ended.
                            if (newRateFirst != 0) {
                                newRatesDao.create(NewRate.createFromRateTemplate(rateTemplate, propertyId, newRateFirst, newRateLast));
                            }

                            // From here the synced-row, local-row and leftover-day passes match
                            // those in storeAndSyncChanges and consume julianDays in the same
                            // order.
                            List<Unavailability> unavailabilities = getUnavailabilitiesWithinDatesForProperty(unavailabilitiesDao, propertyId, first,
                                    new Date(last));
                            for (Unavailability unavailability : unavailabilities) {
                                long unavailabilityFirst = unavailability.getStartDate().getTime();
                                long unavailabilityLast = unavailability.getEndDate().getTime();
                                NewUnavailability before = null;
                                calendar.setTimeInMillis(unavailabilityFirst);
                                int julianDay = Time.getJulianDay(calendar.getTimeInMillis(), 0);
                                List<NewUnavailability> newUnAvailabilities = new ArrayList<NewUnavailability>();
                                boolean isDeleted = false;
                                while (calendar.getTimeInMillis() < unavailabilityLast) {
                                    julianDay = Time.getJulianDay(calendar.getTimeInMillis(), 0);
                                    // The first toggled day found in this row deletes it, and it
                                    // becomes the cut point for the before piece.
                                    if (julianDays.remove(julianDay)) {
                                        if (!isDeleted) {
                                            DeletedItemsDaoUtil.addDeletedItem(deletedItemsDao, new DeletedItem(unavailability.getServerId(),
                                                    "unvailability"));
                                            unavailabilitiesDao.delete(unavailability);
                                            isDeleted = true;
                                        }
                                        before = getBefore(unavailability, calendar.getTime());
                                        if (before != null) {
                                            newUnAvailabilities.add(before);
                                        }
                                        // Consumes each consecutive toggled day. The end check
                                        // comes before the removal, so a day at or past the end
                                        // stays in the set for later passes.
                                        while (calendar.getTimeInMillis() < unavailabilityLast) {
                                            calendar.add(Calendar.DAY_OF_YEAR, 1);
                                            julianDay = Time.getJulianDay(calendar.getTimeInMillis(), 0);
                                            if (calendar.getTimeInMillis() >= unavailabilityLast || !julianDays.remove(julianDay)) {
                                                break;
                                            }
                                        }
                                        // Remainder after the run. Further toggled days in it are
                                        // cut out by splitNewUnavailability.
                                        NewUnavailability after = getAfter(unavailability, calendar.getTime());
                                        if (after != null) {
                                            newUnAvailabilities.addAll(splitNewUnavailability(after, calendar, unavailabilityLast, julianDays));
                                        }
                                    }
                                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                                }
                                for (NewUnavailability newUnAvailability : newUnAvailabilities) {
                                    newUnavailabilityDao.create(newUnAvailability);
                                }
                            }

                            List<NewUnavailability> newUnavailabilities = NewUnavailabilitiesDaoUtil.getFutureNewUnavailabilitiesForProperty(
                                    newUnavailabilityDao, propertyId, first, new Date(last));
                            // Local rows lose their toggled days the same way, without a
                            // DeletedItem record.
                            for (NewUnavailability newUnAvailability : newUnavailabilities) {
                                long newUnavailabilityFirst = newUnAvailability.getStartDate().getTime();
                                long newUnavailabilityLast = newUnAvailability.getEndDate().getTime();
                                NewUnavailability before = null;
                                calendar.setTimeInMillis(newUnavailabilityFirst);
                                int julianDay = Time.getJulianDay(calendar.getTimeInMillis(), 0);
                                List<NewUnavailability> newUnAvailabilitiesToInsert = new ArrayList<NewUnavailability>();
                                boolean isDeleted = false;
                                while (calendar.getTimeInMillis() < newUnavailabilityLast) {
                                    julianDay = Time.getJulianDay(calendar.getTimeInMillis(), 0);
                                    if (julianDays.remove(julianDay)) {
                                        if (!isDeleted) {
                                            newUnavailabilityDao.delete(newUnAvailability);
                                            isDeleted = true;
                                        }
                                        before = getBefore(newUnAvailability, calendar.getTime());
                                        if (before != null) {
                                            newUnAvailabilitiesToInsert.add(before);
                                        }
                                        while (calendar.getTimeInMillis() < newUnavailabilityLast) {
                                            calendar.add(Calendar.DAY_OF_YEAR, 1);
                                            julianDay = Time.getJulianDay(calendar.getTimeInMillis(), 0);
                                            if (calendar.getTimeInMillis() >= newUnavailabilityLast || !julianDays.remove(julianDay)) {
                                                break;
                                            }
                                        }
                                        NewUnavailability after = getAfter(newUnAvailability, calendar.getTime());
                                        if (after != null) {
                                            newUnAvailabilitiesToInsert.addAll(splitNewUnavailability(after, calendar, newUnavailabilityLast, julianDays));
                                        }
                                    }
                                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                                }
                                for (NewUnavailability newUnAvailabilityToInsert : newUnAvailabilitiesToInsert) {
                                    newUnavailabilityDao.create(newUnAvailabilityToInsert);
                                }
                            }

                            // Leftover days, those inside no synced or local row, are grouped into
                            // new NewUnavailability runs as in storeAndSyncChanges.
                            calendar.setTimeInMillis(first);
                            long newAvailabilityFirst = 0L;
                            long newAvailabilityLast = 0L;
                            while (!julianDays.isEmpty() && calendar.getTimeInMillis() < last + 172800000L) {
                                int julianDay = Time.getJulianDay(calendar.getTimeInMillis(), 0);
                                if (julianDays.remove(julianDay)) {
                                    if (newAvailabilityFirst == 0) {
                                        newAvailabilityFirst = calendar.getTimeInMillis();
                                    }
                                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                                    newAvailabilityLast = calendar.getTimeInMillis();
                                } else {
                                    // Something to store
                                    if (newAvailabilityFirst != 0) {
                                        newUnavailabilityDao.create(new NewUnavailability(new Date(newAvailabilityFirst), new Date(newAvailabilityLast),
                                                propertyId));
                                        newAvailabilityFirst = 0;
                                    }
                                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                                }
                            }

                            // Stores an unavailability run still open when the scan ended.
                            if (newAvailabilityFirst != 0) {
                                newUnavailabilityDao.create(new NewUnavailability(new Date(newAvailabilityFirst), new Date(newAvailabilityLast),
                                        propertyId));
                            }
                            return null;
                        }
                    });
                   // Reached only when the transaction, including the rate inserts, returned
                   // normally.
                   doManualSync = true;
                    // Send a broadcast to report the sync progress
                    Intent progressReportIntent = new Intent("com.talranex.mobile.hosts.android.SYNC_ACTION_PROGRESS_REPORT");
                    progressReportIntent.putExtra("com.talranex.mobile.hosts.android.EXTRA_SYNC_PROGRESS", SyncDataService.PROGRESS_FINISHED);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(progressReportIntent);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // Released on both paths before SyncDataService is started.
                OpenHelperManager.releaseHelper();
                if (doManualSync) {
                    Intent intent = new Intent(context, SyncDataService.class);
                    intent.putExtra("com.talranex.mobile.hosts.android.EXTRA_MULTIPLE_TRIALS", false);
                    context.startService(intent);
                }
            }
        }).start();
    }

    /**
     * Cuts the remaining toggled days out of a piece that starts on the calendar's current day,
     * which the caller has just found untoggled. It scans ahead to the next toggled day and
     * consumes it, emits [piece start, that day), and skips the toggled days that follow. It then
     * recurses on the rest, one level per toggled run, and leaves the shared calendar at or past
     * unavailabilityLast. Example: piece days 6..10 with day 8 toggled gives [6,8), then the
     * recursion on [9,10) returns [9,10).
     */
    private static List<NewUnavailability> splitNewUnavailability(NewUnavailability newUnAvailability, Calendar calendar, long unavailabilityLast,
            Set<Integer> julianDays) {
        List<NewUnavailability> newList = new ArrayList<NewUnavailability>();
        int julianDay;
        // The piece's first day is already known to be untoggled, so the scan starts one day
        // later.
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        while (calendar.getTimeInMillis() < unavailabilityLast) {
            julianDay = Time.getJulianDay(calendar.getTimeInMillis(), 0);
            if (julianDays.contains(julianDay)) {
                julianDays.remove(julianDay);
                break;
            }
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        // If no toggled day was found, the calendar stands at the first step at or past the end,
        // and that instant closes the piece.
        NewUnavailability before = getBefore(newUnAvailability, calendar.getTime());
        if (before != null) {
            newList.add(before);
        }
        // Consumes each consecutive toggled day after the found one. The end check comes first, so
        // a day at or past the end is left in the set.
        while (calendar.getTimeInMillis() < unavailabilityLast) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            julianDay = Time.getJulianDay(calendar.getTimeInMillis(), 0);
            if (calendar.getTimeInMillis() >= unavailabilityLast || !julianDays.contains(julianDay)) {
                break;
            }
            julianDays.remove(julianDay);
        }
        // Null when the calendar has reached the piece's end, which stops the recursion.
        NewUnavailability after = getAfter(newUnAvailability, calendar.getTime());
        if (after != null) {
            newList.addAll(splitNewUnavailability(after, calendar, unavailabilityLast, julianDays));
        }
        return newList;
    }

    /**
     * Returns the part of a synced row from its start up to the cut, or null when the row does not
     * start strictly before the cut. The piece is built only from the start, the cut and the
     * property id.
     */
    private static NewUnavailability getBefore(Unavailability unavailability, Date before) {
        long propertyId = unavailability.getPropertyId();
        if (unavailability.getStartDate().before(before)) {
            return new NewUnavailability(unavailability.getStartDate(), before, propertyId);
        } else {
            return null;
        }
    }

    /**
     * Returns the part from the cut to the row's end, or null when the end is not strictly after
     * the cut. A cut at or past the end therefore yields nothing.
     */
    private static NewUnavailability getAfter(Unavailability unavailability, Date after) {
        long propertyId = unavailability.getPropertyId();
        if (unavailability.getEndDate().after(after)) {
            return new NewUnavailability(after, unavailability.getEndDate(), propertyId);
        } else {
            return null;
        }
    }

    /**
     * Same rule as the Unavailability overload, applied to local rows and to the pieces passed
     * through splitNewUnavailability.
     */
    private static NewUnavailability getBefore(NewUnavailability newUnavailability, Date before) {
        long propertyId = newUnavailability.getPropertyId();
        if (newUnavailability.getStartDate().before(before)) {
            return new NewUnavailability(newUnavailability.getStartDate(), before, propertyId);
        } else {
            return null;
        }
    }

    /**
     * Same rule as the Unavailability overload: a piece is returned only when the end is strictly
     * after the cut. Its null result ends the recursion in splitNewUnavailability.
     */
    private static NewUnavailability getAfter(NewUnavailability newUnavailability, Date after) {
        long propertyId = newUnavailability.getPropertyId();
        if (newUnavailability.getEndDate().after(after)) {
            return new NewUnavailability(after, newUnavailability.getEndDate(), propertyId);
        } else {
            return null;
        }
    }
}
