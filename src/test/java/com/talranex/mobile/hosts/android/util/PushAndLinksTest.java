/*
 * Runs pushes and deep links through the app end to end under Robolectric, against a StandIn that
 * each test starts and logs into and that tearDown stops. Shadows of the application and of the
 * system services capture what the app starts. push() feeds an intent to GCMIntentService, waits
 * until a sync service has been queued and hands it to runStartedSync(), which runs
 * SyncDataService until it reports done. nextStarted() then takes the activities the app started,
 * in order, and checks each one's class. Notifications and dialogs are read from their shadows,
 * and the manifest's link filters from the package manager.
 */
package com.talranex.mobile.hosts.android.util;

import static com.talranex.mobile.hosts.android.StandInTesting.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.talranex.mobile.hosts.android.GCMIntentService;
import com.talranex.mobile.hosts.android.StandInTesting;
import com.talranex.mobile.hosts.android.activities.BookingDetailsActivity;
import com.talranex.mobile.hosts.android.activities.EnquiriesAndBookingsActivity;
import com.talranex.mobile.hosts.android.activities.HtripHandlingActivity;
import com.talranex.mobile.hosts.android.activities.HttpHandlingActivity;
import com.talranex.mobile.hosts.android.activities.PushNotificationsDialogActivity;
import com.talranex.mobile.hosts.android.activities.SyncScreenActivity;
import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.representations.Booking;
import com.talranex.mobile.hosts.android.representations.BookingMessage;
import com.talranex.mobile.hosts.android.representations.Conversation;
import com.talranex.mobile.hosts.android.services.SyncDataService;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;

/**
 * Pushes and links on the stand-in's seed: enquiry 700 is conversation 504's request, booking 300
 * conversation 500's, message 602 a guest's message in conversation 501.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAndLinksTest {
    /**
     * Prefix of the extra keys that the app's activities read, as in EXTRAS + "CONVERSATION".
     */
    private static final String EXTRAS = "com.talranex.mobile.hosts.android.extras.";
    private Application app;
    /**
     * A new StandIn is started in setUp and stopped in tearDown, so each test sees the seed plus
     * only its own changes.
     */
    private StandIn standIn;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // LocalBroadcastManager keeps the application of the test that used it first, and the push
        // receiver starts the dialog from that context: each test gets its own
        final Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        // With the static mInstance set to null, the next LocalBroadcastManager.getInstance builds
        // a new manager on this test's application.
        broadcasts.set(null, null);
        standIn = StandInTesting.start(app);
        StandInTesting.logIn(app, standIn);
        // Drops any services that starting and logging in queued, so that getNextStartedService
        // later returns the one the test itself triggers.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() throws Exception {
        // A sync still running would reach a StandIn that has already stopped, and it could spill
        // into the next test, so the wait for it to end comes before stop().
        idleUntil(() -> !SyncDataService.isRunning());
        standIn.stop();
    }

    /** Runs the sync that the app started last, to its end. */
    private void runStartedSync() throws Exception {
        // getNextStartedService removes the intent from the queue, so each call uses up one
        // started service.
        final Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(SyncDataService.class.getName(), sync.getComponent().getClassName());
        // Robolectric only records started services; building the service from the captured intent
        // and calling startCommand runs it as the system would.
        Robolectric.buildService(SyncDataService.class, sync).create().startCommand(0, 1);
        // The sync finishes off the test thread, so the test idles until the service has stopped
        // and the preferences mark the sync done; assertTrue fails if idleUntil reports that this
        // never happened.
        assertTrue(idleUntil(() -> !SyncDataService.isRunning() && PrefsStore.isSyncDone(app)));
    }

    /** Hands a push to the app as the GCM client does, and runs the sync that it starts. */
    private void push(final String uri) throws Exception {
        // RECEIVE is the action that GCMBaseIntentService passes to onMessage, and the uri extra
        // carries the link that the push points at.
        final Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("uri", uri);
        Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1);
        // peekNextStartedService leaves the intent queued, so runStartedSync can take it next.
        assertTrue(idleUntil(() -> shadowOf(app).peekNextStartedService() != null));
        runStartedSync();
    }

    /**
     * Takes the next activity the app started and fails unless it has the given class, so
     * activities must be taken in the order the app started them.
     */
    private Intent nextStarted(final Class<?> activity) {
        final Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void pushInTheBackgroundShowsANotificationWhoseTapOpensTheEnquiry() throws Exception {
        // The host read booking 300's request on the web: the enquiry is the one new item
        standIn.store().update("messages", 600, Collections.<String, Object>singletonMap("unread", false));
        final ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), Process.myPid(), null);
        // IMPORTANCE_SERVICE tells the app that its process is not in front, which is why this
        // push leads to a notification instead of the dialog of the foreground test.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));

        push("htrip://enquiry/700");

        final NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The sync's recount of the unread items, which the notification lists, comes last
        assertTrue(idleUntil(() -> shadowOf(notifications).getNotification(GCMIntentService.TYPE_HTRIP) != null));
        // TYPE_HTRIP serves as the notification id, so a later notification of the same type
        // replaces this one.
        final Notification notification = shadowOf(notifications).getNotification(GCMIntentService.TYPE_HTRIP);
        assertEquals("New enquiry", shadowOf(notification).getContentTitle().toString());
        // getSavedIntent gives the intent wrapped in the PendingIntent, that is, what a tap on the
        // notification would start.
        final Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HtripHandlingActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("htrip://enquiry/700", tap.getDataString());

        // Synced since the push: the tap opens the enquiry at once
        Robolectric.buildActivity(HtripHandlingActivity.class, tap).setup();
        final Intent details = nextStarted(BookingDetailsActivity.class);
        assertEquals(504L, ((Conversation) details.getParcelableExtra(EXTRAS + "CONVERSATION")).getServerId());
        assertEquals(700L, ((BookingMessage) details.getParcelableExtra(EXTRAS + "BOOKING_MESSAGE")).getServerId());
        // The flag chooses the details view, where a message link in
        // listAndMessageLinksOpenThemOthersFallBack sets view_messages instead.
        assertTrue(details.getBooleanExtra("com.talranex.mobile.hosts.android.Details.extra.view_details", false));
    }

    @Test
    public void eachNotificationsTapOpensItsOwnListTab() {
        // New bookings, then new enquiries, as the push receiver points the tap at their lists: the
        // second tap intent differs from the first only in its extras
        AppUtils.showNotification(app, GCMIntentService.TYPE_HTRIP, "Bookings", "Bookings", "", Collections.singletonList("2 new bookings"),
                HtripHandlingActivity.fallBackSpecificIntent(app, false, false), 1, null);
        AppUtils.showNotification(app, GCMIntentService.TYPE_HTRIP, "Enquiries", "Enquiries", "", Collections.singletonList("2 new enquiries"),
                HtripHandlingActivity.fallBackSpecificIntent(app, true, false), 2, null);
        // Both notifications use the TYPE_HTRIP id, so only the second is left. PendingIntent
        // counts intents that differ only in their extras as the same one, which is why the test
        // checks that the tap carries the second's enquiries_new rather than the first's tab.
        final Notification notification = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(GCMIntentService.TYPE_HTRIP);
        assertEquals("enquiries_new", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra(EXTRAS + "EXTRA_VIEW_TAB"));
    }

    @Test
    public void pushWithTheAppInFrontAsksAndYesOpensTheLink() throws Exception {
        // No background process importance is set here, so the app is taken to be in front and the
        // push starts PushNotificationsDialogActivity instead of posting a notification.
        push("htrip://booking/300");
        assertTrue(idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
        // Robolectric only records the started intent; building the activity from that intent is
        // what shows the dialog.
        Robolectric.buildActivity(PushNotificationsDialogActivity.class, nextStarted(PushNotificationsDialogActivity.class)).setup();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You have a new booking", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With an always-true condition, idleUntil only gives the work posted by the click a
        // chance to run before the assert.
        idleUntil(() -> true);
        assertEquals("htrip://booking/300", nextStarted(HtripHandlingActivity.class).getDataString());
    }

    @Test
    public void webLinkToABookingSyncsThenOpensItsDetails() throws Exception {
        final Map<String, Object> fields = new HashMap<String, Object>();
        fields.put("id", 300L);
        fields.put("property_id", 1L);
        // A Booking holding only id 300 and property 1, from which buildBookingUrl builds the web
        // link that HttpHandlingActivity receives.
        final Booking booking = new Booking(fields);
        final Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.buildBookingUrl(app, booking)));
        // The link arrives before any sync, so booking 300 is not yet stored on the device and the
        // activity first sends the user to a forced sync.
        final ActivityController<HttpHandlingActivity> link = Robolectric.buildActivity(HttpHandlingActivity.class, view).setup();
        assertTrue(nextStarted(SyncScreenActivity.class).getBooleanExtra(SyncScreenActivity.EXTRA_FORCE_SYNC, false));

        // The sync that the sync screen runs, then back to the link
        AppUtils.startSyncService(app, false);
        runStartedSync();
        // Pausing and resuming stands for the return from the sync screen; on resume the activity
        // looks the booking up again and now opens its details.
        link.pause().resume();
        final Intent details = nextStarted(BookingDetailsActivity.class);
        assertEquals(300L, ((Booking) details.getParcelableExtra(EXTRAS + "BOOKING")).getServerId());
        assertEquals(500L, ((Conversation) details.getParcelableExtra(EXTRAS + "CONVERSATION")).getServerId());
    }

    @Test
    public void listAndMessageLinksOpenThemOthersFallBack() throws Exception {
        // The seed's enquiries and messages must be in the local database before UriHandler can
        // resolve ids such as 602.
        AppUtils.startSyncService(app, false);
        runStartedSync();
        // A bare activity only gives UriHandler a context to start activities from.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        assertEquals(UriHandler.Result.HANDLED, UriHandler.handle(activity, Uri.parse("htrip://enquiry")));
        assertEquals("enquiries_new", nextStarted(EnquiriesAndBookingsActivity.class).getStringExtra(EXTRAS + "EXTRA_VIEW_TAB"));

        // A message link opens the message's whole conversation, here 501, at the messages view.
        assertEquals(UriHandler.Result.HANDLED, UriHandler.handle(activity, Uri.parse("htrip://message/602")));
        final Intent messages = nextStarted(BookingDetailsActivity.class);
        assertEquals(501L, ((Conversation) messages.getParcelableExtra(EXTRAS + "CONVERSATION")).getServerId());
        assertTrue(messages.getBooleanExtra("com.talranex.mobile.hosts.android.Details.extra.view_messages", false));

        // Links from outside reach the two activities
        assertEquals(HtripHandlingActivity.class.getName(), app.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse("htrip://booking/300")), 0).activityInfo.name);
        assertEquals(HttpHandlingActivity.class.getName(), app.getPackageManager().resolveActivity(new Intent(
                Intent.ACTION_VIEW, Uri.parse("https://www.holidayhost.example/en/pms/properties/1/bookings/300")), 0).activityInfo.name);

        // Both a null link and an id that is not stored on the device (999) give NOT_HANDLED,
        // which leaves the fallback to the caller.
        assertEquals(UriHandler.Result.NOT_HANDLED, UriHandler.handle(activity, null));
        assertEquals(UriHandler.Result.NOT_HANDLED, UriHandler.handle(activity, Uri.parse("htrip://booking/999")));
        // An unknown link from a push falls back to the lists
        Robolectric.buildActivity(HtripHandlingActivity.class, HtripHandlingActivity.intent(app, 1, "htrip://calendar/3")).setup();
        // nextStarted fails unless the lists came next, so a link type that HtripHandlingActivity
        // does not know cannot open anything else.
        nextStarted(EnquiriesAndBookingsActivity.class);
    }

    @Test
    public void theDialogThatARotationRestoresStillOpensTheLink() throws Exception {
        // The activity is started directly with the link and the title extra, in the form a push
        // uses, without going through a push.
        final Intent start = new Intent(app, PushNotificationsDialogActivity.class).setData(Uri.parse("htrip://booking/300"))
                .putExtra(PushNotificationsDialogActivity.EXTRA_DIALOG_TITLE, "You have a new booking");
        final ActivityController<PushNotificationsDialogActivity> controller =
                Robolectric.buildActivity(PushNotificationsDialogActivity.class, start).setup();
        // recreate() destroys and rebuilds the activity as a rotation would. The dialog is then
        // read from the fragment that the manager restored, so the test checks that this fragment
        // kept both the title and the link.
        controller.recreate();
        final AlertDialog dialog = (AlertDialog) ((DialogFragment) controller.get().getSupportFragmentManager()
                .getFragments().get(0)).getDialog();
        assertEquals("You have a new booking", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> true);
        assertEquals("htrip://booking/300", nextStarted(HtripHandlingActivity.class).getDataString());
    }
}
