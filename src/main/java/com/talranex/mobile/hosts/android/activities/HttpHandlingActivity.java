/*
 * Follows the same sync-then-dispatch flow as HtripHandlingActivity for a URI in the Intent data.
 * It shows the splash screen when signed out, and runs one forced, non-cancellable sync when the
 * received time is 0 or newer than the last successful sync. It then calls UriHandler once the
 * last successful sync has advanced. Unhandled URIs go to the main menu rather than to enquiries
 * and bookings.
 */
package com.talranex.mobile.hosts.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.PrefsStore;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;
import com.talranex.mobile.hosts.android.util.UriHandler;
import com.talranex.mobile.hosts.android.util.compat.HTActivity;

public class HttpHandlingActivity extends HTActivity {

    @SuppressWarnings("unused")
    private static final String TAG = HttpHandlingActivity.class.getSimpleName();

    /**
     * Built from HtripHandlingActivity's class name, so the key is the same string as that class's
     * extra and either one's received time is read the same way.
     */
    public static final String EXTRA_TIME_RECEIVED = HtripHandlingActivity.class.getName() + ".EXTRA_TIME_RECEIVED";

    private long mLastSync;
    private boolean mSyncStarted;
    private long mReceived;

    public HttpHandlingActivity()
    {
        super();
        mLastSync      = 0;
        mSyncStarted   = false;
        mReceived      = 0;
    }

    @Override
    protected void onCreate(final Bundle savedInstancestate) {
        super.onCreate(savedInstancestate);

        getSupportActionBar().hide();

        setContentView(R.layout.activity_htrip_handling);
        TypefaceUtils.applyFonts(this, findViewById(android.R.id.content));

        getWindow().setBackgroundDrawable(null);

        mReceived = getIntent().getLongExtra(EXTRA_TIME_RECEIVED, 0);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (AppUtils.getCurrentUser(this) == null) {
            AppUtils.startSplashWithReason(getApplicationContext(), null, null);

            finish();
        }
        else {
            final long lastSuccessfulSync = PrefsStore.getLastSuccessSync(this).getTimeInMillis();

            // Starts the sync screen at most once per instance. When the sync is skipped,
            // mLastSync stays 0, so any recorded sync time lets the URI through on this same
            // resume.
            if (!mSyncStarted && ((mReceived == 0) || (mReceived > lastSuccessfulSync))) {
                // Sync first:
                mLastSync = lastSuccessfulSync;

                final Intent syncIntent = new Intent(this, SyncScreenActivity.class);
                syncIntent.putExtra("com.talranex.mobile.hosts.android.SYNC_SCREEN_FORCE_SYNC", true);
                syncIntent.putExtra("com.talranex.mobile.hosts.android.SYNC_SCREEN_CAN_CANCEL", false);
                startActivity(syncIntent);

                mSyncStarted = true;
            }
            else {
                boolean handled = false;

                // Once return from sync test if there has been actually a new sync:
                if (lastSuccessfulSync > mLastSync) {
                    final Uri uri = getIntent().getData();

                    handled = (UriHandler.handle(this, uri) == UriHandler.Result.HANDLED);
                }

                if (!handled)
                {
                    // CLEAR_TOP removes any activities above an existing main menu in the task
                    // before it is shown.
                    final Intent intent = new Intent(this, MainMenuActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }

                finish();
            }
        }
    }


}
