/*
 * Loads one rate template, by the id given at construction or, when that id is 0, by the
 * creationUuid passed as the first task parameter. Null is returned if the query throws.
 */
package com.talranex.mobile.hosts.android.util.async;

import android.content.Context;

import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.database.SyncablesDaoUtil;
import com.talranex.mobile.hosts.android.representations.RateTemplate;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;

public final class RateTemplateLoader extends AsyncTaskCallbacks<String, RateTemplate> {

  private long rateTemplateId;

  @Override
  protected final RateTemplate doInBackground(String... params) {
    return loadRateTemplate(params);
  }

  public RateTemplateLoader(Context context, AsyncTaskListener<RateTemplate> listener,
      long rateTemplateId) {
    this.context = context;
    setListener(listener);
    this.rateTemplateId = rateTemplateId;
  }

  private RateTemplate loadRateTemplate(String... params) {
    DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context.getApplicationContext(),
        DatabaseHelper.class);
    RateTemplate rateTemplate = null;
    try {
      // Example: id 0 with params ["x"] looks up creationUuid "x"; id 0 with no params falls back
      // to getEntityById with 0; any nonzero id ignores params.
      if (rateTemplateId == 0 && params.length > 0) {
        rateTemplate = SyncablesDaoUtil.getFieldValueItem(databaseHelper.getRateTemplatesDao(),
            "creationUuid", params[0]);
      } else {
        rateTemplate = SyncablesDaoUtil.getEntityById(databaseHelper.getRateTemplatesDao(),
            rateTemplateId);
      }
    } catch (SQLException e) {

    } finally {
      // Balances the getHelper above on both normal and exception paths.
      if (databaseHelper != null) {
        OpenHelperManager.releaseHelper();
      }
    }
    return rateTemplate;
  }
}
