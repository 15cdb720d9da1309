package com.talranex.mobile.hosts.android.ui;

import static com.talranex.mobile.hosts.android.StandInTesting.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.StandInTesting;
import com.talranex.mobile.hosts.android.activities.AlternativeOfferActivity;
import com.talranex.mobile.hosts.android.activities.EnquiriesAndBookingsActivity;
import com.talranex.mobile.hosts.android.activities.RejectBookingActivity;
import com.talranex.mobile.hosts.android.activities.RejectEnquiryActivity;
import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.representations.BookingMessage;
import com.talranex.mobile.hosts.android.representations.BookingUIData;
import com.talranex.mobile.hosts.android.services.SyncDataService;
import com.talranex.mobile.hosts.android.util.PrefsStore;

import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StandIn;

/**
 * The swipe-in actions of the enquiry and booking rows, on the stand-in's seed after a first sync:
 * each result reaches the app's tables, and the stand-in after the next sync.
 */
@RunWith(RobolectricTestRunner.class)
public class RowActionsTest {
    private Application app;
    private StandIn standIn;
    private DatabaseHelper db;
    private ActivityController<EnquiriesAndBookingsActivity> controller;
    private Activity list;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clears any helper left set earlier, so the helper opened below belongs to this test.
        OpenHelperManager.setHelper(null);
        // AsyncTask work runs on the calling thread; its results still wait for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        standIn = StandInTesting.start(app);
        StandInTesting.logIn(app, standIn);
        db = OpenHelperManager.getHelper(app, DatabaseHelper.class);
        sync();
    }

    @After
    public void tearDown() throws Exception {
        // Waits for any sync a test started, then tears down the list activity before the helper
        // is released.
        idleUntil(() -> !SyncDataService.isRunning());
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        OpenHelperManager.releaseHelper();
        standIn.stop();
    }

    private static Map<String, Object> fields(Object... pairs) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Turns SQLException into an unchecked exception, so callers, idleUntil conditions among them,
     * need not handle it.
     */
    private static <T> T find(Dao<T, Long> dao, long id) {
        try {
            return dao.queryForId(id);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private void sync() throws Exception {
        StandInTesting.runSync(new Intent(app, SyncDataService.class));
        // A sync that ends in any status other than finished fails the test here.
        assertEquals(SyncDataService.PROGRESS_FINISHED, PrefsStore.getSyncStatus(app));
    }

    private static void settle() {
        // Advances the paused main looper by half a second, running posted work and delayed work
        // that falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void openList(String tab) {
        // The tab is chosen through an extra named in full, for example enquiries_new or
        // bookings_conf.
        controller = Robolectric.buildActivity(EnquiriesAndBookingsActivity.class, new Intent(app, EnquiriesAndBookingsActivity.class)
                .putExtra("com.talranex.mobile.hosts.android.extras.EXTRA_VIEW_TAB", tab)).setup();
        list = controller.get();
        settle();
    }

    private List<BookingUIData> rows() {
        // Reads the adapter's row list rather than its views, so rows scrolled out of sight still
        // count.
        return ((BookingListAdapter) ((ListView) list.findViewById(R.id.bookings_list)).getAdapter()).bookings;
    }

    private int position(long conversationId, boolean message) {
        for (int i = 0; i < rows().size(); i++) {
            // A conversation can have both a booking row and a message row, so both the id and the
            // kind must match. -1 means there is no such row, which tests use to check that a row
            // was removed.
            if (rows().get(i).getConversation().getServerId() == conversationId && rows().get(i).isMessage() == message) {
                return i;
            }
        }
        return -1;
    }

    /** Swipes the row in to its actions and taps one. */
    private void tap(long conversationId, boolean message, int action) {
        ListView listView = (ListView) list.findViewById(R.id.bookings_list);
        // A ListView's children are only its visible rows, so the list position is made relative
        // to the first visible one; a row out of view yields null. Page 0 of the row's pager holds
        // its actions.
        View row = listView.getChildAt(position(conversationId, message) - listView.getFirstVisiblePosition());
        ((ViewPager) row.findViewById(R.id.view_pager)).setCurrentItem(0, false);
        settle();
        row.findViewById(action).performClick();
        settle();
    }

    /** Runs the screen that the row started for a result. */
    private <T extends Activity> T screen(Class<T> type) {
        // Peeked rather than taken, so handBack can still take the same started intent.
        Intent started = shadowOf(list).peekNextStartedActivityForResult().intent;
        assertEquals(type.getName(), started.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, started).setup().get();
        settle();
        return screen;
    }

    /** Hands the finished screen's result back to the list, as the platform does. */
    private void handBack(Activity screen) {
        assertTrue(screen.isFinishing());
        // Delivered against the intent the list started, so the list's onActivityResult gets the
        // screen's result code and data.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent,
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        settle();
    }

    /** The offer that the sync created on the stand-in in reply to the conversation (702 is the seed's). */
    private Map<String, Object> newOffer(long conversationId) {
        for (Map<String, Object> offer : standIn.store().changedSince("booking_messages", null)) {
            if (Long.valueOf(conversationId).equals(offer.get("is_reply_to")) && !Long.valueOf(702).equals(offer.get("id"))) {
                return offer;
            }
        }
        return null;
    }

    @Test
    public void acceptedEnquiryIsStoredAcceptedAndReachesTheStandIn() throws Exception {
        openList("enquiries_new");
        // Conversation 504 is a new enquiry whose own enquiry is booking message 700.
        tap(504, false, R.id.action_accept_enquiry);
        // The row leaves at once, but the write to booking message 700 may finish later, hence the
        // wait.
        assertEquals(-1, position(504, false));
        assertTrue(idleUntil(() -> "accept".equals(find(db.getBookingMessagesDao(), 700).getAcceptOrDeny())));
        sync();
        assertEquals("accept", standIn.store().get("booking_messages", 700).get("accept_or_deny"));
        assertEquals(Boolean.FALSE, standIn.store().get("messages", 605).get("unread"));
        assertEquals("booking_offered", standIn.store().get("conversations", 504).get("state"));
        assertEquals("booking_offered", find(db.getConversationsDao(), 504).getState());
    }

    @Test
    public void enquiryForBookedDatesAsksThenOffersAnAlternative() throws Exception {
        // The enquiry asks for the cottage on dates of its accepted stay
        standIn.store().update("conversations", 504, fields("property_id", 2L));
        standIn.store().update("booking_messages", 700, fields("property_id", 2L));
        // Booking 301's dates are set to overlap the enquiry's, so the accept check finds the
        // property booked.
        standIn.store().update("bookings", 301, fields("check_in_date", "2027-05-01T00:00:00Z", "check_out_date", "2027-05-09T00:00:00Z"));
        sync();
        openList("enquiries_new");
        tap(504, false, R.id.action_accept_enquiry);
        // Instead of accepting, the row asks whether a booking already exists.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.enquiry_booking_exists_title), shadowOf(ask).getTitle());
        // Choosing yes opens the alternative offer screen and leaves enquiry 700 unanswered.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        screen(AlternativeOfferActivity.class);
        assertEquals(null, find(db.getBookingMessagesDao(), 700).getAcceptOrDeny());
    }

    @Test
    public void anEnquiryWithTheSameCheckInAsAFreeOneIsStillCheckedForABooking() throws Exception {
        // Enquiry 505 asks for the studio from the same day as 504, but for longer, over its accepted stay
        standIn.store().update("conversations", 505, fields("state", "availability_requested", "property_id", 3L, "booking_offer_id", 0L));
        standIn.store().update("booking_messages", 701, fields("property_id", 3L, "check_in_date", "2027-05-01T00:00:00Z", "check_out_date", "2027-05-20T00:00:00Z"));
        standIn.store().update("bookings", 301, fields("property_id", 3L, "check_in_date", "2027-05-10T00:00:00Z", "check_out_date", "2027-05-15T00:00:00Z"));
        sync();
        openList("enquiries_new");
        // Accepting 504 first makes a free check on that check-in day happen before 505's check,
        // which must still find booking 301 inside the longer stay.
        tap(504, false, R.id.action_accept_enquiry);
        assertEquals(-1, position(504, false));
        tap(505, false, R.id.action_accept_enquiry);
        // 505 stays listed, and the booking-exists question is shown.
        assertTrue(position(505, false) >= 0);
        assertEquals(app.getString(R.string.enquiry_booking_exists_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void confirmedBookingReachesTheStandIn() throws Exception {
        openList("bookings_new");
        tap(500, false, R.id.action_confirm_booking);
        // Booking 300 of conversation 500 is written as accepted in the background.
        assertEquals(-1, position(500, false));
        assertTrue(idleUntil(() -> "accepted".equals(find(db.getBookingsDao(), 300).getStatus())));
        sync();
        assertEquals("accepted", standIn.store().get("bookings", 300).get("status"));
    }

    @Test
    public void rejectedBookingWithAMessageIsStoredRejectedAndTheStandInHoldsTheMessage() throws Exception {
        openList("bookings_new");
        tap(500, false, R.id.action_reject_booking);
        RejectBookingActivity reject = screen(RejectBookingActivity.class);
        ((EditText) reject.findViewById(R.id.reject_reason)).setText("Sorry, we are closed that week");
        reject.findViewById(R.id.reject_ok).performClick();
        // The reason typed on the reject screen is carried back to the list with the result.
        handBack(reject);
        assertEquals(-1, position(500, false));
        assertTrue(idleUntil(() -> "denied".equals(find(db.getBookingsDao(), 300).getStatus())));
        sync();
        assertEquals("denied", standIn.store().get("bookings", 300).get("status"));
        assertEquals("Sorry, we are closed that week", standIn.store().get("bookings", 300).get("rejection_reason"));
        assertEquals("booking_denied", standIn.store().get("conversations", 500).get("state"));
        assertEquals("booking_denied", find(db.getConversationsDao(), 500).getState());
    }

    @Test
    public void enquiryRejectedWithDatesInsideTheStayReachesTheStandIn() throws Exception {
        openList("enquiries_new");
        tap(504, false, R.id.action_reject_enquiry);
        RejectEnquiryActivity reject = screen(RejectEnquiryActivity.class);
        // DatePickerDialog months are zero-based, so 4 is May and the start becomes 2027-05-02.
        pickDate(reject, R.id.reject_unavailable_start, "reject_start", 2027, 4, 2);
        reject.findViewById(R.id.reject_ok).performClick();
        handBack(reject);
        assertEquals(-1, position(504, false));
        assertTrue(idleUntil(() -> "deny".equals(find(db.getBookingMessagesDao(), 700).getAcceptOrDeny())));
        sync();
        Map<String, Object> enquiry = standIn.store().get("booking_messages", 700);
        assertEquals("custom_unavailability", enquiry.get("reason_for_denial"));
        assertEquals("2027-05-02T00:00:00Z", enquiry.get("start_date"));
        assertEquals("2027-05-04T00:00:00Z", enquiry.get("end_date"));
    }

    @Test
    public void enquiryRejectedWithoutAReasonShowsTheScreensError() throws Exception {
        openList("enquiries_new");
        tap(504, false, R.id.action_reject_enquiry);
        RejectEnquiryActivity reject = screen(RejectEnquiryActivity.class);
        // With nothing chosen, the screen shows its error dialog and stays open without a result.
        reject.findViewById(R.id.reject_ok).performClick();
        assertEquals(app.getString(R.string.please_select_an_option_first_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(reject.isFinishing());
    }

    private static void pickDate(FragmentActivity screen, int field, String tag, int year, int month, int day) {
        screen.findViewById(field).performClick();
        settle();
        // Clicking the field opens the picker as a DialogFragment under the given tag.
        DatePickerDialog dialog = (DatePickerDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void alternativeOfferAtTheEstimatedPriceReachesTheStandIn() throws Exception {
        openList("enquiries_conf");
        tap(505, false, R.id.action_offer_alternative);
        // The estimate fills in after the screen opens, hence the wait below for the holder to
        // show and the price text to fill.
        AlternativeOfferActivity offer = screen(AlternativeOfferActivity.class);
        // Seven June nights at the flat's 120
        assertTrue(idleUntil(() -> offer.findViewById(R.id.offer_holder).getVisibility() == View.VISIBLE
                && ((TextView) offer.findViewById(R.id.money_receive)).getText().length() > 0));
        // 7 nights × 120 = 840.
        assertTrue(((TextView) offer.findViewById(R.id.money_receive)).getText().toString().contains("840"));
        offer.findViewById(R.id.offer_ok).performClick();
        handBack(offer);
        assertEquals(-1, position(505, false));
        sync();
        Map<String, Object> sent = newOffer(505);
        assertNotNull(sent);
        // The estimate is sent as the host's price override, for the flat, property 1.
        assertEquals(840L, ((Number) sent.get("total_price_of_stay_for_host_override")).longValue());
        assertEquals(1L, ((Number) sent.get("property_id")).longValue());
        // The stored offer, which its row shows, has the price and the guests of enquiry 701
        BookingMessage stored = find(db.getBookingMessagesDao(), ((Number) sent.get("id")).longValue());
        assertEquals(840.0, stored.getTotalPriceOfStayForHost(), 0.001);
        assertEquals(3, stored.getNumberOfGuests());
    }

    @Test
    public void alternativeOfferAtATypedPriceReachesTheStandIn() throws Exception {
        openList("bookings_exp");
        tap(503, false, R.id.action_offer_alternative);
        AlternativeOfferActivity offer = screen(AlternativeOfferActivity.class);
        // No rate covers the cottage in April, so the estimate finds it unavailable
        assertTrue(idleUntil(() -> app.getString(R.string.alternative_offer_property_not_available)
                .equals(((TextView) offer.findViewById(R.id.offer_blocker)).getText().toString())));
        // With the estimate blocked, the price is typed into the dialog that the edit button
        // opens.
        offer.findViewById(R.id.money_edit).performClick();
        AlertDialog price = ShadowAlertDialog.getLatestAlertDialog();
        EditText typed = (EditText) shadowOf(price).getView();
        typed.setText("450");
        price.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        offer.findViewById(R.id.offer_ok).performClick();
        handBack(offer);
        sync();
        Map<String, Object> sent = newOffer(503);
        assertNotNull(sent);
        assertEquals(450L, ((Number) sent.get("total_price_of_stay_for_host_override")).longValue());
        assertEquals(2L, ((Number) sent.get("property_id")).longValue());
        // Priced at the host's 450 (464 with the 3% commission), for the 3 guests of booking 303
        BookingMessage stored = find(db.getBookingMessagesDao(), ((Number) sent.get("id")).longValue());
        assertEquals(450.0, stored.getTotalPriceOfStayForHost(), 0.001);
        // 450 × 1.03 = 463.5, stored as 464.
        assertEquals(464.0, stored.getTotalPriceOfStay(), 0.001);
        assertEquals(3, stored.getNumberOfGuests());
    }

    @Test
    public void alternativeOfferEndingBeforeItStartsShowsTheScreensError() throws Exception {
        openList("enquiries_conf");
        tap(505, false, R.id.action_offer_alternative);
        AlternativeOfferActivity offer = screen(AlternativeOfferActivity.class);
        // Month 5 is June: a checkout of 2027-06-01 comes before the offer's check-in, so the
        // blocker asks for a check-in and OK leaves the screen open.
        pickDate(offer, R.id.checkout_time, "offer_checkout", 2027, 5, 1);
        assertEquals(app.getString(R.string.enter_alternative_checkin),
                ((TextView) offer.findViewById(R.id.offer_blocker)).getText().toString());
        offer.findViewById(R.id.offer_ok).performClick();
        assertFalse(offer.isFinishing());
    }

    @Test
    public void flagArchiveAndArchivedMessagePersistAndReachTheStandIn() throws Exception {
        // The accepted stay is over, so it can be archived
        standIn.store().update("bookings", 301, fields("check_in_date", "2020-01-05T00:00:00Z", "check_out_date", "2020-01-12T00:00:00Z"));
        sync();
        openList("bookings_conf");
        // The message id is read before its row is archived, because the row is gone afterwards.
        long messageId = rows().get(position(501, true)).getMessage().getServerId();
        tap(501, true, R.id.action_archive_message);
        assertEquals(-1, position(501, true));
        ListView listView = (ListView) list.findViewById(R.id.bookings_list);
        // Toggles the booking row's flag; the checks below expect it to end off.
        listView.getChildAt(position(501, false) - listView.getFirstVisiblePosition()).findViewById(R.id.flagged).performClick();
        tap(501, false, R.id.action_archive_booking);
        assertEquals(-1, position(501, false));
        // Archiving the message row hides the message from its recipient; both writes finish
        // later.
        assertTrue(idleUntil(() -> find(db.getConversationsDao(), 501).isArchived()
                && find(db.getMessagesDao(), messageId).isHiddenFromRecipient()));
        assertFalse(find(db.getConversationsDao(), 501).isFlagged());
        sync();
        assertEquals(Boolean.TRUE, standIn.store().get("conversations", 501).get("archived"));
        assertEquals(Boolean.FALSE, standIn.store().get("conversations", 501).get("flagged"));
        assertEquals(Boolean.TRUE, standIn.store().get("messages", messageId).get("hidden_from_recipient"));
    }

    @Test
    public void archivingABookingWhoseMessageRowIsScrolledAwayAboveRemovesBoth() throws Exception {
        standIn.store().update("bookings", 301, fields("check_in_date", "2020-01-05T00:00:00Z", "check_out_date", "2020-01-12T00:00:00Z"));
        sync();
        openList("bookings_conf");
        // The message row sits above its booking row.
        assertTrue(position(501, true) < position(501, false));
        // The list is one row high, scrolled to the booking
        ListView listView = (ListView) list.findViewById(R.id.bookings_list);
        // Before scrolling every row is visible, so the list position is also the child index.
        listView.getLayoutParams().height = listView.getChildAt(position(501, false)).getHeight();
        listView.requestLayout();
        settle();
        listView.setSelection(position(501, false));
        settle();
        assertEquals(position(501, false), listView.getFirstVisiblePosition());
        tap(501, false, R.id.action_archive_booking);
        // Both of 501's rows go, although the message row had no view.
        assertTrue(rows().isEmpty());
    }

    @Test
    public void anExpiredBookingWhoseStayIsOverOffersArchivingAndNoAlternative() throws Exception {
        // The stay is moved into the past, so the expired booking counts as over.
        standIn.store().update("bookings", 303, fields("check_in_date", "2020-01-05T00:00:00Z", "check_out_date", "2020-01-12T00:00:00Z"));
        sync();
        openList("bookings_exp");
        ListView listView = (ListView) list.findViewById(R.id.bookings_list);
        View row = listView.getChildAt(position(503, false) - listView.getFirstVisiblePosition());
        ((ViewPager) row.findViewById(R.id.view_pager)).setCurrentItem(0, false);
        settle();
        // On the action page, archiving is offered and an alternative is not.
        assertEquals(View.VISIBLE, row.findViewById(R.id.action_archive_booking).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.action_offer_alternative).getVisibility());
    }

    @Test
    public void removingARowKeepsTheRowsBelowExpandedToTheLast() {
        BookingListAdapter adapter = new BookingListAdapter(app, 0, 0, 0, 0, Locale.US, new AtomicBoolean(true), db);
        // The rows may be null, because only the way removeItem shifts expandedPositions is
        // checked.
        adapter.bookings = new ArrayList<BookingUIData>(Arrays.asList(null, null, null, null));
        adapter.expandedPositions.addAll(Arrays.asList(1, 3));
        // Removing position 0 lowers every later expanded position by one: {1, 3} becomes {0, 2}.
        adapter.removeItem(0);
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 2)), adapter.expandedPositions);
    }

    @Test
    public void aRotationKeepsOneFragmentOnTheOfferScreen() throws Exception {
        openList("enquiries_conf");
        tap(505, false, R.id.action_offer_alternative);
        // recreate() destroys and rebuilds the activity as a rotation would; a fragment added
        // again on recreation would leave two children.
        ActivityController<AlternativeOfferActivity> offer = Robolectric.buildActivity(AlternativeOfferActivity.class,
                shadowOf(list).peekNextStartedActivityForResult().intent).setup().recreate();
        settle();
        assertEquals(1, ((ViewGroup) offer.get().findViewById(R.id.fragment_container)).getChildCount());
        // tearDown only tears down the list, so this controller is closed here.
        offer.pause().stop().destroy();
    }
}
