/*
 * Loads one property by the id given as the task's first parameter, through a borrowed ORMLite
 * helper; null comes back when no id is passed or the query throws.
 */
package com.talranex.mobile.hosts.android.util.async;

import android.content.Context;

import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.database.SyncablesDaoUtil;
import com.talranex.mobile.hosts.android.representations.Property;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class PropertyLoader extends AsyncTaskCallbacks<Long, Property> {

  @Override
  protected Property doInBackground(Long... params) {
    return loadProperty(params);
  }

  public PropertyLoader(Context context, AsyncTaskListener<Property> listener) {
    this.context = context;
    setListener(listener);
  }

  private Property loadProperty(Long... params) {
    Property entity = null;
    // The early return happens before any helper is taken, so skipping the finally release is
    // correct here.
    if (params == null || params.length <= 0) {
      return entity;
    }
    // ORMLite counts each getHelper; the finally block releases it whether the lookup succeeds or
    // throws.
    DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context.getApplicationContext(),
        DatabaseHelper.class);
    try {
      // Only params[0] is used.
      entity = SyncablesDaoUtil.getEntityById(databaseHelper.getPropertiesDao(), params[0]);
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
