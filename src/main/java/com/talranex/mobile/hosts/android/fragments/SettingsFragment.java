/*
 * Builds the settings screen: a push-notification toggle and two links, one to the booking terms
 * and one to the host cancellation policy. The toggle's starting state depends on whether GCM has
 * a registration id stored. Two click listeners then swap places on the checkbox after each tap,
 * so a tap registers or unregisters according to the current state. The sync callback is empty.
 */
package com.talranex.mobile.hosts.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.activities.BookingTermsActivity;
import com.talranex.mobile.hosts.android.activities.HostCancellationPolicyActivity;
import com.talranex.mobile.hosts.android.database.AppUserDaoUtil;
import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.representations.AppUser;
import com.talranex.mobile.hosts.android.util.ApiClient;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.PrefsStore;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;

public class SettingsFragment extends BaseSyncFragment {

  private static final String logTag = SettingsFragment.class.getSimpleName();
  /**
   * Kept as fields so that each listener can attach the other. Both are assigned in onCreateView
   * before either one is attached.
   */
  private View.OnClickListener unregisterListener;
  private View.OnClickListener registerListener;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.view_settings, container, false);
    TypefaceUtils.applyFonts(inflater.getContext(), layout);

    final String regId = GCMRegistrar.getRegistrationId(getActivity());
    final CheckedTextView checkBox = (CheckedTextView) AppUtils.findView(layout, R.id.settings_push_notifications);
    unregisterListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The listener is removed here and the opposite one is attached only at the end of the
        // click.
        checkBox.setOnClickListener(null);
        try {
          GCMRegistrar.unregister(getActivity());
        } catch (Exception e) {
          // If unregistering throws, the stored GCM key is cleared and the server is sent "NONE"
          // as the token for the stored app user, if there is one. If the database lookup fails
          // instead, "NONE" is stored locally as the key.
          final FragmentActivity activity = getActivity();

          PrefsStore.clearGcmKey(activity);
          DatabaseHelper databaseHelper = null;
          try {
            databaseHelper = OpenHelperManager.getHelper(activity, DatabaseHelper.class);
            AppUser user = AppUserDaoUtil.getAppUser(databaseHelper.getAppUserDao());
            if (user != null) {
              ApiClient.registerPushToken(activity, "NONE", user);
            }

          } catch (SQLException ex) {
            PrefsStore.setGcmKey(activity, "NONE");
          } finally {
            // The helper is released only when it was actually obtained.
            if (databaseHelper != null) {
              OpenHelperManager.releaseHelper();
            }
          }
        }
        // The box is unchecked whether unregister returned normally or the fallback ran.
        checkBox.setChecked(false);
        checkBox.setOnClickListener(registerListener);
      }
    };
    registerListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        checkBox.setOnClickListener(null);
        // GCM registration runs asynchronously, so the box is checked before any registration
        // result arrives.
        GCMRegistrar.register(getActivity(), "YOUR_GCM_SENDER_ID");
        checkBox.setChecked(true);
        checkBox.setOnClickListener(unregisterListener);
      }
    };

    if ("".equals(regId)) { // GCMRegistrar.getRegistrationId() returns "" when the device is not registered.
      checkBox.setChecked(false);
      checkBox.setOnClickListener(registerListener);
    } else {
      checkBox.setChecked(true);
      checkBox.setOnClickListener(unregisterListener);
    }

    TextView terms = (TextView) AppUtils.findView(layout, R.id.settings_terms);
    terms.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(getActivity(), BookingTermsActivity.class);
        getActivity().startActivity(intent);
      }
    });

    // The view with the id settings_privacy opens the host cancellation policy screen.
    TextView cancellationPolicy = (TextView) AppUtils.findView(layout, R.id.settings_privacy);
    cancellationPolicy.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(getActivity(), HostCancellationPolicyActivity.class);
        getActivity().startActivity(intent);
      }
    });
    return layout;
  }

  @Override
  protected final void onSyncFinished() {
  }
}
