/*
 * Each test starts the StandIn, logs the seed host in, holds a database helper for direct DAO
 * calls and sets up MainMenuActivity. tearDown waits for any sync, destroys the menu, releases the
 * helper and stops the server, in that order. Services the app starts are only recorded, so
 * runStartedSync takes the recorded intent and runs SyncDataService with it. The tests check the
 * enquiries badge, the tile navigation and the offline-messages banner, which follows the pending
 * NewMessage rows.
 */
package com.talranex.mobile.hosts.android.activities;

import static com.talranex.mobile.hosts.android.StandInTesting.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.StandInTesting;
import com.talranex.mobile.hosts.android.database.ConversationsDaoUtil;
import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.database.NewMessagesDaoUtil;
import com.talranex.mobile.hosts.android.database.SyncablesDaoUtil;
import com.talranex.mobile.hosts.android.representations.Conversation;
import com.talranex.mobile.hosts.android.representations.NewMessage;
import com.talranex.mobile.hosts.android.services.SyncDataService;
import com.talranex.mobile.hosts.android.ui.calendar.CalendarActivity;
import com.talranex.mobile.hosts.android.util.ApiClient;
import com.talranex.mobile.hosts.android.util.OfflineMessagesController;
import com.talranex.mobile.hosts.android.util.OfflineMessagesListener;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StandIn;

/** The main menu after a sync with the stand-in: the unread badge, the tiles and the offline banner. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {
    private Application app;
    private StandIn standIn;
    private DatabaseHelper db;
    /**
     * Kept as a controller so tests can pause and resume the menu.
     */
    private ActivityController<MainMenuActivity> menu;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        standIn = StandInTesting.start(app);
        StandInTesting.logIn(app, standIn);
        db = OpenHelperManager.getHelper(app, DatabaseHelper.class);
        menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
    }

    @After
    public void tearDown() throws Exception {
        // Waiting first means no sync is still running when the helper is released and the server
        // stops.
        idleUntil(() -> !SyncDataService.isRunning());
        menu.pause().stop().destroy();
        OpenHelperManager.releaseHelper();
        standIn.stop();
    }

    /** Runs the sync that the app asked for, until it ends. */
    private void runStartedSync() throws Exception {
        // The next recorded service start must be SyncDataService; otherwise the test fails here.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SyncDataService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(SyncDataService.class, intent).create().startCommand(0, 1);
        assertTrue(idleUntil(() -> !SyncDataService.isRunning()));
        // Its last report was sent before it stopped: let it arrive.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return menu.get().findViewById(id);
    }

    @Test
    public void theSyncRecountsTheBadgeToTheSumOfTheUnreadItems() throws Exception {
        TextView badge = (TextView) view(R.id.enquiries_badge);
        // A recount of the still empty tables hides the badge, whatever the counters held before.
        SyncablesDaoUtil.updateWithoutSync(db.getConversationsDao(), new ArrayList<Conversation>(), app, true);
        // The recount reaches the badge through the main looper, so the wait idles it.
        assertTrue(idleUntil(() -> badge.getVisibility() == View.GONE));
        // This only records the start; runStartedSync then runs the service.
        app.startService(new Intent(app, SyncDataService.class));
        runStartedSync();
        // Unread: a new booking, a confirmed booking's message, an expired booking and a new enquiry.
        assertTrue(idleUntil(() -> "4".equals(badge.getText().toString())));
        // The badge equals the sum of the six unread counters that ConversationsDaoUtil reports.
        assertEquals(4, ConversationsDaoUtil.getUnreadNewBookings() + ConversationsDaoUtil.getUnreadConfirmedBookings()
                + ConversationsDaoUtil.getUnreadExpiredBookings() + ConversationsDaoUtil.getUnreadNewEnquiries()
                + ConversationsDaoUtil.getUnreadConfirmedEnquiries() + ConversationsDaoUtil.getUnreadDeniedEnquiries());
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    @Test
    public void eachTileStartsItsScreen() {
        // tiles[i] must start screens[i]; the two arrays are read in step.
        int[] tiles = { R.id.main_enquiries, R.id.main_properties, R.id.main_calendar, R.id.main_checkins, R.id.main_help };
        Class<?>[] screens = { EnquiriesAndBookingsActivity.class, PropertiesActivity.class, CalendarActivity.class,
                CheckinsCheckoutsActivity.class, HelpSettingsActivity.class };
        for (int i = 0; i < tiles.length; i++) {
            view(tiles[i]).performClick();
            // Each check takes the started activity off the queue, so the next round sees the next
            // click's intent.
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void theBannerJoinsAnOverlayHolderAlreadyInTheMenu() {
        MainMenuActivity activity = menu.get();
        // Puts an overlay holder into view_holder before the banner is shown, which is the case
        // this test covers.
        LayoutInflater.from(activity).inflate(R.layout.view_overlay_holder, (ViewGroup) view(R.id.view_holder));
        OfflineMessagesController controller = new OfflineMessagesController();
        // The controller is given the activity and its inflater directly, because it is built here
        // rather than by a screen.
        controller.context = activity;
        controller.inflater = LayoutInflater.from(activity);
        // A result of 2 pending changes should give the plural label formatted with 2.
        new OfflineMessagesListener(controller, activity).onAsyncTaskCompleted(2L);
        assertEquals(app.getString(R.string.item_queue_label_plural, 2), ((TextView) view(R.id.offline_messages_txt)).getText().toString());
    }

    @Test
    public void changesMadeOfflineShowTheBannerWhoseSendButtonSyncsThem() throws Exception {
        app.startService(new Intent(app, SyncDataService.class));
        runStartedSync();
        // With the server stopped, each sync that a new message starts fails and leaves the
        // message queued.
        standIn.stop();
        NewMessagesDaoUtil.createNewMessageAndSync(db.getNewMessagesDao(), new NewMessage("See you at eight", 501, 100, 201), app);
        runStartedSync();
        NewMessagesDaoUtil.createNewMessageAndSync(db.getNewMessagesDao(), new NewMessage("Parking is free", 501, 100, 201), app);
        runStartedSync();

        // The menu counts the pending changes as it resumes; here the count runs at once and its result waits on the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        menu.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Two queued messages show the banner with the plural label for 2.
        assertEquals(View.VISIBLE, view(R.id.offline_messages).getVisibility());
        assertEquals(app.getString(R.string.item_queue_label_plural, 2), ((TextView) view(R.id.offline_messages_txt)).getText().toString());

        // Sent while the server is still down: the sync fails and the banner offers Send again.
        view(R.id.offline_messages_send).performClick();
        // The click starts a sync, which fails against the stopped server.
        runStartedSync();
        assertEquals(View.VISIBLE, view(R.id.offline_messages_send).getVisibility());
        assertEquals(View.GONE, view(R.id.offline_messages_progress).getVisibility());

        // Restarted on the same store, so the seed data and the login survive; the app is pointed
        // at its new address.
        standIn = StandIn.start(0, standIn.store());
        ApiClient.setOverrideUrl(standIn.host());
        view(R.id.offline_messages_send).performClick();
        // The progress view shows as soon as Send is clicked, before the sync has run.
        assertEquals(View.VISIBLE, view(R.id.offline_messages_progress).getVisibility());
        runStartedSync();
        assertEquals(View.VISIBLE, view(R.id.offline_messages_complete).getVisibility());
        // A successful sync empties the queue of new messages.
        assertEquals(0, db.getNewMessagesDao().countOf());

        // Resuming recounts the pending changes, now zero, which hides the banner.
        menu.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, view(R.id.offline_messages).getVisibility());
    }
}
