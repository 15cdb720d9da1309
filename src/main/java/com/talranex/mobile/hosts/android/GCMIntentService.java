package com.talranex.mobile.hosts.android;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gcm.GCMBaseIntentService;
import com.talranex.mobile.hosts.android.representations.AppUser;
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

    /** The message's extra counts, in the order PushNotificationBroadcastReceiver adds them. */
    private static final String[] COUNTS = { "enquiries", "bookings", "messages", "reviews", "express_enquiries" };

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
     * The message carries the pushed link ("uri"), an optional raw sound file name ("sound") and
     * optional counts of items the device has not synced yet.
     */
    @Override
    protected void onMessage(final Context context, final Intent intent) {
        final String uri = intent.getStringExtra("uri");
        if (TextUtils.isEmpty(uri)) {
            return;
        }
        final int[] counts = new int[COUNTS.length];
        for (int i = 0; i < COUNTS.length; i++) {
            try {
                counts[i] = Integer.parseInt(intent.getStringExtra(COUNTS[i]));
            } catch (NumberFormatException e) {
                counts[i] = 0;
            }
        }
        PushNotificationBroadcastReceiver.showNotification(context, uri, System.currentTimeMillis(),
                intent.getStringExtra("sound"), counts);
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
