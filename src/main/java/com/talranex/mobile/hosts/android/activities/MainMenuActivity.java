/*
 * Home screen. Five buttons open the app's sections, and an unread-count badge is recomputed from
 * the conversations database whenever a local BADGE_RECOUNT broadcast arrives. onCreate also fills
 * an OfflineMessagesController with this context, the local broadcast manager, an inflater, the
 * menu's absolute top and a receiver for sync progress and error broadcasts. Each resume runs a
 * fresh OfflineMessagesAsyncTask reporting through a listener over that controller, and each pause
 * hides the offline messages view. onDestroy unregisters both receivers, cancels the task and
 * clears every reference.
 */
package com.talranex.mobile.hosts.android.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Log;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.database.ConversationsDaoUtil;
import com.talranex.mobile.hosts.android.ui.calendar.CalendarActivity;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.OfflineMessagesController;
import com.talranex.mobile.hosts.android.util.OfflineSyncReceiver;
import com.talranex.mobile.hosts.android.util.OfflineMessagesListener;
import com.talranex.mobile.hosts.android.util.async.OfflineMessagesAsyncTask;
import com.talranex.mobile.hosts.android.util.compat.HTActivity;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;

public class MainMenuActivity extends HTActivity {

    @SuppressWarnings("unused")
    private static final String TAG = MainMenuActivity.class.getSimpleName();
    /**
     * Recounts the badge on each BADGE_RECOUNT broadcast; registered in onCreate and unregistered
     * in onDestroy.
     */
    private BroadcastReceiver mBadgeRecountReceiver;
    private LocalBroadcastManager mBroadcastManager;

    /**
     * Shared state for the offline messages feature: its fields are set here and read by the
     * receiver, listener and task. onCreate must have run before onResume and onPause dereference
     * it.
     */
    private OfflineMessagesController mOfflineMessagesProvider;

    public MainMenuActivity() {
        super();
        mBadgeRecountReceiver = null;
        mBroadcastManager = null;
        mOfflineMessagesProvider = null;
    }

    @Override
    protected void onCreate(final Bundle savedInstancestate) {
        super.onCreate(savedInstancestate);

        getSupportActionBar().hide();

        setContentView(R.layout.activity_main);
        TypefaceUtils.applyFonts(this, findViewById(android.R.id.content));

        getWindow().setBackgroundDrawable(null);

        findViewById(R.id.main_enquiries).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final Intent intent = new Intent(getApplicationContext(), EnquiriesAndBookingsActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.main_properties).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final Intent intent = new Intent(getApplicationContext(), PropertiesActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.main_calendar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final Intent intent = new Intent(getApplicationContext(), CalendarActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.main_checkins).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final Intent intent = new Intent(getApplicationContext(), CheckinsCheckoutsActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.main_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final Intent intent = new Intent(getApplicationContext(), HelpSettingsActivity.class);
                startActivity(intent);
            }
        });

        mBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

        mBadgeRecountReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Update badge display
                showBadge();
            }
        };


        IntentFilter filterIntent = new IntentFilter();
        filterIntent.addAction("com.talranex.mobile.hosts.android.action.BADGE_RECOUNT");

        mBroadcastManager.registerReceiver(mBadgeRecountReceiver, filterIntent);

        // Called once directly so the badge is correct before any broadcast arrives.
        showBadge();

        // Measure and lay out the holder so that the menu's absolute top can be computed.
        final View mainMenu = findViewById(R.id.view_holder);
        mainMenu.measure(View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.AT_MOST),
                         View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.AT_MOST));
        mainMenu.layout(0, 0, 0, 0);

        // The menu's absolute top is logged and becomes the controller's topMargin.
        final int totalHeight = AppUtils.getAbsoluteTop((ViewGroup)findViewById(R.id.main_menu));

        Log.d("Main menu topMargin[" + totalHeight + "]");


        mOfflineMessagesProvider = new OfflineMessagesController();
        final OfflineMessagesController controller = mOfflineMessagesProvider;
        controller.context = this;
        controller.broadcastManager = mBroadcastManager;
        controller.inflater = (LayoutInflater) controller.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        controller.topMargin = totalHeight;
        // If building or registering the sync receiver throws, the exception is ignored; onDestroy
        // checks syncReceiver for null before unregistering.
        try {
            controller.syncReceiver = new OfflineSyncReceiver(controller);
            IntentFilter syncFilter = new IntentFilter();
            syncFilter.addAction("com.talranex.mobile.hosts.android.SYNC_ACTION_PROGRESS_REPORT");
            syncFilter.addAction("com.talranex.mobile.hosts.android.SYNC_ACTION_ERROR_REPORT");
            controller.broadcastManager.registerReceiver(controller.syncReceiver, syncFilter);
        } catch (Exception e) {
        }
    }

    /**
     * The badge shows the sum of six unread counts, three for bookings and three for enquiries;
     * for example, 2 new enquiries and 1 confirmed booking give 3.
     */
    private void showBadge() {
        int newBookings = ConversationsDaoUtil.getUnreadNewBookings();
        int confBookings = ConversationsDaoUtil.getUnreadConfirmedBookings();
        int expired = ConversationsDaoUtil.getUnreadExpiredBookings();

        int newEnquiries = ConversationsDaoUtil.getUnreadNewEnquiries();
        int confEnquiries = ConversationsDaoUtil.getUnreadConfirmedEnquiries();
        int deniedEnquiries = ConversationsDaoUtil.getUnreadDeniedEnquiries();

        int enquiries = deniedEnquiries + newEnquiries + confEnquiries;
        int bookings = newBookings + confBookings + expired;

        AppUtils.setBadgeCount(enquiries + bookings, (TextView) findViewById(R.id.enquiries_badge));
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
    protected void onResume() {
        super.onResume();

        final OfflineMessagesController controller = mOfflineMessagesProvider;
        final Activity activity = (Activity) controller.context;
        final OfflineMessagesListener listener = new OfflineMessagesListener(controller, activity);
        // A new task is built on every resume because an AsyncTask instance can be executed only
        // once.
        controller.messagesTask = new OfflineMessagesAsyncTask(controller.context);
        controller.messagesTask.setListener(listener);
        AppUtils.executeAsyncTask(controller.messagesTask, new Void[0]);
    }


    @Override
    protected void onPause() {
        // Hides the offline messages view when leaving the screen; any exception from the lookup
        // is ignored.
        super.onPause();
        final OfflineMessagesController controller = mOfflineMessagesProvider;
        try {
            ((Activity) controller.context).findViewById(R.id.offline_messages).setVisibility(View.GONE);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The LocalBroadcastManager instance lives for the whole process, so without unregistering
        // here it would keep delivering to this destroyed activity and keep it referenced.
        mBroadcastManager.unregisterReceiver(mBadgeRecountReceiver);
        mBadgeRecountReceiver = null;

        mBroadcastManager = null;

        final OfflineMessagesController controller = mOfflineMessagesProvider;
        if (controller.broadcastManager != null && controller.syncReceiver != null) {
            controller.broadcastManager.unregisterReceiver(controller.syncReceiver);
        }
        controller.broadcastManager = null;
        // Any running task is cancelled with interruption allowed. The controller's context and
        // manager are cleared so nothing left over holds the destroyed activity.
        if (controller.messagesTask != null) {
            controller.messagesTask.cancel(true);
        }
        controller.messagesTask = null;
        controller.context = null;
        mOfflineMessagesProvider = null;
    }


}
