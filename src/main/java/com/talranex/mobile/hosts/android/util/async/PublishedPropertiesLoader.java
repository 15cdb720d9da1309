/*
 * Returns the published properties, first from getPublishedPropertiesNoDb and, only when that
 * gives null, from a database query. Null comes back when the first source yields nothing and the
 * query then throws.
 */
package com.talranex.mobile.hosts.android.util.async;

import android.content.Context;

import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.database.PropertiesDaoUtil;
import com.talranex.mobile.hosts.android.representations.Property;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.List;

public final class PublishedPropertiesLoader extends AsyncTaskCallbacks<Void, List<Property>> {

  @Override
  protected final List<Property> doInBackground(Void... params) {
    return loadPublishedProperties();
  }

  public PublishedPropertiesLoader(Context context,
      AsyncTaskListener<List<Property>> listener) {
    this.context = context;
    setListener(listener);
  }

  private List<Property> loadPublishedProperties() {
    List<Property> properties = PropertiesDaoUtil.getPublishedPropertiesNoDb();

    // The helper is borrowed only on this fallback path, so its release sits in the same branch
    // and keeps get and release paired.
    if (properties == null) {
      DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context.getApplicationContext(),
          DatabaseHelper.class);
      try {
        // On SQLException, properties stays null.
        properties = PropertiesDaoUtil.getPublishedProperties(
            databaseHelper.getPropertiesDao());
      } catch (SQLException e) {
      } finally {
        if (databaseHelper != null) {
          OpenHelperManager.releaseHelper();
        }
      }
    }

    return properties;
  }
}
