/*
 * Loads one country by the id given as the task's first parameter, through a borrowed ORMLite
 * helper; null is returned when no id is passed or the query throws.
 */
package com.talranex.mobile.hosts.android.util.async;

import android.content.Context;

import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.database.SyncablesDaoUtil;
import com.talranex.mobile.hosts.android.representations.Country;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class CountryLoader extends AsyncTaskCallbacks<Long, Country> {

  @Override
  protected Country doInBackground(Long... params) {
    return loadCountry(params);
  }

  public CountryLoader(Context context, AsyncTaskListener<Country> listener) {
    this.context = context;
    setListener(listener);
  }

  private Country loadCountry(Long... params) {
    Country entity = null;
    // Leaving before getHelper keeps the helper's use count untouched, so no release is owed.
    if (params == null || params.length <= 0) {
      return entity;
    }
    // ORMLite counts helper users; the finally block's releaseHelper balances this call whether or
    // not the query throws.
    DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context.getApplicationContext(),
        DatabaseHelper.class);
    try {
      // Only the first id is used.
      entity = SyncablesDaoUtil.getEntityById(databaseHelper.getCountriesDao(), params[0]);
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
