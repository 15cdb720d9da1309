/*
 * Lets the user pick the API host, either from preset radio buttons whose label text is the host
 * or from a free-text field. Pressing change resets preferences and points ApiClient at the chosen
 * host. It then clears the current user and the stored app user, marks sync as not done, restarts
 * at the splash screen and closes this screen. A DatabaseHelper is taken from OpenHelperManager in
 * onCreate and released in onDestroy.
 */
package com.talranex.mobile.hosts.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.database.AppUserDaoUtil;
import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.util.ApiClient;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.PrefsStore;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Change host activity.
 */
public class ChangeHostActivity extends SherlockActivity {

    /**
     * Selected host.
     */
    private String mSelectedHost = null;

    /**
     * Selected host id.
     */
    private int mSelectedHostId = 0;

    private DatabaseHelper dbHelper = null;
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_host);
        TypefaceUtils.applyFonts(this, findViewById(android.R.id.content));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSelectedHost = ApiClient.getHost();

        final RadioButton liveRb = (RadioButton) findViewById(R.id.ch_live);
        liveRb.setChecked(true);
        // Live is always preselected, whatever host is current. The id is set by hand because
        // setChecked runs before the listener below is registered, so the listener never hears of
        // it.
        mSelectedHostId = R.id.ch_live;

        RadioGroup selections = (RadioGroup) findViewById(R.id.ch_selections);
        selections.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                mSelectedHostId = checkedId;
            }
        });

        findViewById(R.id.ch_change).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                changeHost();
            }
        });
        
        // Get the Database Helper
        dbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
    }

    private void changeHost() {

        if (mSelectedHostId == R.id.ch_custom) {
            // The typed text is used as it stands, with no check here.
            mSelectedHost = ((EditText) findViewById(R.id.ch_custom_input)).getText().toString();
        } else {
            // For a preset, the checked radio button's label is the host string.
            mSelectedHost = ((RadioButton) findViewById(mSelectedHostId)).getText().toString();

        }
        // Restore defaults
        PrefsStore.reset();

        ApiClient.setOverrideUrl(mSelectedHost);

        // Make sure we reset user and token
        AppUtils.setCurrentUser(this, null);
        // Uses the dbHelper acquired at the end of onCreate.
        AppUserDaoUtil.deleteAppUser(dbHelper.getAppUserDao());

        PrefsStore.setSyncDone(this, false);

        AppUtils.startSplashWithReason(this, null, null);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean isHandled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }
        return isHandled;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases only if onCreate got a helper, balancing the getHelper call.
        if (dbHelper != null) {
            OpenHelperManager.releaseHelper();
        }
    }
}
