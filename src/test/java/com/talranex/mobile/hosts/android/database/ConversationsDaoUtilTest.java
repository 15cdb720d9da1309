/*
 * Tests ConversationsDaoUtil's unread counters and future-size queries, and
 * TenantInfoSheetsDaoUtil's lookup, on a Robolectric database. Rows are built from key/value maps.
 * The conversation helper also creates the bare Booking or BookingMessage rows that a conversation
 * links to, and the message helper links a message to a sender and a recipient conversation. The
 * counter test seeds one conversation per state, saves one message as read, waits for the
 * BADGE_RECOUNT broadcast and then reads the static counters. The other tests check which stays
 * count as future for host 7, and round-trip a tenant sheet through a Parcel.
 */
package com.talranex.mobile.hosts.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.talranex.mobile.hosts.android.representations.AppUser;
import com.talranex.mobile.hosts.android.representations.Booking;
import com.talranex.mobile.hosts.android.representations.BookingMessage;
import com.talranex.mobile.hosts.android.representations.Conversation;
import com.talranex.mobile.hosts.android.representations.Message;
import com.talranex.mobile.hosts.android.representations.Property;
import com.talranex.mobile.hosts.android.representations.TenantInfoSheet;
import com.talranex.mobile.hosts.android.util.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.type.Value;
import org.msgpack.type.ValueFactory;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ConversationsDaoUtilTest {

    /**
     * Owns property 70; property 71 belongs to user 8, so rows on property 71 are another host's.
     */
    private static final long HOST = 7L;
    /**
     * Check-out dates far after and far before any run, so the future tests do not depend on the
     * current day.
     */
    private static final String FUTURE = "2999-01-10";
    private static final String PAST = "2000-01-10";

    private Context context;
    private DatabaseHelper db;

    @Before
    public void openDatabase() throws Exception {
        context = RuntimeEnvironment.getApplication();
        db = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        // Both properties are created before every test; the helpers rely on them for ownership.
        db.getPropertiesDao().create(new Property(map("id", 70L, "user_id", HOST)));
        db.getPropertiesDao().create(new Property(map("id", 71L, "user_id", 8L)));
    }

    @After
    public void closeDatabase() {
        OpenHelperManager.releaseHelper();
    }

    @Test
    public void recountGivesTheUnreadConversationsOfEachCategory() throws Exception {
        // The counter getters below take no host argument; this is the only place the test names
        // the host for them.
        AppUtils.setCurrentUser(context, new AppUser(map("id", HOST, "locale", "en")));
        // Message arguments are the sender conversation, then the recipient conversation. So 11,
        // 12, 31, 41, 51 and 62 arrive in their conversation, while 21, 61 and 71 are sent from
        // it; ids such as 901 match no stored conversation.
        conversation(1, "booking_requested", 70, false, 101, 0);
        message(11, "Message::BookingRequested", 901, 1, true);
        // Kept so it can be marked read below, which leaves 11 as conversation 1's only unread
        // message.
        Message simple = message(12, "Message::Simple", 901, 1, true);
        conversation(2, "booking_accepted", 70, false, 102, 0);
        message(21, "Message::BookingAccepted", 2, 902, true);
        conversation(3, "booking_cancelled", 70, false, 103, 0);
        message(31, "Message::BookingCancelled", 903, 3, true);
        conversation(4, "express_enquiry", 70, false, 104, 0);
        message(41, "Message::ExpressEnquiry", 904, 4, true);
        conversation(5, "availability_requested", 70, false, 0, 201);
        // Created already read.
        message(51, "Message::AvailabilityRequested", 905, 5, false);
        conversation(6, "booking_offered", 70, false, 0, 202);
        message(61, "Message::BookingOffered", 6, 906, true);
        message(62, "Message::Simple", 906, 6, true);
        conversation(7, "availability_request_denied", 70, false, 0, 203);
        message(71, "Message::AvailabilityRequestDenied", 7, 907, true);
        // Archived, and another host's: neither is counted.
        conversation(8, "booking_requested", 70, true, 105, 0);
        message(81, "Message::BookingRequested", 908, 8, true);
        conversation(9, "booking_requested", 71, false, 106, 0);
        message(91, "Message::BookingRequested", 909, 9, true);

        // Reading the new booking's message recounts the badges.
        simple.setUnread(false);
        // A one-element array, so that the anonymous receiver can set it.
        final boolean[] recounted = {false};
        // Registered before the update, so the recount's broadcast cannot be sent before anyone
        // listens.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                recounted[0] = true;
            }
        }, new IntentFilter("com.talranex.mobile.hosts.android.action.BADGE_RECOUNT"));
        // Saves the read flag locally; the recount it sets off is reported by the local broadcast
        // registered above.
        SyncablesDaoUtil.updateWithoutSync(db.getMessagesDao(), Arrays.asList(simple), context, true);
        // Polls for up to ten seconds, idling the main looper every 10 ms so that a pending
        // broadcast is delivered; the counters are read only after the flag is set.
        for (long end = System.currentTimeMillis() + 10000; !recounted[0] && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(recounted[0]);

        // Archived conversation 8 and conversation 9 on property 71 must add nothing to these
        // counts.
        assertEquals(1, ConversationsDaoUtil.getUnreadNewBookings());
        assertEquals(1, ConversationsDaoUtil.getUnreadConfirmedBookings());
        assertEquals(1, ConversationsDaoUtil.getUnreadExpiredBookings());
        assertEquals(1, ConversationsDaoUtil.getUnreadNewEnquiries());
        assertEquals(1, ConversationsDaoUtil.getUnreadConfirmedEnquiries());
        // The denied enquiry's only message, 71, was sent from conversation 7.
        assertEquals(0, ConversationsDaoUtil.getUnreadDeniedEnquiries());
        assertEquals(2, ConversationsDaoUtil.getNewEnquiries());
        assertEquals(1, ConversationsDaoUtil.getUnreadNewExpressEnquiriesWithoutMessages());

        // Adjusts the cached count by the delta without a recount: 1 plus -1 gives 0.
        ConversationsDaoUtil.incrementUnreadNewBookings(-1);
        assertEquals(0, ConversationsDaoUtil.getUnreadNewBookings());
    }

    @Test
    public void futureSizesCountOnlyTheHostsStaysThatHaveNotEnded() throws Exception {
        // Bookings 101, 102 and 104 and request 201 end in the future; booking 103 and request 202
        // have ended.
        db.getBookingsDao().create(new Booking(map("id", 101L, "check_out_date", FUTURE)));
        db.getBookingsDao().create(new Booking(map("id", 102L, "check_out_date", FUTURE)));
        db.getBookingsDao().create(new Booking(map("id", 103L, "check_out_date", PAST)));
        db.getBookingsDao().create(new Booking(map("id", 104L, "check_out_date", FUTURE)));
        db.getBookingMessagesDao().create(new BookingMessage(map("id", 201L, "check_out_date", FUTURE)));
        db.getBookingMessagesDao().create(new BookingMessage(map("id", 202L, "check_out_date", PAST)));
        // Created after the dated bookings, so createIfNotExists in the helper keeps their
        // check-out dates.
        conversation(1, "booking_accepted", 70, false, 101, 0);
        // Archived, yet counted: the expected 2 is bookings 101 and 102, after past 103 and
        // another host's 104 are dropped.
        conversation(2, "booking_cancelled", 70, true, 102, 0);
        conversation(3, "booking_requested", 70, false, 103, 0);
        // Another host's booking.
        conversation(4, "booking_requested", 71, false, 104, 0);
        // Request 201 is the one future enquiry, and 202 has ended, which gives the expected 1.
        conversation(5, "availability_requested", 70, false, 0, 201);
        conversation(6, "availability_request_denied", 70, false, 0, 202);
        // The UTC "now" that the check-out dates are compared with.
        Date now = AppUtils.createUtcCalendar().getTime();

        assertEquals(2, ConversationsDaoUtil.getFutureBookingsSize(db.getConversationsDao(), db.getPropertiesDao(),
                db.getBookingsDao(), now, HOST));
        assertEquals(1, ConversationsDaoUtil.getFutureEnquiriesSize(db.getConversationsDao(), db.getPropertiesDao(),
                db.getBookingMessagesDao(), now, HOST));
        // Host 9 owns no property, so none of these rows counts.
        assertEquals(0, ConversationsDaoUtil.getFutureEnquiriesSize(db.getConversationsDao(), db.getPropertiesDao(),
                db.getBookingMessagesDao(), now, 9L));
    }

    @Test
    public void theGuestSheetIsFoundByItsBookingAndCrossesAParcel() throws Exception {
        Map<String, Value> sheet = new HashMap<String, Value>();
        sheet.put("id", ValueFactory.createIntegerValue(5L));
        sheet.put("created_at", ValueFactory.createRawValue("2014-01-02T10:00:00Z"));
        sheet.put("owner_id", ValueFactory.createIntegerValue(101L));
        sheet.put("first_name", ValueFactory.createRawValue("Ann"));
        sheet.put("last_name", ValueFactory.createRawValue("Lee"));
        sheet.put("mobile_phone", ValueFactory.createRawValue("+44 1"));
        sheet.put("city", ValueFactory.createRawValue("York"));
        // The sheet is built from msgpack values; its owner_id, 101, matches booking 101.
        db.getTenantInfoSheetsDao().create(new TenantInfoSheet(sheet, true));

        // Found through owner_id 101; the lookup with 5, the sheet's own id, returns null, so the
        // search is by owner and not by id.
        TenantInfoSheet found = TenantInfoSheetsDaoUtil.getTenantInfoSheetForBooking(db.getTenantInfoSheetsDao(), 101L);
        // true joins the first and last names with a space; false gives the first name only.
        assertEquals("Ann Lee", found.getDisplayedName(true));
        assertEquals("Ann", found.getDisplayedName(false));
        assertEquals(null, TenantInfoSheetsDaoUtil.getTenantInfoSheetForBooking(db.getTenantInfoSheetsDao(), 5L));

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(found, 0);
        // Rewinds to the start; otherwise the read would begin after the written data.
        parcel.setDataPosition(0);
        TenantInfoSheet copy = parcel.readParcelable(TenantInfoSheet.class.getClassLoader());
        assertEquals(101L, copy.getOwnerId());
        assertEquals("+44 1", copy.getMobilePhone());
        // With only the city set, the full address is the city followed by a space.
        assertEquals("York ", copy.getFullAddress());
    }

    /**
     * A zero booking or request id means no link and no extra row. createIfNotExists leaves alone
     * a row that a test created first with more fields.
     */
    private void conversation(long id, String state, long propertyId, boolean archived, long bookingId, long requestId)
            throws Exception {
        db.getConversationsDao().create(new Conversation(map("id", id, "state", state, "property_id", propertyId,
                "archived", archived, "booking_id", bookingId, "availability_request_id", requestId)));
        if (bookingId != 0) {
            db.getBookingsDao().createIfNotExists(new Booking(map("id", bookingId)));
        }
        if (requestId != 0) {
            db.getBookingMessagesDao().createIfNotExists(new BookingMessage(map("id", requestId)));
        }
    }

    /**
     * Returns the stored entity, so a caller can change it and write it back.
     */
    private Message message(long id, String type, long senderConversation, long recipientConversation, boolean unread)
            throws Exception {
        Message message = new Message(map("id", id, "type", type, "sender_conversation_id", senderConversation,
                "recipient_conversation_id", recipientConversation, "unread", unread));
        db.getMessagesDao().create(message);
        return message;
    }

    /**
     * Reads the arguments as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException,
     * a non-String key throws ClassCastException, and a repeated key keeps its last value.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
