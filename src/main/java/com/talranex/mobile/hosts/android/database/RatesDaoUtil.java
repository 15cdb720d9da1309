package com.talranex.mobile.hosts.android.database;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Time;

import com.talranex.mobile.hosts.android.representations.NewRate;
import com.talranex.mobile.hosts.android.representations.Rate;
import com.talranex.mobile.hosts.android.representations.RateTemplate;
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
 * Class used for database interaction.
 *
 */
public class RatesDaoUtil {

	/**
	 * 
	 * @param dao
	 * @param propertyId
	 * @return modifiable List of Rates ordered by startDate
	 * @throws SQLException
	 */
	public static List<Rate> getRatesForProperty(Dao<Rate, Long> dao, long propertyId) throws SQLException {
		QueryBuilder<Rate, Long> queryBuilder = dao.queryBuilder();
		queryBuilder.where().eq("propertyId", propertyId);
		queryBuilder.orderBy("startDate", true);
		return queryBuilder.query();
	}

	/**
	 * Returns the rate of a property for a given date.
	 * 
	 * @param dao
	 * @param propertyId
	 * @param date
	 * @return
	 * @throws SQLException
	 */
	public static Rate getRateForProperty(Dao<Rate, Long> dao, long propertyId, Date date) throws SQLException {
		QueryBuilder<Rate, Long> queryBuilder = dao.queryBuilder();
		// startDate is inclusive and endDate exclusive: a rate from day 1 to day 5 covers day 4
		// but not day 5. With no ordering, overlapping rates give an arbitrary first match.
		Where<Rate, Long> where = queryBuilder.where();
		where.and(where.eq("propertyId", propertyId), where.le("startDate", date),
				where.gt("endDate", date));
		return queryBuilder.queryForFirst();
	}

	/**
	 * Returns the last rate for property.
	 * 
	 * @param dao
	 * @param propertyId
	 * @return
	 * @throws SQLException
	 */
	public static Rate getLastRateForProperty(Dao<Rate, Long> dao, long propertyId) throws SQLException {
		QueryBuilder<Rate, Long> queryBuilder = dao.queryBuilder();
		queryBuilder.where().eq("propertyId", propertyId);
		// Descending endDate with a limit of one picks the rate that reaches furthest.
		queryBuilder.orderBy("endDate", false);
		queryBuilder.limit(1L);
		return queryBuilder.queryForFirst();
	}

	/**
	 * 
	 * @return modifiable List of Rates between specified dates ordered by
	 *         startDate
	 */
	public static List<Rate> getFutureRatesForProperty(Dao<Rate, Long> dao, long propertyId, long fromDate, Date toDate)
			throws SQLException {
		// fromDate arrives as epoch milliseconds; a row matches the property and any one of the
		// three date conditions: the rate overlaps the range, or one of its dates is open.
		Date fromDateAsDate = new Date(fromDate);
		QueryBuilder<Rate, Long> queryBuilder = dao.queryBuilder();
		Where<Rate, Long> where = queryBuilder.where();
		where.and(where.eq("propertyId", propertyId), where.or(
				where.and(where.ge("endDate", fromDateAsDate), 
				where.lt("startDate", toDate)),
				where.and(
						where.isNull("endDate"), 
						where.lt("startDate", toDate)), 
				where.and(
						where.isNull("startDate"), 
						where.ge("endDate", fromDateAsDate))));
		queryBuilder.orderBy("startDate", true);
		return queryBuilder.query();
	}

	/**
	 * 
	 * @param dao
	 * @param rateTemplateId
	 * @param fromWhen
	 * @return
	 * @throws SQLException
	 */
	public static List<Rate> getFutureRatesForRateTemplate(Dao<Rate, Long> dao, long rateTemplateId, Date fromWhen)
			throws SQLException {
		QueryBuilder<Rate, Long> queryBuilder = dao.queryBuilder();
		// A row with a null date can match only through its other date, since SQL comparisons with
		// null never hold.
		Where<Rate, Long> where = queryBuilder.where();
		where.and(where.eq("rateTemplateId", rateTemplateId),
				where.or(where.ge("endDate", fromWhen), where.ge("startDate", fromWhen)));
		return queryBuilder.query();
	}

	/**
	 * Common method for storing NewRates and starting sync service. Runs on
	 * the calling thread.
	 * 
	 * @param rateTemplate
	 * @param cont
	 * @param fromDates
	 * @param endDates
	 * @param startSync
	 *            used when a new sync is needed.
	 */
	public static void storeAndSyncNewRates(final RateTemplate rateTemplate, final Context cont,
			final Date[] fromDates, final Date[] endDates, final boolean startSync) {
		// Checked before any work, so a bad argument throws in the caller. fromDates[i] is paired
		// with endDates[i] by index.
		if (fromDates == null || endDates == null || fromDates.length != endDates.length || fromDates.length == 0) {
			throw new IllegalArgumentException("You must specify at least one from - to range");
		}

		// run() is called directly, so the body executes on the calling thread and no new thread
		// is started.
		new Thread(new Runnable() {

			@Override
			public void run() {
				DatabaseHelper databaseHelper = OpenHelperManager.getHelper(cont, DatabaseHelper.class);
				final Dao<NewRate, Long> newRatesDao = databaseHelper.getNewRatesDao();
				try {
					// All ranges go in one transaction: one failed insert rolls back the whole
					// batch, and no sync starts.
					TransactionManager.callInTransaction(databaseHelper.getConnectionSource(),
							new Callable<Void>() {
								@Override
								public Void call() throws Exception {
									for (int i = 0; i < fromDates.length; i++) {
										newRatesDao.create(NewRate.createFromRateTemplate(rateTemplate,
												rateTemplate.getPropertyId(), fromDates[i].getTime(), endDates[i]
														.getTime()));
									}
									return null;
								}
							});
					// The progress report is broadcast before the sync service is started.
					if (startSync) {
						Intent syncProgressReportIntent = new Intent(
								"com.talranex.mobile.hosts.android.SYNC_ACTION_PROGRESS_REPORT");
						syncProgressReportIntent.putExtra("com.talranex.mobile.hosts.android.EXTRA_SYNC_PROGRESS",
							SyncDataService.PROGRESS_FINISHED);
						LocalBroadcastManager.getInstance(cont).sendBroadcast(syncProgressReportIntent);

						Intent intent = new Intent(cont, SyncDataService.class);
						intent.putExtra("com.talranex.mobile.hosts.android.EXTRA_MULTIPLE_TRIALS", false);
						cont.startService(intent);
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
				OpenHelperManager.releaseHelper();
			}
		}).run();

	}

	/**
	 * Stores NewRates from the rate template for every run of consecutive
	 * changed days and starts the sync service.
	 * 
	 * @param enabledDisabledDays
	 */
	public static void storeAndSyncChanges(final Set<Long> enabledDisabledDays, final long propertyId,
			final RateTemplate rateTemplate, final Context cont) {
		// Copy the data structures if for some reason they are changed during
		// this operation
		final Set<Long> changes = new HashSet<Long>();
		// Copied on the caller's thread before the worker starts, so later changes to the caller's
		// set do not reach the worker.
		changes.addAll(enabledDisabledDays);

		// Unlike storeAndSyncNewRates, this work runs on a new thread and the method returns
		// immediately.
		new Thread(new Runnable() {

			public void run() {

				// Zero means unset; the loop keeps the earliest and latest changed timestamps, so
				// a day of exactly zero would read as unset.
				long firstDay = 0;
				long lastDay = 0;
				DatabaseHelper databaseHelper = OpenHelperManager.getHelper(cont, DatabaseHelper.class);
				final Dao<NewRate, Long> newRatesDao = databaseHelper.getNewRatesDao();

				// make the array from set
				List<Long> sortedChanges = new ArrayList<Long>(changes.size());
				// we will keep the possible days as julian
				final Set<Integer> rateDays = new HashSet<Integer>(changes.size());
				for (Long enabledDisabledDay : changes) {
					if (firstDay == 0 || firstDay > enabledDisabledDay) {
						firstDay = enabledDisabledDay;
					}
					if (lastDay == 0 || lastDay < enabledDisabledDay) {
						lastDay = enabledDisabledDay;
					}
					sortedChanges.add(enabledDisabledDay);
					// Julian day with a zero offset groups timestamps by UTC calendar day,
					// whatever their time of day.
					rateDays.add(Time.getJulianDay(enabledDisabledDay, 0));
				}
				Collections.sort(sortedChanges);
				final long first = firstDay;
				final long last = lastDay;

				boolean sync = true;
				try {

					TransactionManager.callInTransaction(databaseHelper.getConnectionSource(),
							new Callable<Integer>() {
								@Override
								public Integer call() throws Exception {

									long beginRate = 0;
									long endRate = 0;
									Calendar calendar = AppUtils.getUtcCalendar();
									calendar.setTimeInMillis(first);
									// Walks UTC days from the earliest change and stops when every
									// changed day is consumed, or at 2 days (172,800,000 ms) past
									// the latest. Each run of consecutive days becomes one
									// NewRate: days 3, 4 and 6 give [3,5) and [6,7).
									while (!rateDays.isEmpty()
											&& calendar.getTimeInMillis() < last + 2 * 24 * 60 * 60 * 1000) {
										int julianDay = Time.getJulianDay(calendar.getTimeInMillis(), 0);
										// remove both tests and consumes the day, so each day
										// counts once and the loop can end before the limit.
										if (rateDays.remove(julianDay)) {
											// A beginRate of zero means no run is open.
											if (beginRate == 0) {
												beginRate = calendar.getTimeInMillis();
											}
											calendar.add(Calendar.DAY_OF_YEAR, 1);
											// endRate is the day after the last changed day,
											// giving an exclusive end.
											endRate = calendar.getTimeInMillis();
										} else {
											// The first unchanged day closes the open run.
											if (beginRate != 0) {
												newRatesDao.create(NewRate.createFromRateTemplate(rateTemplate,
														propertyId, beginRate, endRate));
												beginRate = 0;
											}
											// else do nothing, still looking for
											// a day
											calendar.add(Calendar.DAY_OF_YEAR, 1);
										}
									}

									// Closes a run that was still open when the loop ended.
									if (beginRate != 0) {
										newRatesDao.create(NewRate.createFromRateTemplate(rateTemplate,
												propertyId, beginRate, endRate));
									}

									return null;
								}
							});
					// Broadcast only after the transaction has committed.
					Intent syncProgressReportIntent = new Intent(
							"com.talranex.mobile.hosts.android.SYNC_ACTION_PROGRESS_REPORT");
					syncProgressReportIntent.putExtra("com.talranex.mobile.hosts.android.EXTRA_SYNC_PROGRESS",
						SyncDataService.PROGRESS_FINISHED);
					LocalBroadcastManager.getInstance(cont).sendBroadcast(syncProgressReportIntent);

				} catch (SQLException e) {
					e.printStackTrace();
					// A failed transaction rolls back every range and skips the sync service
					// start.
					sync = false;
				}
				// Released on both the success and failure paths, before the service is started.
				OpenHelperManager.releaseHelper();

				if (sync) {
					Intent intent = new Intent(cont, SyncDataService.class);
					intent.putExtra("com.talranex.mobile.hosts.android.EXTRA_MULTIPLE_TRIALS", false);
					cont.startService(intent);
				}
			}
		}).start();
	}

}
