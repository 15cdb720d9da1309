/*
 * Stand-in for the GCM client library's GCMRegistrar (com.google.android.gcm), a push service that
 * the registry does not serve and that cannot be reached here. It is a stand-in, not the library:
 * register() makes a random local token instead of asking Google's servers, keeps it in the app's
 * SharedPreferences, and hands it to the app's <package>.GCMIntentService if there is one;
 * unregister() forgets it the same way. No message is ever pushed.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** Returns the current registration id, or "" when the device is not registered. */
    public static String getRegistrationId(Context context) {
        // Unlike the library, this stub keeps the stored id when the app's version code changes
        // instead of clearing it.
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        String regId = UUID.randomUUID().toString().replace("-", "");
        getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
        // The registration callback is started here directly, while the library waits for the GCM
        // service's reply.
        deliver(context, new Intent(GCMBaseIntentService.ACTION_REGISTRATION)
                .putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, regId));
    }

    public static void unregister(Context context) {
        String regId = getRegistrationId(context);
        getPreferences(context).edit().remove(PROPERTY_REG_ID).commit();
        deliver(context, new Intent(GCMBaseIntentService.ACTION_REGISTRATION)
                .putExtra(GCMBaseIntentService.EXTRA_UNREGISTERED, regId));
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Starts the app's GCMIntentService with the intent, if the app has that class. */
    private static void deliver(Context context, Intent intent) {
        String className = context.getPackageName() + ".GCMIntentService";
        try {
            Class.forName(className, false, context.getClassLoader());
        } catch (ClassNotFoundException e) {
            return;
        }
        intent.setClassName(context.getPackageName(), className);
        context.startService(intent);
    }
}
