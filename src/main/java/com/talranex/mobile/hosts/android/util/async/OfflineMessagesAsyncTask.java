/*
 * Reads the database helper's count of significant changes on the task's background path, giving
 * -1 if the query throws.
 */
package com.talranex.mobile.hosts.android.util.async;

import android.content.Context;

import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;

public class OfflineMessagesAsyncTask extends AsyncTaskCallbacks<Void, Long> {

  private final String tag = OfflineMessagesAsyncTask.class.getSimpleName();

  @Override
  protected Long doInBackground(Void... params) {
    return countSignificantChanges();
  }

  /**
   * Sets no listener, unlike the other constructor.
   */
  public OfflineMessagesAsyncTask(Context context) {
    this.context = context;
  }

  public OfflineMessagesAsyncTask(Context context, AsyncTaskListener<Long> listener) {
    this.context = context;
    setListener(listener);
  }

  private Long countSignificantChanges() {
    // The given context is used as is, and the helper is released in finally without a null check.
    DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
    // Stays -1 when getSignificantChangesCount throws.
    long changesCount = -1;
    try {
      changesCount = databaseHelper.getSignificantChangesCount();
    } catch (SQLException e) {
    } finally {
      OpenHelperManager.releaseHelper();
    }
    return changesCount;
  }
}
