/*
 * Exercises MessageGuestActivity and the message translations against a StandIn server seeded from
 * a JSON file. setUp resets stored preferences, points ApiClient at the server, logs the host in,
 * runs one SyncDataService pass to fill the ORMLite database, and then loads conversation 501.
 * Each sending test opens the screen with an Intent built the way the lists build it, types and
 * sends a message, and then runs the sync the screen started. The translation tests call
 * TranslationFetcher and TranslationRequest directly and wait on the main looper with idleUntil.
 * The order of the steps in setUp matters, because login and sync need the cleared helper and the
 * overridden URL first.
 */
package com.talranex.mobile.hosts.android.activities;

import static com.talranex.mobile.hosts.android.StandInTesting.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.StandInTesting;
import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.database.MessagesDaoUtil;
import com.talranex.mobile.hosts.android.database.SyncablesDaoUtil;
import com.talranex.mobile.hosts.android.database.UsersDaoUtil;
import com.talranex.mobile.hosts.android.representations.AppUser;
import com.talranex.mobile.hosts.android.representations.Conversation;
import com.talranex.mobile.hosts.android.representations.Message;
import com.talranex.mobile.hosts.android.representations.MessageUIData;
import com.talranex.mobile.hosts.android.representations.Review;
import com.talranex.mobile.hosts.android.representations.User;
import com.talranex.mobile.hosts.android.services.SyncDataService;
import com.talranex.mobile.hosts.android.util.ApiClient;
import com.talranex.mobile.hosts.android.util.PrefsStore;
import com.talranex.mobile.hosts.android.util.TranslationFetcher;
import com.talranex.mobile.hosts.android.util.TranslationRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandIn;

/** Writing to a guest from the lists, and the translations of guests' messages, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessageGuestActivityTest {
    private Application app;
    private StandIn standIn;
    private DatabaseHelper db;
    /**
     * The logged-in user returned by logIn; the 404 test reuses its session token, and
     * getSimpleMessage is asked how to show a message to it.
     */
    private AppUser host;
    /**
     * Row 501, which exists only after setUp's first sync; it is the conversation extra in every
     * open call and gives the guest id in the checkins test.
     */
    private Conversation conversation;
    /**
     * Kept so that tearDown can take the opened activity through pause, stop and destroy; it stays
     * null in tests that never call open.
     */
    private ActivityController<MessageGuestActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clears OpenHelperManager's static helper, so that the getHelper call below builds one
        // for this run's Application instead of reusing an earlier one.
        OpenHelperManager.setHelper(null);
        // A seed with a French guest's messages, one translated and one not.
        standIn = StandIn.start(0, new File("src/test/resources/message_seed.json"));
        PrefsStore.reset();
        // Every ApiClient request, the login and sync included, goes to the server just started;
        // this has to happen before logIn.
        ApiClient.setOverrideUrl(standIn.host());
        host = StandInTesting.logIn(app, standIn);
        db = OpenHelperManager.getHelper(app, DatabaseHelper.class);
        // The seeded conversation, guest 201 and messages 610 and 611 are read from the local
        // database later, so they must be pulled in here.
        sync(new Intent(app, SyncDataService.class));
        conversation = SyncablesDaoUtil.getEntityById(db.getConversationsDao(), 501);
    }

    @After
    public void tearDown() {
        // Null when the test never opened the screen, as in the translation tests.
        if (controller != null) {
            // The activity is destroyed before the helper is released and the server stopped, so
            // its lifecycle ends while both are still there.
            controller.pause().stop().destroy();
        }
        OpenHelperManager.releaseHelper();
        standIn.stop();
    }

    /**
     * One path runs both setUp's first sync and the intent that the screen itself started.
     */
    private void sync(Intent intent) throws Exception {
        StandInTesting.runSync(intent);
    }

    /** Opens the screen as the lists do, with the conversation and the given guest extra. */
    private MessageGuestActivity open(String extra, Object guest) {
        Intent intent = new Intent(app, MessageGuestActivity.class)
                .putExtra("com.talranex.mobile.hosts.android.extras.CONVERSATION", (Parcelable) conversation);
        // A Long guest is put as a long extra (the USER_ID form from the checkins list); anything
        // else is cast to Parcelable (the USER form from a booking row), so a guest that is
        // neither throws ClassCastException here.
        if (guest instanceof Long) {
            intent.putExtra(extra, (Long) guest);
        } else {
            intent.putExtra(extra, (Parcelable) guest);
        }
        // setup() takes the activity through create, start and resume, so its views can be found
        // and clicked at once.
        controller = Robolectric.buildActivity(MessageGuestActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Only types the text and clicks send; the activity does the checking, queueing, sync start
     * and finishing.
     */
    private static void send(MessageGuestActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.message_guest_text)).setText(text);
        activity.findViewById(R.id.message_guest_send).performClick();
    }

    /** Runs the sync the screen started; the message must then be on the stand-in and in the conversation. */
    private void assertSyncedIntoTheConversation(String body) throws Exception {
        // The screen does not send the message itself; it starts SyncDataService, and
        // getNextStartedService pops that intent so it can be run here.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SyncDataService.class.getName(), started.getComponent().getClassName());
        sync(started);
        // Scans every message that the server store returns from changedSince with a null second
        // argument, and keeps the last one whose body_for_sender matches the text.
        Map<String, Object> sent = null;
        for (Map<String, Object> message : standIn.store().changedSince("messages", null)) {
            if (body.equals(message.get("body_for_sender"))) {
                sent = message;
            }
        }
        assertNotNull(sent);
        // The message must have gone to guest 201, the guest these tests open, and must come from
        // sender 100.
        assertEquals(201L, sent.get("recipient_id"));
        assertEquals(100L, sent.get("sender_id"));
        // Once the sync has sent the message, the queue of new messages must be empty again.
        assertEquals(0, db.getNewMessagesDao().countOf());
        boolean shown = false;
        // The |= makes any matching message in conversation 501 enough, whatever its position.
        for (Message message : MessagesDaoUtil.getMessagesForConversation(db.getMessagesDao(), 501)) {
            shown |= body.equals(message.getBodyForSender());
        }
        assertTrue(shown);
    }

    private static String shownName(MessageGuestActivity activity) {
        return ((TextView) activity.findViewById(R.id.message_guest_name)).getText().toString();
    }

    @Test
    public void messageFromABookingRowIsQueuedThenSyncedIntoTheConversation() throws Exception {
        MessageGuestActivity activity = open("com.talranex.mobile.hosts.android.extras.USER",
                UsersDaoUtil.getUser(db.getUsersDao(), 201));
        assertEquals("Chloe Dupont", shownName(activity));
        send(activity, "The key is in the box by the door.");
        // The screen finishes on send, before any sync has run.
        assertTrue(activity.isFinishing());
        // Until the sync it waits in the queue that the main menu's offline banner counts
        assertEquals(1, db.getSignificantChangesCount());
        assertSyncedIntoTheConversation("The key is in the box by the door.");
    }

    @Test
    public void messageFromTheCheckinsListFindsTheGuestByIdAndIsSynced() throws Exception {
        // getWithUserId's value reaches open boxed as a Long, so it goes in as a long extra; the
        // screen must look the guest up by id and show the same name as the booking-row path.
        MessageGuestActivity activity = open("com.talranex.mobile.hosts.android.extras.USER_ID", conversation.getWithUserId());
        assertEquals("Chloe Dupont", shownName(activity));
        send(activity, "See you on Friday!");
        assertSyncedIntoTheConversation("See you on Friday!");
    }

    @Test
    public void emptyMessageOrOneWithAnEmailAddressShowsTheErrorAndQueuesNothing() throws Exception {
        // The literal is a Long, so open takes the USER_ID branch.
        MessageGuestActivity activity = open("com.talranex.mobile.hosts.android.extras.USER_ID", 201L);
        // Text made only of spaces counts as empty and brings the empty-message alert.
        send(activity, "   ");
        assertEquals(app.getString(R.string.empty_message_error_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A body that contains an email address fails the security check and gets its own alert,
        // not the empty-message one.
        send(activity, "Write to me at chloe@example.org");
        assertEquals(app.getString(R.string.security_check_fail_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Neither rejected send finishes the screen, queues a row or starts a sync.
        assertFalse(activity.isFinishing());
        assertEquals(0, db.getNewMessagesDao().countOf());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void frenchMessageIsShownTranslatedAndOneWithoutATranslationAsWritten() throws Exception {
        // A one-element array, so that the callback lambda can set it and idleUntil can poll it.
        final boolean[] done = { false };
        // Both messages are fetched in one call, with an empty review list; the callback runs once
        // the fetch is done.
        TranslationFetcher.fetchTranslations(app, () -> done[0] = true,
                Arrays.asList(SyncablesDaoUtil.getEntityById(db.getMessagesDao(), 610),
                        SyncablesDaoUtil.getEntityById(db.getMessagesDao(), 611)), new ArrayList<Review>());
        assertTrue(idleUntil(() -> done[0]));
        User guest = UsersDaoUtil.getUser(db.getUsersDao(), 201);
        Message translated = SyncablesDaoUtil.getEntityById(db.getMessagesDao(), 610);
        assertEquals("May we leave the bags before noon?",
                new MessageUIData(translated, null, guest, null, null).getSimpleMessage(true, host));
        Message untranslated = SyncablesDaoUtil.getEntityById(db.getMessagesDao(), 611);
        // The server has no translation for 611, so none is stored, and the same call falls back
        // to the body as written.
        assertNull(untranslated.getTranslation());
        assertEquals("Merci beaucoup !", new MessageUIData(untranslated, null, guest, null, null).getSimpleMessage(true, host));
    }

    @Test
    public void missingTranslationGets404() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("session_token", host.getSessionToken());
        params.put("api_secret", ApiClient.apiSecret);
        // Builds the translation URL for message 611 with the session token and the API secret as
        // parameters; the first argument is null.
        String url = ApiClient.buildMessageTranslationUrl(null, SyncablesDaoUtil.getEntityById(db.getMessagesDao(), 611), params);
        final VolleyError[] error = { null };
        // Goes straight onto the Volley queue; the only listener given is the error listener,
        // which records the error.
        ApiClient.getRequestQueue(app).add(new TranslationRequest(url, null, e -> error[0] = e));
        assertTrue(idleUntil(() -> error[0] != null));
        // The missing translation arrives as an HTTP 404 in the VolleyError's network response.
        assertEquals(404, error[0].networkResponse.statusCode);
    }
}
