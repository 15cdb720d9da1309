/*
 * Finds the tenant info sheet whose ownerId equals the id given as the first task parameter, using
 * a field-value lookup instead of a primary-key fetch; null comes back when no id is passed or the
 * query throws.
 */
package com.talranex.mobile.hosts.android.util.async;

import android.content.Context;

import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.database.SyncablesDaoUtil;
import com.talranex.mobile.hosts.android.representations.TenantInfoSheet;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class TenantInfoSheetLoader extends AsyncTaskCallbacks<Long, TenantInfoSheet> {

  @Override
  protected TenantInfoSheet doInBackground(Long... params) {
    return loadTenantInfoSheet(params);
  }

  public TenantInfoSheetLoader(Context context, AsyncTaskListener<TenantInfoSheet> listener) {
    this.context = context;
    setListener(listener);
  }

  private TenantInfoSheet loadTenantInfoSheet(Long... params) {
    TenantInfoSheet entity = null;
    // Nothing has been borrowed yet, so returning here needs no release.
    if (params == null || params.length <= 0) {
      return entity;
    }
    // Each getHelper is paired with the releaseHelper in finally, on success or exception.
    DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context.getApplicationContext(),
        DatabaseHelper.class);
    try {
      // Matches on the ownerId column with params[0]; further ids are ignored.
      entity = SyncablesDaoUtil.getFieldValueItem(databaseHelper.getTenantInfoSheetsDao(),
          "ownerId", params[0]);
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
