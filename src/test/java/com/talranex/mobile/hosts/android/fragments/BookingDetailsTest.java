/*
 * Drives BookingDetailsActivity under Robolectric over the rows ListsSeed stores, plus one plain
 * guest message on conversation 106. Each test calls open, which reads the property, user and
 * conversation rows and the enquiry or booking rows, passes them as parcelable extras, then idles
 * the main looper so the screen's loads land. setUp makes AsyncTasks run inline on the calling
 * thread, so the screen's saves and loads finish within pump. pump and waitFor advance the paused
 * looper before assertions read views, the database or started intents. tearDown walks the same
 * controller to destroyed and releases the ORMLite helper.
 */
package com.talranex.mobile.hosts.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.activities.AlternativeOfferActivity;
import com.talranex.mobile.hosts.android.activities.BookingDetailsActivity;
import com.talranex.mobile.hosts.android.activities.CancellationPolicyActivity;
import com.talranex.mobile.hosts.android.activities.MessageGuestActivity;
import com.talranex.mobile.hosts.android.activities.NotesActivity;
import com.talranex.mobile.hosts.android.activities.RejectEnquiryActivity;
import com.talranex.mobile.hosts.android.activities.WhatGuestKnowsActivity;
import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.representations.Booking;
import com.talranex.mobile.hosts.android.representations.BookingMessage;
import com.talranex.mobile.hosts.android.representations.CancellationPolicy;
import com.talranex.mobile.hosts.android.representations.Conversation;
import com.talranex.mobile.hosts.android.representations.Message;
import com.talranex.mobile.hosts.android.representations.Property;
import com.talranex.mobile.hosts.android.representations.TenantInfoSheet;
import com.talranex.mobile.hosts.android.representations.User;
import com.talranex.mobile.hosts.android.services.SyncDataService;
import com.talranex.mobile.hosts.android.ui.ListsSeed;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.type.Value;
import org.msgpack.type.ValueFactory;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/** Booking details as a list row opens them: conversation 106 is a new enquiry, 101 a booking request. */
@RunWith(RobolectricTestRunner.class)
public class BookingDetailsTest {
    /**
     * Prefix of every extra key the screens exchange; open and the assertions append the name, so
     * a renamed key on either side makes the lookups come back empty.
     */
    private static final String EXTRAS = "com.talranex.mobile.hosts.android.extras.";
    private Context context;
    private DatabaseHelper helper;
    private ActivityController<BookingDetailsActivity> controller;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Drops any helper still registered from an earlier test, so getHelper below builds a
        // fresh one for this test.
        OpenHelperManager.setHelper(null);
        // Runs each AsyncTask's background work at once on the calling thread, so the screen's
        // loads and saves complete during pump rather than on another thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        // Stores the shared rows that open and the tests look up by id, such as property 1, user
        // 50 and conversations 101 and 106.
        ListsSeed.seed(context, helper);
        // One plain message from user 50 into conversation 106; the new-enquiry test expects its
        // body on the details screen.
        final Map<String, Object> message = new HashMap<String, Object>();
        message.put("id", 5001L);
        message.put("created_at", "2030-01-03T00:00:00");
        message.put("type", "Message::Simple");
        message.put("recipient_conversation_id", 106L);
        message.put("sender_id", 50L);
        message.put("body_for_recipient", "Is the house free?");
        helper.getMessagesDao().create(new Message(message));
    }

    @After
    public void tearDown() {
        // Every test must call open before it ends, because this line uses the controller that
        // open sets.
        controller.pause().stop().destroy();
        // Balances the getHelper in setUp so the helper's use count goes back down.
        OpenHelperManager.releaseHelper();
    }

    /** Opens the details with the extras BookingListAdapter puts for a row of this conversation. */
    private Activity open(final long conversationId) throws Exception {
        // Property 1 and user 50 are the same for every conversation here; only the conversation
        // and its enquiry or booking differ.
        final Intent intent = new Intent(context, BookingDetailsActivity.class)
                .putExtra(EXTRAS + "PROPERTY", (Parcelable) helper.getPropertiesDao().queryForId(1L))
                .putExtra(EXTRAS + "USER", (Parcelable) helper.getUsersDao().queryForId(50L))
                .putExtra(EXTRAS + "CONVERSATION", (Parcelable) helper.getConversationsDao().queryForId(conversationId))
                .putExtra("com.talranex.mobile.hosts.android.Details.extra.view_details", true);
        // An enquiry travels as its booking message 2106, any other conversation as its booking at
        // 1000 plus the conversation id, so conversation 101 opens with booking 1101, which the
        // note test checks.
        if (conversationId == 106) {
            intent.putExtra(EXTRAS + "BOOKING_MESSAGE", (Parcelable) helper.getBookingMessagesDao().queryForId(2106L));
        } else {
            intent.putExtra(EXTRAS + "BOOKING", (Parcelable) helper.getBookingsDao().queryForId(1000 + conversationId));
        }
        // setup takes the activity through create, start, post-create, resume and visible; the
        // idle that follows lets the screen's loads post their results.
        controller = Robolectric.buildActivity(BookingDetailsActivity.class, intent).setup();
        pump();
        return controller.get();
    }

    /**
     * Moves the paused main looper's clock on by half a second and runs everything due in that
     * time, delayed posts included.
     */
    private static void pump() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Polls the condition, pumping the looper and sleeping 20 ms between checks, and fails with
     * "timed out" once ten seconds of wall-clock time pass without it holding.
     */
    private static void waitFor(final Callable<Boolean> condition) throws Exception {
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // The deadline is checked before each sleep, so a condition that turns true on the
            // last pump is still seen on the next call.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            pump();
        }
    }

    private static String text(final Activity activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the view, lets the looper run, and returns the next activity started without a
     * result, or null if none; each call takes one intent off the shadow's queue.
     */
    private static Intent click(final Activity activity, final int id) {
        activity.findViewById(id).performClick();
        pump();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void newEnquiryShowsItsDetailsAndMessages() throws Exception {
        final Activity activity = open(106);
        assertEquals("Enquiry", activity.getTitle().toString());
        assertEquals("Ann", text(activity, R.id.booking_user_name));
        assertEquals("Sea house", text(activity, R.id.booking_prop_name));
        assertEquals("New", text(activity, R.id.booking_status));
        assertEquals("10 nights", text(activity, R.id.booking_nights));
        assertEquals("Is the house free?", text(activity, R.id.booking_message_body));
    }

    @Test
    public void acceptMarksTheEnquiryAcceptedAndQueuesItForTheSync() throws Exception {
        // A one-element array lets the anonymous receiver set a flag that the test reads after the
        // accept.
        final boolean[] recount = new boolean[1];
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context c, final Intent intent) {
                recount[0] = true;
            }
        }, new IntentFilter("com.talranex.mobile.hosts.android.action.BADGE_RECOUNT"));
        final Activity activity = open(106);
        // The accept saves through a task, so the test waits for the stored booking message to
        // read "accept" before checking the rest.
        activity.findViewById(R.id.action_accept_enquiry).performClick();
        pump();
        waitFor(() -> "accept".equals(helper.getBookingMessagesDao().queryForId(2106L).getAcceptOrDeny()));
        final BookingMessage stored = helper.getBookingMessagesDao().queryForId(2106L);
        // The local-change flag is what lets the sync started below send this row.
        assertTrue(stored.iszSyncModifiedLocally());
        assertEquals("booking_offered", helper.getConversationsDao().queryForId(106L).getState());
        assertEquals("Accepted", text(activity, R.id.booking_status));
        // Accepting also broadcasts the badge recount that the receiver above records.
        assertTrue(recount[0]);
        // The sync service may be started after the save has landed, so the test waits for it
        // rather than checking at once.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        assertEquals(SyncDataService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void acceptOnBookedDatesAsksAndYesOpensTheAlternativeOffer() throws Exception {
        // Conversation 102's stay overlaps the enquiry's dates
        final Booking booked = helper.getBookingsDao().queryForId(1102L);
        // Marking conversation 102's booking accepted makes the enquiry's dates clash with a
        // confirmed stay, which turns accept into a warning dialog.
        booked.setStatus("accepted");
        helper.getBookingsDao().update(booked);
        final Activity activity = open(106);
        activity.findViewById(R.id.action_accept_enquiry).performClick();
        pump();
        // Robolectric keeps the most recent dialog, so this is the warning that the accept raised.
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Dates already booked", shadowOf(dialog).getTitle().toString());
        // Yes starts the alternative offer screen for a result, carrying the same booking message
        // 2106.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        final ShadowActivity.IntentForResult offer = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AlternativeOfferActivity.class.getName(), offer.intent.getComponent().getClassName());
        assertEquals(2106L, ((BookingMessage) offer.intent.getParcelableExtra(EXTRAS + "BOOKING_MESSAGE")).getServerId());
        // Only the offer screen is opened at this point; the enquiry itself is not yet accepted.
        assertFalse("accept".equals(helper.getBookingMessagesDao().queryForId(2106L).getAcceptOrDeny()));
    }

    @Test
    public void rejectOpensTheRejectScreenAndItsAnswerShowsDeclined() throws Exception {
        final Activity activity = open(106);
        // The reject screen is checked straight after the click, with no pump, so the click starts
        // it at once.
        activity.findViewById(R.id.action_reject_enquiry).performClick();
        final ShadowActivity.IntentForResult reject = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RejectEnquiryActivity.class.getName(), reject.intent.getComponent().getClassName());
        assertEquals(2106L, ((BookingMessage) reject.intent.getParcelableExtra(EXTRAS + "BOOKING_MESSAGE")).getServerId());
        // Sends an OK result back through the shadow, as the reject screen would, and the details
        // then show the enquiry as declined.
        shadowOf(activity).receiveResult(reject.intent, Activity.RESULT_OK, new Intent());
        pump();
        assertEquals("Declined", text(activity, R.id.booking_status));
    }

    @Test
    public void noteGuestAndMessageLinksStartTheirScreensWithThisBooking() throws Exception {
        final Map<String, Value> sheet = new HashMap<String, Value>();
        // A guest sheet with server id 7 owned by booking 1101, the booking that conversation 101
        // carries; the note and guest links must pass this sheet on.
        sheet.put("id", ValueFactory.createIntegerValue(7));
        sheet.put("created_at", ValueFactory.createRawValue("2030-01-01T00:00:00"));
        sheet.put("owner_id", ValueFactory.createIntegerValue(1101));
        sheet.put("first_name", ValueFactory.createRawValue("Anna"));
        helper.getTenantInfoSheetsDao().create(new TenantInfoSheet(sheet, true));
        final Activity activity = open(101);
        // Conversation 101 carries a booking rather than an enquiry, hence the other title.
        assertEquals("Booking", activity.getTitle().toString());

        // Each click takes the next started intent, so the three links are checked in the order
        // they fire.
        final Intent note = click(activity, R.id.booking_note_link);
        assertEquals(NotesActivity.class.getName(), note.getComponent().getClassName());
        assertEquals(1101L, ((Booking) note.getParcelableExtra(EXTRAS + "BOOKING")).getServerId());
        assertEquals(7L, ((TenantInfoSheet) note.getParcelableExtra(EXTRAS + "TIS")).getServerId());

        final Intent guest = click(activity, R.id.booking_guest_link);
        assertEquals(WhatGuestKnowsActivity.class.getName(), guest.getComponent().getClassName());
        assertEquals("Anna", ((TenantInfoSheet) guest.getParcelableExtra(EXTRAS + "TIS")).getDisplayedName(false));
        assertEquals(50L, ((User) guest.getParcelableExtra(EXTRAS + "USER")).getServerId());
        assertEquals(1L, ((Property) guest.getParcelableExtra(EXTRAS + "PROPERTY")).getServerId());

        final Intent message = click(activity, R.id.booking_message_link);
        assertEquals(MessageGuestActivity.class.getName(), message.getComponent().getClassName());
        assertEquals(101L, ((Conversation) message.getParcelableExtra(EXTRAS + "CONVERSATION")).getServerId());
    }

    @Test
    public void cancellationPolicyLineShowsTheBookingsPolicyAndOpensIt() throws Exception {
        // Stores two policies, ids 1200 and 1201; only the one named "moderate" matches the
        // booking, so the screen has to pick by name.
        final String[] names = {"flexible", "moderate"};
        for (int i = 0; i < names.length; i++) {
            final Map<String, Value> policy = new HashMap<String, Value>();
            policy.put("id", ValueFactory.createIntegerValue(1200 + i));
            policy.put("created_at", ValueFactory.createRawValue("2030-01-01T00:00:00"));
            policy.put("name", ValueFactory.createRawValue(names[i]));
            policy.put("title", ValueFactory.createRawValue("Title " + names[i]));
            policy.put("paragraphs", ValueFactory.createArrayValue(new Value[] {
                    ValueFactory.createRawValue("Refund " + names[i] + "."), ValueFactory.createRawValue("Then none.")}));
            helper.getCancellationPoliciesDao().create(new CancellationPolicy(policy, true));
        }
        // The booking of conversation 101 is pointed at the moderate policy before the screen
        // opens, so its line shows that policy's title.
        final Booking booking = helper.getBookingsDao().queryForId(1101L);
        booking.setCancellationPolicy("moderate");
        helper.getBookingsDao().update(booking);
        final Activity activity = open(101);
        assertEquals("Cancellation policy: Title moderate", text(activity, R.id.booking_cancellation_policy));

        final Intent intent = click(activity, R.id.booking_cancellation_policy);
        assertEquals(CancellationPolicyActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent is replayed into a real CancellationPolicyActivity to check that it
        // shows only the policy passed on.
        final Activity screen = Robolectric.buildActivity(CancellationPolicyActivity.class, intent).setup().get();
        final ViewGroup policies = (ViewGroup) screen.findViewById(R.id.cancellation_policies);
        assertEquals(1, policies.getChildCount());
        assertEquals("Title moderate", ((TextView) policies.findViewById(R.id.policy_title)).getText().toString());
        // The policy's paragraphs are shown joined by a blank line.
        assertEquals("Refund moderate.\n\nThen none.", ((TextView) policies.findViewById(R.id.policy_text)).getText().toString());
    }

    /** A rotation recreates the details, and the reject screen that they open, with the one fragment that each restores. */
    @Test
    public void aRotationKeepsOneFragmentOnTheDetailsAndTheRejectScreen() throws Exception {
        // Starting the reject screen first captures its intent, which the second half opens and
        // recreates.
        open(106).findViewById(R.id.action_reject_enquiry).performClick();
        final Intent reject = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // recreate saves state, destroys and rebuilds the activity; a restored fragment joined by
        // a freshly added one would make the count 2.
        controller.recreate();
        pump();
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.fragment_container)).getChildCount());
        final ActivityController<RejectEnquiryActivity> screen = Robolectric.buildActivity(RejectEnquiryActivity.class, reject)
                .setup().recreate();
        assertEquals(1, ((ViewGroup) screen.get().findViewById(R.id.fragment_container)).getChildCount());
        // The reject screen has its own controller, so it is torn down here; tearDown handles only
        // the details controller.
        screen.pause().stop().destroy();
    }
}
