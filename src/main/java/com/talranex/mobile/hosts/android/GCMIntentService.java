package com.talranex.mobile.hosts.android;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.android.gcm.GCMBaseIntentService;
import com.talranex.mobile.hosts.android.representations.AppUser;
import com.talranex.mobile.hosts.android.services.SyncDataService;
import com.talranex.mobile.hosts.android.util.ApiClient;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.PrefsStore;
import com.talranex.mobile.hosts.android.util.PushNotificationBroadcastReceiver;

/**
 * The GCM callbacks, which the GCM client starts as {@code <package>.GCMIntentService}. A new
 * registration id becomes the device's push token on the server, an unregistration sends "NONE"
 * in its place, and a pushed message becomes the app's notification.
 */
public class GCMIntentService extends GCMBaseIntentService {

    /** The id of the one notification that every push updates. */
    public static final int TYPE_HTRIP = 1;

    /** Shows a push once the sync that the push starts has stored what it names (or has failed). */
    private static final PushNotificationBroadcastReceiver RECEIVER = new PushNotificationBroadcastReceiver();

    @Override
    protected void onRegistered(final Context context, final String registrationId) {
        sendPushToken(context, registrationId);
    }

    @Override
    protected void onUnregistered(final Context context, final String registrationId) {
        sendPushToken(context, "NONE");
    }

    @Override
    protected void onError(final Context context, final String errorId) {
        // Nothing to hand on: the server keeps the token it had.
    }

    /**
     * The message carries the pushed link ("uri"). It is synced first: the receiver then shows it,
     * as a notification or, with the app in front, as a dialog.
     */
    @Override
    protected void onMessage(final Context context, final Intent intent) {
        final String uri = intent.getStringExtra("uri");
        if (TextUtils.isEmpty(uri) || AppUtils.getCurrentUser(context) == null) {
            return;
        }
        synchronized (RECEIVER) {
            final IntentFilter filter = new IntentFilter("com.talranex.mobile.hosts.android.action.BADGE_RECOUNT");
            filter.addAction(SyncDataService.ACTION_ERROR_REPORT);
            // Registered once: a repeated registration would add it again
            LocalBroadcastManager.getInstance(context).unregisterReceiver(RECEIVER);
            LocalBroadcastManager.getInstance(context).registerReceiver(RECEIVER, filter);
            RECEIVER.pendingUri = uri;
            RECEIVER.pendingTitle = AppUtils.getPushDialogTitle(context, uri);
            RECEIVER.pendingId = System.currentTimeMillis();
        }
        AppUtils.startSyncService(context, false);
    }

    /** Without a logged-in user the token is kept, as registerPushToken keeps one it could not send. */
    private static void sendPushToken(final Context context, final String token) {
        final AppUser user = AppUtils.getCurrentUser(context);
        if (user != null) {
            ApiClient.registerPushToken(context, token, user);
        } else {
            PrefsStore.setGcmKey(context, token);
        }
    }
}
