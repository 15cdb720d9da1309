/*
 * Shows a full-screen progress screen while SyncDataService runs, then closes itself and, if
 * asked, opens the main menu. onCreate picks a rotating background image and builds the views and
 * two delayed runnables. onResume either skips the screen when the last successful sync is under
 * ten minutes old, or registers a local broadcast receiver, starts the service if it is not
 * running and replays the stored sync status. Progress broadcasts drive handleSyncProgress, which
 * updates the text and bars and reposts the timers, while error broadcasts open dialogs leading to
 * syncFinished or a session reset. onPause closes dialogs and unregisters the receiver, so each
 * resume builds a fresh one.
 */
package com.talranex.mobile.hosts.android.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.services.SyncDataService;
import com.talranex.mobile.hosts.android.util.compat.HTActivity;
import com.talranex.mobile.hosts.android.util.PrefsStore;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;

public class SyncScreenActivity extends HTActivity {
    private static final String TAG = SyncScreenActivity.class.getSimpleName();
    public static final String EXTRA_NEXT_MAIN = "com.talranex.mobile.hosts.android.SYNC_SCREEN_NEXT_MAIN";
    public static final String EXTRA_FORCE_SYNC = "com.talranex.mobile.hosts.android.SYNC_SCREEN_FORCE_SYNC";
    public static final String EXTRA_CAN_CANCEL = "com.talranex.mobile.hosts.android.SYNC_SCREEN_CAN_CANCEL";
    /**
     * Milliseconds after the latest progress update before the determinate bar is swapped for the
     * spinner; every update reposts the swap, so it only fires when progress stalls.
     */
    private static final int UPDATE_STEPPER_DURATION = 3000;
    /**
     * Milliseconds before the cancel button fades in; it is never posted on a first sync or when
     * cancelling is disabled.
     */
    private static final int CANCEL_SYNC_BTN_DELAY = 5000;
    private static final long ONE_MIN = 1 * 60 * 1000;
    private static final long ONE_HOUR = 60 * ONE_MIN;
    /**
     * Upper bound for the background image index; values outside 1 to 10 wrap back to 1.
     */
    private static final int MAX_SYNC_STATUS_TO_SHOW = 10;
    /**
     * Background image index; null means it must be loaded from PrefsStore and advanced by one,
     * and syncFinished saves it and sets it back to null.
     */
    private Integer syncsShown;
    private BroadcastReceiver mSyncReceiver = null;
    private LocalBroadcastManager mBroadcastManager = null;
    private boolean mNextMain = false;
    /**
     * True until PrefsStore reports a completed sync; recomputed on each resume, it blocks
     * cancelling and picks the first-time wording.
     */
    private boolean mSyncFirstTime = false;
    private boolean mCanCancel = true;
    private TextView mProgressReportView = null;
    private ProgressBar mProgressBar = null;
    private ProgressBar mProgressBarIndet = null;
    private Button mCancelSyncButton = null;
    private Handler mTimer = new Handler();
    private Runnable mProgressBarChanger = null;
    private Runnable mCancelSyncChanger = null;
    private Intent serviceIntent = null;
    /**
     * Milliseconds since the last successful sync, set only when onResume runs the skip check;
     * otherwise it keeps its earlier value, initially 0, which makes showCancelSyncAlert cancel
     * without asking.
     */
    private long mLastSyncDiff = 0;
    private AlertDialog cancelSyncAlert = null;
    private AlertDialog errorSyncAlert = null;
    private AlertDialog firstSyncAlert = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_sync_screen);
        TypefaceUtils.applyFonts(this, findViewById(android.R.id.content));
        getWindow().setBackgroundDrawable(null);

        // A new instance starts with a null field, so the stored index is loaded and advanced: a
        // stored 3 shows image sync_4.
        if(syncsShown == null) {
            syncsShown = PrefsStore.getSyncsShown(this);
            syncsShown++;
        }
        // Example: a stored 10 becomes 11, which is above MAX_SYNC_STATUS_TO_SHOW and wraps to 1;
        // zero or negative values also reset to 1.
        if(syncsShown <= 0 || syncsShown > MAX_SYNC_STATUS_TO_SHOW) {
            syncsShown = 1;
        }
        // The drawable is looked up by name at run time; an id of 0 means no such resource, so
        // sync_1 is used instead.
        int resId = AppUtils.getDrawableId(this,"sync_" + syncsShown);
        if(resId == 0) {
            Log.w(TAG, "No res found for sync_" + syncsShown);
            resId = R.drawable.sync_1;
        }
        ImageView bgImage = (ImageView)findViewById(R.id.sy_bg);
        bgImage.setImageResource(resId);

        mNextMain = getIntent().getBooleanExtra(EXTRA_NEXT_MAIN, false);
        mCanCancel = getIntent().getBooleanExtra(EXTRA_CAN_CANCEL, true);
        mProgressReportView = (TextView) findViewById(R.id.sy_status_details);
        mProgressBar = (ProgressBar) findViewById(R.id.sy_progress_bar);
        // Starting max of 4; handleSyncProgress replaces it with the step's own max when that
        // value is usable.
        mProgressBar.setMax(4);
        mProgressBarIndet = (ProgressBar) findViewById(R.id.sy_progress_bar_indeterminate);
        mCancelSyncButton = (Button) findViewById(R.id.sy_cancel_sync);
        mCancelSyncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCancelSyncAlert(false);
            }
        });

        // INVISIBLE keeps the button's layout space, so showing it later does not move other
        // views.
        mCancelSyncButton.setVisibility(View.INVISIBLE);

        // Posted by setTimer; when no progress arrives in time, the determinate bar gives way to
        // the spinner.
        mProgressBarChanger = new Runnable() {
            @Override
            public void run() {
                mProgressBar.setVisibility(View.GONE);
                mProgressBarIndet.setVisibility(View.VISIBLE);
            }
        };
        mCancelSyncChanger = new Runnable() {
            @Override
            public void run() {
                // Checked again when it runs, with the same condition setTimer used when posting
                // it.
                if(!mSyncFirstTime && mCanCancel) {
                    AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                    mCancelSyncButton.startAnimation(fadeInAnimation);
                    mCancelSyncButton.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // isSyncDone false means no sync has ever completed, so this run is a first sync and
        // cannot be cancelled.
        mSyncFirstTime = !PrefsStore.isSyncDone(this);
        Log.d(TAG,"mSyncFirstTime="+mSyncFirstTime);
        boolean forced = getIntent().getBooleanExtra(EXTRA_FORCE_SYNC,false);
        // The skip check applies only to a repeat sync that is neither forced nor already running.
        if(!mSyncFirstTime && !forced && !SyncDataService.isRunning()) {
            long lastSync = PrefsStore.getLastSuccessSync(this).getTimeInMillis();
            long now = AppUtils.createUtcCalendar().getTimeInMillis();
            //Snooze on newer sync...
            mLastSyncDiff = now - lastSync;
            // Example: a success 4 minutes ago gives 240000 ms, below the 600000 ms limit, so the
            // screen closes without syncing, opening the main menu first if requested.
            if(mLastSyncDiff < 1000 * 60 * 10) {
                if(mNextMain) {
                    startMainMenu();
                }
                // Returning here leaves the receiver unregistered, which is why onPause checks
                // mSyncReceiver for null.
                finish();
                return;
            }
        }
        //Show progress bar
        setTimer();
        //Register broadcast receivers
        mBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        // A new receiver is built on every resume because onPause unregisters and nulls the
        // previous one.
        mSyncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context,
                                  Intent intent) {
                // Progress broadcasts carry the step plus optional current and max counts that
                // default to 0, which handleSyncProgress treats as no measurable progress.
                if(intent.hasExtra("com.talranex.mobile.hosts.android.EXTRA_SYNC_PROGRESS")) {
                    handleSyncProgress(intent.getIntExtra("com.talranex.mobile.hosts.android.EXTRA_SYNC_PROGRESS", 0),
                            intent.getIntExtra("com.talranex.mobile.hosts.android.EXTRA_SYNC_STEP_DATA",0),
                        intent.getIntExtra("com.talranex.mobile.hosts.android.EXTRA_SYNC_STEP_MAX_DATA",0));
                }
                else if(intent.hasExtra("com.talranex.mobile.hosts.android.EXTRA_SYNC_ERROR")) {
                    int code = intent.getIntExtra("com.talranex.mobile.hosts.android.EXTRA_SYNC_ERROR", -5);
                    // These two codes are ignored and open no dialog.
                    if(code == SyncDataService.ERROR_OTHER_RUNNING || code == SyncDataService.ERROR_RETRYING) {
                        return;
                    }
                    showErrorAlert(code);
                }
            }
        };

        // Must come after mBroadcastManager and mSyncReceiver are set, since registration uses
        // both.
        registerSyncServiceListener();
        //Start sync if needed
        if(!SyncDataService.isRunning()) {
            // The service is started only when not running, so returning to this screen mid-sync
            // just reattaches the receiver.
            startSync();
        }
        // Replays the last stored step so the view matches a sync already under way; 0 or below
        // and PROGRESS_FINISHED are skipped, while any other value above 3 falls to the finished
        // branch.
        int status = PrefsStore.getSyncStatus(this);
        if(status > 0  && status != SyncDataService.PROGRESS_FINISHED) {
            handleSyncProgress(status, 0, 0);
        }
    }

    /**
     * Start the sync service.
     */
    private void startSync() {
        // Kept in a field so cancelSync can stop the service with the same intent.
        serviceIntent = new Intent(getApplicationContext(), SyncDataService.class);
        serviceIntent.putExtra("com.talranex.mobile.hosts.android.EXTRA_MULTIPLE_TRIALS", true);
        serviceIntent.putExtra("com.talranex.mobile.hosts.android.EXTRA_EXIT_ON_OTHER_RUNNING", true);
        startService(serviceIntent);
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dialogs are dismissed on pause and their fields cleared, so none stays open over a
        // paused activity.
        closeAlerts();
        //Remove broadcast listeners
        if(mSyncReceiver != null) {
            mBroadcastManager.unregisterReceiver(mSyncReceiver);
        }
        // Both are cleared so the next onResume builds and registers fresh ones.
        mSyncReceiver=null;
        mBroadcastManager=null;
    }

    /**
     * Schedule switching to the indeterminate progress bar and showing the cancel button.
     */
    private void setTimer() {
        // Removing first keeps at most one pending swap, so each progress update restarts the
        // countdown instead of stacking callbacks.
        mTimer.removeCallbacks(mProgressBarChanger);
        mTimer.postDelayed(mProgressBarChanger, UPDATE_STEPPER_DURATION);
        if(!mSyncFirstTime && mCanCancel) {
            mTimer.removeCallbacks(mCancelSyncChanger);
            mTimer.postDelayed(mCancelSyncChanger, CANCEL_SYNC_BTN_DELAY);
        }
    }

    /**
     * Listen on sync broadcasts.
     */
    private void registerSyncServiceListener() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talranex.mobile.hosts.android.SYNC_ACTION_PROGRESS_REPORT");
        filter.addAction("com.talranex.mobile.hosts.android.SYNC_ACTION_ERROR_REPORT");
        // Both actions go to one receiver, which tells them apart by their extras, not by action.
        mBroadcastManager.registerReceiver(mSyncReceiver, filter);
    }

    private void startMainMenu() {
        Intent intent = new Intent(this, MainMenuActivity.class);
        startActivity(intent);
    }

    /**
     * Handles different progress steps from Sync service.
     * @param step - progress step to handle
     * @param progress - current progress data (if any)
     * @param max - max progress data (if any)
     */
    private void handleSyncProgress(int step, int progress, int max) {
        // Steps 1 to 3 set the status text; every other value, including 0 and negatives, is
        // treated as finished.
        switch(step) {
            case(1): mProgressReportView.setText(R.string.sync_state_connecting);break;
            case(2): {
                if (mSyncFirstTime) {
                    mProgressReportView.setText(R.string.sync_state_loading_full);
                }
                else {
                    mProgressReportView.setText(R.string.sync_state_loading_latest);
                }
            }; break;
            case(3): {
                if (mSyncFirstTime) {
                    mProgressReportView.setText(R.string.sync_state_storing);
                }
                else {
                    mProgressReportView.setText(R.string.sync_state_updating);
                }
            }break;
            default: { // finished
                syncFinished();
                return;
            }
        }
        // Each real step shows the determinate bar again, undoing a swap the timer may already
        // have made.
        mProgressBarIndet.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        // Example: progress 30 with max 120 shows 30 of 120; a max of 0, or progress at or past
        // max, falls back to the spinner.
        if(max > 0 && max > progress) {
            mProgressBar.setMax(max);
            mProgressBar.setProgress(progress);
        }
        else {
            mProgressBar.setVisibility(View.GONE);
            mProgressBarIndet.setVisibility(View.VISIBLE);
        }
        // Hides the button again on a first sync or when cancelling is disabled.
        if(mSyncFirstTime || !mCanCancel) {
            mCancelSyncButton.setVisibility(View.INVISIBLE);
        }
        // Restarts both countdowns from this update.
        setTimer();
    }

    /**
     * Handle finished sync and switch to main menu if needed.
     */
    private void syncFinished() {
        // Stops the pending bar swap because the screen is closing.
        mTimer.removeCallbacks(mProgressBarChanger);
        if(mNextMain) {
            startMainMenu();
        }
        // A null index is saved as 0, which the next onCreate advances to 1.
        if(syncsShown==null) {
            syncsShown = 0;
        }
        PrefsStore.setSyncsShown(this, syncsShown);
        syncsShown = null;
        finish();
    }

    /**
     * Shows error alert when sync was unsuccessful.
     * @param error - error code to show in alert
     */
    private void showErrorAlert(final int error) {
        // Only one dialog is open at a time: any cancel, error or first-sync dialog is dismissed
        // first.
        closeAlerts();
        errorSyncAlert = new AlertDialog.Builder(SyncScreenActivity.this).create();
        // Back closes the dialog through the cancel listener below, but taps outside do not.
        errorSyncAlert.setCancelable(true);
        errorSyncAlert.setCanceledOnTouchOutside(false);
        if(error == SyncDataService.ERROR_NO_NETWORK) {
            errorSyncAlert.setTitle(R.string.sync_failed_no_network_title);
            errorSyncAlert.setMessage(getString(R.string.sync_failed_no_network_text));
        }
        else {
            errorSyncAlert.setTitle(R.string.sync_failed_no_connection_title);
            errorSyncAlert.setMessage(getString(R.string.sync_failed_no_connection_text));
        }
        errorSyncAlert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog , int which) {
                // OK and back act the same: a first sync moves on to the first-sync dialog, a
                // repeat sync finishes the screen as if done.
                if(mSyncFirstTime) {
                    showFirstTimeCancelAlert();
                }
                else {
                    syncFinished();
                }
            }
        });
        if(error == SyncDataService.ERROR_NO_NETWORK) {
            final String performAction;
            // The settings action depends on the SDK level, and the button is added only if some
            // activity handles it, since startActivity throws when none does.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                performAction = Settings.ACTION_SETTINGS;
            }
            else
            {
                performAction = Settings.ACTION_WIRELESS_SETTINGS;
            }
            if(AppUtils.isIntentHandled(this,performAction)) {
                errorSyncAlert.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface , int which) {
                        // Opening settings pauses this activity, and onPause then dismisses the
                        // dialog.
                        startActivity(new Intent(performAction));
                    }
                });
            }
        }

        errorSyncAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(mSyncFirstTime) {
                    showFirstTimeCancelAlert();
                }
                else {
                    syncFinished();
                }
            }
        });
        errorSyncAlert.show();
    }

    /**
     * Shows an alert if sync fails the first time.
     */
    private void showFirstTimeCancelAlert() {
        // Replaces any earlier first-sync dialog so only one is shown.
        if(firstSyncAlert != null) {
            firstSyncAlert.dismiss();
            firstSyncAlert = null;
        }
        firstSyncAlert = new AlertDialog.Builder(SyncScreenActivity.this).create();
        // Not cancelable, so OK is the only way out.
        firstSyncAlert.setCancelable(false);
        firstSyncAlert.setCanceledOnTouchOutside(false);
        firstSyncAlert.setTitle(R.string.need_to_sync_once_title);
        firstSyncAlert.setMessage(getString(R.string.need_to_sync_once_text));
        firstSyncAlert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK clears the session and restarts at the splash screen instead of continuing
                // without synced data.
                AppUtils.clearSession(getApplicationContext(), true, true);
                AppUtils.startSplashWithReason(SyncScreenActivity.this, null, null);
            }
        });
        firstSyncAlert.show();
    }

    /**
     * Shows cancel alert (for previously performed sync).
     * @param cancelRequested - if true, sync is started again when the user declines
     */
    private void showCancelSyncAlert(final boolean cancelRequested) {
        // Example: a last success 20 minutes ago is 1200000 ms, below 3600000, so the sync is
        // cancelled without asking; a value of 0 from a skipped check does the same.
        if(mLastSyncDiff < ONE_HOUR) {
            cancelSync();
            return;
        }
        closeAlerts();
        cancelSyncAlert = new AlertDialog.Builder(SyncScreenActivity.this).create();
        cancelSyncAlert.setCancelable(true);
        cancelSyncAlert.setCanceledOnTouchOutside(false);
        cancelSyncAlert.setTitle(R.string.skip_confirm_title);
        cancelSyncAlert.setMessage(getString(R.string.skip_confirm_text));
        cancelSyncAlert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelSync();
            }
        });
        cancelSyncAlert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The cancel button passes false, so declining only closes the dialog; true would
                // start the service again.
                if(cancelRequested) {
                    startSync();
                }
            }
        });
        cancelSyncAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(cancelRequested) {
                    startSync();
                }
            }
        });
        cancelSyncAlert.show();
    }

    /**
     * This method stops the service (if running) and continues to main menu if needed.
     */
    private void cancelSync() {
        // The intent is null when onResume found the service running and never called startSync; a
        // new intent naming the same service class is enough for stopService.
        if(serviceIntent == null) {
            serviceIntent = new Intent(getApplicationContext(),SyncDataService.class);
        }
        stopService(serviceIntent);
        // The main menu opens only for a repeat sync whose caller asked for it.
        if(!mSyncFirstTime && mNextMain) {
            startMainMenu();
        }
        finish();
    }

    /**
     * Close all running alerts in activity.
     */
    private void closeAlerts() {
        // Each dialog is dismissed and its field cleared so later null checks stay correct.
        if(cancelSyncAlert!=null) {
            cancelSyncAlert.dismiss();
            cancelSyncAlert = null;
        }
        if(errorSyncAlert!=null) {
            errorSyncAlert.dismiss();
            errorSyncAlert = null;
        }
        if(firstSyncAlert!=null) {
            firstSyncAlert.dismiss();
            firstSyncAlert = null;
        }
    }
}
