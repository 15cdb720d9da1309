/*
 * Counts the days covered by a rate template's future rates, summing each rate's span from the
 * later of its start date and today up to its end date. The result is -1 when the query throws or
 * returns null, and otherwise the sum, which is 0 for an empty list.
 */
package com.talranex.mobile.hosts.android.util.async;

import android.content.Context;

import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.database.RatesDaoUtil;
import com.talranex.mobile.hosts.android.representations.Rate;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.DateFormatter;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public final class FutureRateDaysLoader extends AsyncTaskCallbacks<Void, Integer> {

  private long rateTemplateId;

  @Override
  protected final Integer doInBackground(Void... params) {
    return countFutureRateDays();
  }

  public FutureRateDaysLoader(Context context,
      AsyncTaskListener<Integer> listener,
      long rateTemplateId) {
    this.context = context;
    setListener(listener);
    this.rateTemplateId = rateTemplateId;
  }

  private Integer countFutureRateDays() {
    DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context.getApplicationContext(),
        DatabaseHelper.class);
    // -1 means no answer; it becomes 0 only once a list arrives, so an empty list gives 0 while a
    // failure stays -1.
    int totalDaysWithFutureRates = -1;
    try {
      Date today = AppUtils.createUtcCalendar().getTime();
      List<Rate> futureRates =
          RatesDaoUtil.getFutureRatesForRateTemplate(databaseHelper.getRatesDao(),
              rateTemplateId, today);
      if (futureRates != null) {
        totalDaysWithFutureRates = 0;
        for (Rate rate : futureRates) {
          // A rate that began before today is counted only from today to its end, so days already
          // past add nothing; a rate starting today or later counts its full span.
          if (rate.getStartDate().before(today)) {
            totalDaysWithFutureRates += DateFormatter.daysBetween(today, rate.getEndDate());
          } else {
            totalDaysWithFutureRates +=
                DateFormatter.daysBetween(rate.getStartDate(), rate.getEndDate());
          }
        }
      }
    } catch (SQLException e) {

    } finally {
      // Balances the getHelper call above, which ORMLite reference-counts.
      if (databaseHelper != null) {
        OpenHelperManager.releaseHelper();
      }
    }
    return totalDaysWithFutureRates;
  }
}
