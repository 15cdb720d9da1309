/*
 * Checks whether a property is booked between two dates. It returns the answer packed with the
 * property id and the dates that were checked, so each result carries its own query. Null means
 * the check threw; a result with booked false means the check completed.
 */
package com.talranex.mobile.hosts.android.util.async;

import android.content.Context;

import com.talranex.mobile.hosts.android.database.BookingsDaoUtil;
import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.Date;

public final class PropertyBookedLoader extends
    AsyncTaskCallbacks<Void, PropertyBookedLoader.PropertyBookedResult> {

  /**
   * Immutable result holder whose final fields are set once; startDate and endDate are the same
   * Date objects the loader was given, not copies.
   */
  public static final class PropertyBookedResult {

    public final long propertyId;
    public final boolean booked;
    public final Date startDate;
    public final Date endDate;


    public PropertyBookedResult(final long propertyId,
        final boolean booked,
        final Date startDate,
        final Date endDate) {
      this.propertyId = propertyId;
      this.booked = booked;
      this.startDate = startDate;
      this.endDate = endDate;
    }
  }

  /**
   * Fixed at construction and read by checkPropertyBooked when the task runs.
   */
  private long propertyId;
  private Date startDate;
  private Date endDate;

  @Override
  protected final PropertyBookedResult doInBackground(Void... params) {
    return checkPropertyBooked();
  }

  public PropertyBookedLoader(Context context, long propertyId, Date startDate, Date endDate,
      AsyncTaskListener<PropertyBookedResult> listener) {
    this.context = context;
    this.propertyId = propertyId;
    this.startDate = startDate;
    this.endDate = endDate;
    setListener(listener);
  }

  private PropertyBookedResult checkPropertyBooked() {
    DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context.getApplicationContext(),
        DatabaseHelper.class);
    // Assigned on both paths: a new result after a completed check, or null when isPropertyBooked
    // throws SQLException.
    PropertyBookedResult result;
    try {
      boolean isBooked = BookingsDaoUtil.isPropertyBooked(databaseHelper.getBookingsDao(),
          propertyId, startDate, endDate);
      result = new PropertyBookedResult(propertyId, isBooked, startDate, endDate);
    } catch (SQLException e) {
      result = null;
    } finally {
      // Releases the helper taken above, balancing ORMLite's reference count.
      if (databaseHelper != null) {
        OpenHelperManager.releaseHelper();
      }
    }
    return result;
  }
}
