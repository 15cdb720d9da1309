/*
 * Loads one booking by the id given as the task's first parameter, borrowing the ORMLite helper
 * for the lookup and giving it back afterwards; null is returned when no id is passed or the query
 * throws.
 */
package com.talranex.mobile.hosts.android.util.async;

import android.content.Context;

import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.database.SyncablesDaoUtil;
import com.talranex.mobile.hosts.android.representations.Booking;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class BookingLoader extends AsyncTaskCallbacks<Long, Booking> {

  @Override
  protected Booking doInBackground(Long... params) {
    return loadBooking(params);
  }

  public BookingLoader(Context context, AsyncTaskListener<Booking> listener) {
    this.context = context;
    setListener(listener);
  }

  private Booking loadBooking(Long... params) {
    Booking entity = null;
    // Returning before getHelper means no helper reference is taken, so there is nothing to
    // release.
    if (params == null || params.length <= 0) {
      return entity;
    }
    // Each getHelper must be paired with releaseHelper, which the finally block does on both
    // paths.
    DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context.getApplicationContext(),
        DatabaseHelper.class);
    try {
      // Only params[0] is read; extra ids are ignored.
      entity = SyncablesDaoUtil.getEntityById(databaseHelper.getBookingsDao(), params[0]);
    } catch (java.sql.SQLException e) {
      return null;
    } finally {
      if (databaseHelper != null) {
        OpenHelperManager.releaseHelper();
      }
    }
    return entity;
  }
}
