/*
 * Loads a rate template's future rates after an optional delay, appends NewRate rows converted
 * with toRate, and clips rates that began before today so they start today. Rates that then have
 * no days after today are dropped, and the merged list is sorted.
 */
package com.talranex.mobile.hosts.android.util.async;

import android.content.Context;
import android.os.SystemClock;

import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.database.NewRatesDaoUtil;
import com.talranex.mobile.hosts.android.database.RatesDaoUtil;
import com.talranex.mobile.hosts.android.representations.NewRate;
import com.talranex.mobile.hosts.android.representations.Rate;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class FutureRatesLoader extends AsyncTaskCallbacks<Void, List<Rate>> {

  private long rateTemplateId;
  /**
   * Stays false unless set; the only constructor sets it to true, so both queries run.
   */
  private boolean includeNewRates = false;
  /**
   * Delay in milliseconds before querying; zero or less skips the wait.
   */
  private long sleep = 0;

  @Override
  protected final List<Rate> doInBackground(Void... params) {
    return loadFutureRates();
  }

  public FutureRatesLoader(Context context, AsyncTaskListener<List<Rate>> listener,
      long rateTemplateId, long sleep) {
    this.context = context;
    setListener(listener);
    this.rateTemplateId = rateTemplateId;
    this.includeNewRates = true;
    this.sleep = sleep;
  }

  private List<Rate> loadFutureRates() {
    if (sleep > 0) {
      // SystemClock.sleep blocks the calling thread and does not stop early when the thread is
      // interrupted.
      SystemClock.sleep(sleep);
    }

    DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context.getApplicationContext(),
        DatabaseHelper.class);
    List<Rate> rates = null;
    try {
      // The same today value feeds both queries and the clipping below, so all three compare
      // against one date.
      Date today = AppUtils.clearTime(AppUtils.createUtcCalendar()).getTime();
      rates = RatesDaoUtil.getFutureRatesForRateTemplate(databaseHelper.getRatesDao(),
          rateTemplateId,
          today);
      if (includeNewRates) {
        List<NewRate> newRates =
            NewRatesDaoUtil.getFutureNewRatesForRateTemplate(databaseHelper.getNewRatesDao(),
                rateTemplateId, today);
        if (newRates != null) {
          // If the first query gave null but new rates exist, a fresh list sized to them is made
          // so the new rates are still returned.
          if (rates == null) {
            rates = new ArrayList<>(newRates.size());
          }
          for (NewRate newRate : newRates) {
            rates.add(newRate.toRate());
          }
        }
      }
      if (rates != null) {
        // Removals are gathered and applied after the loop, because removing inside a for-each
        // over the same list would throw ConcurrentModificationException.
        List<Rate> toBeRemoved = new ArrayList<>();
        for (Rate rate : rates) {
          // setStartDate changes the Rate object itself. For example, a rate ending tomorrow keeps
          // running from today, but a rate ending today has an end that is not after its new start
          // and is removed.
          if (rate.getStartDate().before(today)) {
            // Set the start date to today for rates that are going to be shown.
            rate.setStartDate(today);
            // Remove the rate if it no longer ends after today.
            if (!rate.getEndDate().after(rate.getStartDate())) {
              toBeRemoved.add(rate);
            }
          }
        }
        if (!toBeRemoved.isEmpty()) {
          rates.removeAll(toBeRemoved);
        }
        if (includeNewRates) {
          // Sorting uses Rate's natural ordering; without it, the appended new rates would sit
          // after every stored rate.
          Collections.sort(rates);
        }
      }
    } catch (SQLException e) {
      rates = null;
    } finally {
      if (databaseHelper != null) {
        OpenHelperManager.releaseHelper();
      }
    }
    // null when neither query returns a list or either one throws.
    return rates;
  }
}
