/*
 * Shared setup for the Robolectric tests. start launches a StandIn on the seed file and resets the
 * app's static state; logIn then stores a logged-in AppUser. idleUntil drives the main looper
 * while polling a condition, and runSync runs SyncDataService to its end. Call start before logIn,
 * and stop the returned StandIn after each test.
 */
package com.talranex.mobile.hosts.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.talranex.mobile.hosts.android.database.AppUserDaoUtil;
import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.representations.AppUser;
import com.talranex.mobile.hosts.android.services.SyncDataService;
import com.talranex.mobile.hosts.android.util.ApiClient;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.PrefsStore;

import java.io.File;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.simple.JSONObject;
import org.junit.Assert;
import org.robolectric.Robolectric;

import standin.StandIn;

/** Starts the server stand-in with stubs/seed.json and points the app at it, as the change-host screen does. */
public final class StandInTesting {
    /**
     * The seed host's login, which logIn and StartAppShot both use; store().login must accept it.
     */
    public static final String EMAIL = "host@example.com";
    public static final String PASSWORD = "host1234";

    private StandInTesting() {
    }

    public static StandIn start(Context context) throws Exception {
        // Port 0 lets the StandIn pick a free port; host() then gives the address the app is
        // pointed to.
        StandIn standIn = StandIn.start(0, new File("stubs/seed.json"));
        // The app's statics outlive a test: start each one logged out, on the stand-in.
        PrefsStore.reset();
        AppUtils.setCurrentUser(context, null);
        ApiClient.setOverrideUrl(standIn.host());
        return standIn;
    }

    /** Logs the seed host in on the stand-in and stores the AppUser, as the login screen does. */
    public static AppUser logIn(Context context, StandIn standIn) throws Exception {
        // The store answers with the device map; it is written back to JSON text because AppUser
        // is built from JSON.
        Map<String, Object> device = standIn.store().login(EMAIL, PASSWORD);
        AppUser user = new AppUser(JSONObject.toJSONString(device));
        // Released in finally, so a failed store still balances the getHelper.
        DatabaseHelper db = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            AppUserDaoUtil.storeAppUser(db.getAppUserDao(), user);
        } finally {
            OpenHelperManager.releaseHelper();
        }
        AppUtils.setCurrentUser(context, user);
        return user;
    }

    /** Runs the main looper (where Volley answers and local broadcasts arrive) until done, for 20 s at most. */
    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        // Deadline of 20000 ms. Each round idles the looper, checks done, then sleeps 20 ms so
        // background threads can post their results.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Runs the sync service for the intent, as the system would start it, until it stops. */
    public static void runSync(Intent intent) throws InterruptedException {
        // Runs one start command (flags 0, start id 1), then waits for isRunning to turn false;
        // the test fails if that takes more than 20 s.
        Robolectric.buildService(SyncDataService.class, intent).create().startCommand(0, 1);
        Assert.assertTrue("the sync did not stop", idleUntil(() -> !SyncDataService.isRunning()));
    }
}
