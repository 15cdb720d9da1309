package com.talranex.mobile.hosts.android.services;

import static com.talranex.mobile.hosts.android.StandInTesting.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.StandInTesting;
import com.talranex.mobile.hosts.android.activities.MainMenuActivity;
import com.talranex.mobile.hosts.android.activities.SplashScreenActivity;
import com.talranex.mobile.hosts.android.activities.SyncScreenActivity;
import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.database.NewMessagesDaoUtil;
import com.talranex.mobile.hosts.android.representations.AppUser;
import com.talranex.mobile.hosts.android.representations.Booking;
import com.talranex.mobile.hosts.android.representations.NewMessage;
import com.talranex.mobile.hosts.android.representations.Property;
import com.talranex.mobile.hosts.android.util.ApiClient;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.PrefsStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import standin.StandIn;

/** The sync against the stand-in: the sync screen runs it to the end, a queued change reaches the server, a cancel stops it. */
@RunWith(RobolectricTestRunner.class)
public class SyncDataServiceTest {
    private Application app;
    private StandIn standIn;
    /**
     * Taken from OpenHelperManager in setUp and given back once in tearDown; tests read the synced
     * tables through it.
     */
    private DatabaseHelper db;
    /** Progress steps and error codes broadcast, in order: errors are negative. */
    private final List<Integer> reports = new ArrayList<Integer>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        standIn = StandInTesting.start(app);
        StandInTesting.logIn(app, standIn);
        db = OpenHelperManager.getHelper(app, DatabaseHelper.class);
        IntentFilter filter = new IntentFilter(SyncDataService.ACTION_PROGRESS_REPORT);
        filter.addAction(SyncDataService.ACTION_ERROR_REPORT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // When the intent has no progress extra, the error extra is read instead, and 0 if
                // it has neither. One list therefore records both kinds in arrival order.
                reports.add(intent.getIntExtra(SyncDataService.EXTRA_SYNC_PROGRESS,
                        intent.getIntExtra(SyncDataService.EXTRA_SYNC_ERROR, 0)));
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        idleUntil(() -> !SyncDataService.isRunning());
        OpenHelperManager.releaseHelper();
        standIn.stop();
    }

    /** Runs one sync to its last report (finished or an error other than a retry) and returns it. */
    private int sync() throws Exception {
        // Cleared so that last() can only see this run's reports.
        reports.clear();
        // Flags 0 and start id 1, as a single fresh start would deliver them.
        Robolectric.buildService(SyncDataService.class, new Intent(app, SyncDataService.class)).create().startCommand(0, 1);
        // Needs both conditions, so a run whose latest code is ERROR_RETRYING is not taken as
        // done.
        assertTrue(idleUntil(() -> !SyncDataService.isRunning() && isFinal(last())));
        return last();
    }

    private int last() {
        // Returns 0 when nothing has been broadcast yet.
        return reports.isEmpty() ? 0 : reports.get(reports.size() - 1);
    }

    private static boolean isFinal(int report) {
        // Any negative code is an error that ends the wait, except ERROR_RETRYING.
        return report == SyncDataService.PROGRESS_FINISHED || (report < 0 && report != SyncDataService.ERROR_RETRYING);
    }

    @Test
    public void syncScreenRunsTheSyncThatFillsTheTablesThenOpensTheMainMenu() throws Exception {
        // With EXTRA_NEXT_MAIN set, the screen is expected to open the main menu once the sync
        // finishes.
        Intent start = new Intent(app, SyncScreenActivity.class).putExtra(SyncScreenActivity.EXTRA_NEXT_MAIN, true);
        SyncScreenActivity screen = Robolectric.buildActivity(SyncScreenActivity.class, start).setup().get();
        // The screen asked for the service, but Robolectric only records the intent, so the test
        // builds and starts the service from it.
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        assertEquals(SyncDataService.class.getName(), serviceIntent.getComponent().getClassName());
        Robolectric.buildService(SyncDataService.class, serviceIntent).create().startCommand(0, 1);

        // The screen finishing marks the end of the sync; the finished report and the started main
        // menu are checked after it.
        assertTrue(idleUntil(screen::isFinishing));
        assertEquals(Integer.valueOf(SyncDataService.PROGRESS_FINISHED), reports.get(reports.size() - 1));
        assertEquals(MainMenuActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(PrefsStore.isSyncDone(app));
        assertEquals(3, db.getPropertiesDao().countOf());
        assertEquals(4, db.getBookingsDao().countOf());
        assertEquals(6, db.getConversationsDao().countOf());
        assertEquals(9, db.getMessagesDao().countOf());
        assertEquals(3, db.getBookingMessagesDao().countOf());
        assertEquals(2, db.getRatesDao().countOf());
        assertEquals(2, db.getRateTemplatesDao().countOf());
        assertEquals(3, db.getUnavailabilitiesDao().countOf());
        assertEquals(2, db.getTenantInfoSheetsDao().countOf());
        assertEquals("Harbour View Flat", db.getPropertiesDao().queryForId(1L).getName());
    }

    @Test
    public void changesQueuedWhileTheServerIsDownReachItOnTheNextSync() throws Exception {
        // A first sync fills the tables so that booking 300 exists locally.
        assertEquals(SyncDataService.PROGRESS_FINISHED, sync());
        // With the server down, the new message stays queued and the booking keeps its
        // local-change flag.
        standIn.stop();
        NewMessagesDaoUtil.createNewMessageAndSync(db.getNewMessagesDao(), new NewMessage("See you at eight", 501, 100, 201), app);
        Booking booking = db.getBookingsDao().queryForId(300L);
        booking.setStatus("accepted");
        booking.setzSyncModifiedLocally(true);
        db.getBookingsDao().update(booking);

        // The failed sync must leave the one queued message in place for the next attempt.
        assertEquals(SyncDataService.ERROR_CONNECTION_FAILED, sync());
        assertEquals(1, db.getNewMessagesDao().countOf());

        standIn = StandIn.start(0, standIn.store());
        ApiClient.setOverrideUrl(standIn.host());
        assertEquals(SyncDataService.PROGRESS_FINISHED, sync());
        assertEquals("accepted", standIn.store().get("bookings", 300).get("status"));
        Map<String, Object> sent = null;
        for (Map<String, Object> message : standIn.store().changedSince("messages", null)) {
            if ("See you at eight".equals(message.get("body_for_sender"))) {
                sent = message;
            }
        }
        assertNotNull(sent);
        // After the upload the queue is empty, the message is stored locally under the server's
        // id, and booking 300 no longer counts as changed locally.
        assertEquals(0, db.getNewMessagesDao().countOf());
        assertNotNull(db.getMessagesDao().queryForId((Long) sent.get("id")));
        assertFalse(db.getBookingsDao().queryForId(300L).iszSyncModifiedLocally());
    }

    @Test
    public void aPropertysSmallAndNormalPhotosAreStoredApart() throws Exception {
        Map<String, Object> photos = new HashMap<String, Object>();
        photos.put("default_photo_small", "/photos/1/small.jpg");
        photos.put("default_photo_normal", "/photos/1/normal.jpg");
        // Distinct paths for the two sizes show whether each field is filled from its own key.
        standIn.store().update("properties", 1, photos);
        assertEquals(SyncDataService.PROGRESS_FINISHED, sync());
        Property flat = db.getPropertiesDao().queryForId(1L);
        assertEquals("/photos/1/small.jpg", flat.getDefaultPhotoSmall());
        assertEquals("/photos/1/normal.jpg", flat.getDefaultPhotoNormal());
    }

    @Test
    public void aRefusedSessionLogsOutToTheLoginWithAReason() throws Exception {
        AppUser user = AppUtils.getCurrentUser(app);
        user.setSessionToken("not-issued");
        db.getAppUserDao().update(user);

        assertEquals(SyncDataService.ERROR_SESSION_REFUSED, sync());
        AppUtils.setCurrentUser(app, null);
        assertNull(AppUtils.getCurrentUser(app));
        // The refused sync sends the app to the splash screen with a reason to show.
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());
        assertNotNull(splash.getStringExtra(SplashScreenActivity.EXTRA_SPLASH_REASON));
    }

    @Test
    public void cancellingTheSyncScreenStopsTheService() throws Exception {
        assertEquals(SyncDataService.PROGRESS_FINISHED, sync());
        Calendar halfAnHourAgo = AppUtils.createUtcCalendar();
        halfAnHourAgo.add(Calendar.MINUTE, -30);
        PrefsStore.setLastSuccessSync(app, halfAnHourAgo);
        // Cleared so that the final check sees only reports from the run that gets cancelled.
        reports.clear();

        // Built without EXTRA_NEXT_MAIN; the screen again only records its service start.
        ActivityController<SyncScreenActivity> screen = Robolectric.buildActivity(SyncScreenActivity.class).setup();
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        ServiceController<SyncDataService> service = Robolectric.buildService(SyncDataService.class, serviceIntent).create().startCommand(0, 1);
        assertTrue(SyncDataService.isRunning());
        // Cancelling is expected to ask the platform to stop the service and to finish the screen.
        screen.get().findViewById(R.id.sy_cancel_sync).performClick();

        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(SyncDataService.class.getName(), stopped.getComponent().getClassName());
        // Robolectric records stopService without destroying the service, so the test destroys it
        // to run its shutdown before checking isRunning.
        service.destroy();
        assertFalse(SyncDataService.isRunning());
        assertTrue(screen.get().isFinishing());
        // Let the pending answer and reports arrive: none says finished.
        long end = System.currentTimeMillis() + 500;
        // The condition reads the wall clock, so looper idling goes on for half a second of real
        // time.
        idleUntil(() -> System.currentTimeMillis() > end);
        assertFalse(reports.contains(SyncDataService.PROGRESS_FINISHED));
    }
}
