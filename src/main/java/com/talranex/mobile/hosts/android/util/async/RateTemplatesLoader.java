/*
 * Loads the rate templates for the id given at construction through getRateTemplatesForProperty.
 * When built with the four-argument constructor, it also appends NewRateTemplate rows converted
 * with toRateTemplate. If the first query throws, null is returned. If the new-template query
 * throws, the stored templates are still returned without any new ones.
 */
package com.talranex.mobile.hosts.android.util.async;

import android.content.Context;

import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.database.NewRateTemplatesDaoUtil;
import com.talranex.mobile.hosts.android.database.RateTemplatesDaoUtil;
import com.talranex.mobile.hosts.android.representations.NewRateTemplate;
import com.talranex.mobile.hosts.android.representations.RateTemplate;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.List;

public final class RateTemplatesLoader extends AsyncTaskCallbacks<Void, List<RateTemplate>> {

  /**
   * Passed as the key to both the stored and the new template queries.
   */
  private long rateTemplateId;
  /**
   * Set to false by the three-argument constructor and true by the four-argument one; it decides
   * whether the second query runs.
   */
  private boolean includeNewTemplates;

  @Override
  protected final List<RateTemplate> doInBackground(Void... params) {
    return loadRateTemplates();
  }

  public RateTemplatesLoader(Context context, AsyncTaskListener<List<RateTemplate>> listener,
      long rateTemplateId) {
    this.context = context;
    setListener(listener);
    this.rateTemplateId = rateTemplateId;
    includeNewTemplates = false;
  }

  public RateTemplatesLoader(Context context, AsyncTaskListener<List<RateTemplate>> listener,
      long rateTemplateId, byte includeNewTemplates) {
    this.context = context;
    setListener(listener);
    this.rateTemplateId = rateTemplateId;
    // This overload turns on merging of new templates.
    this.includeNewTemplates = true;
  }

  private List<RateTemplate> loadRateTemplates() {
    DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context.getApplicationContext(),
        DatabaseHelper.class);
    List<RateTemplate> rateTemplates = null;
    try {
      rateTemplates =
          RateTemplatesDaoUtil.getRateTemplatesForProperty(databaseHelper.getRateTemplatesDao(),
              rateTemplateId);
      if (includeNewTemplates) {
        List<NewRateTemplate> newRateTemplates =
            NewRateTemplatesDaoUtil.getNewRateTemplateForProperty(
                databaseHelper.getNewRateTemplatesDao(), rateTemplateId);
        if (newRateTemplates != null) {
          for (NewRateTemplate newTemplate : newRateTemplates) {
            // New templates are appended after the stored ones, in query order and without
            // sorting, into the list the first query returned.
            rateTemplates.add(newTemplate.toRateTemplate());
          }
        }
      }
    } catch (SQLException e) {
    } finally {
      // Releases the helper taken at the start, keeping ORMLite's reference count balanced.
      if (databaseHelper != null) {
        OpenHelperManager.releaseHelper();
      }
    }
    return rateTemplates;
  }
}
