/*
 * Fills the database for the list tests. It clears the saved property, sort and tab choices, logs
 * in a host whose user id is 1, and adds guest user 50 and two properties owned by user 1. Each
 * property then gets one conversation for each entry of STATES, unless that state is skipped.
 * Every conversation's stay is stored as a Booking or as a BookingMessage, chosen by its state,
 * and its received time and stay dates are derived from its id. One archived conversation and one
 * unread guest message complete the data ListLoadTaskTest expects.
 */
package com.talranex.mobile.hosts.android.ui;

import android.content.Context;

import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.representations.AppUser;
import com.talranex.mobile.hosts.android.representations.Booking;
import com.talranex.mobile.hosts.android.representations.BookingMessage;
import com.talranex.mobile.hosts.android.representations.BookingUIData;
import com.talranex.mobile.hosts.android.representations.Conversation;
import com.talranex.mobile.hosts.android.representations.Message;
import com.talranex.mobile.hosts.android.representations.Property;
import com.talranex.mobile.hosts.android.representations.User;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.PrefsStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test data for the enquiry and booking lists: host 1 owns properties 1 and 2, and each holds one
 * conversation per state. Conversation p*100+k has state STATES[k-1]; a higher id was received
 * later and checks in later. Conversation 102 also has an unanswered guest message, the newest.
 */
public final class ListsSeed {

    /**
     * Indexed by k-1: k=1 is booking_requested and k=10 is availability_request_denied.
     */
    static final String[] STATES = {"booking_requested", "booking_accepted", "booking_cancelled",
            "booking_no_response", "booking_denied", "availability_requested", "express_enquiry",
            "booking_offered", "alternative_booking_offered", "availability_request_denied"};

    /** Stores the host and the seed, leaving out the states given (1-based). */
    public static void seed(final Context context, final DatabaseHelper helper, final int... skipped) throws Exception {
        // Cleared so that no choice saved earlier carries into this seed.
        PrefsStore.clearSelectedProperties(context);
        PrefsStore.clearSelectedSorting(context);
        PrefsStore.clearSelectedTabs(context);
        // The session id is 9 and the host user's id is 1, which is the user_id given to every
        // property and conversation.
        final AppUser host = new AppUser("{\"id\":9,\"session_token\":\"t\",\"user\":{\"id\":1,\"display_name\":\"Host\","
                + "\"user_type\":\"host\",\"currency_code\":\"EUR\",\"languages\":[\"en\"],\"email\":\"h@example.com\"}}");
        helper.getAppUserDao().create(host);
        AppUtils.setCurrentUser(context, host);
        // The guest on every conversation and the sender of the unread message.
        helper.getUsersDao().create(new User(map(50L, "2030-01-01T00:00:00", "first_name", "Ann", "last_name", "Lee")));
        for (long p = 1; p <= 2; p++) {
            final Property property = new Property(p);
            property.setUserId(1);
            property.setName(p == 1 ? "Sea house" : "Hill flat");
            // Property 1 gets 2 bedrooms and property 2 gets 1.
            property.setNumberOfProperBedrooms((int) (3 - p));
            helper.getPropertiesDao().create(property);
            for (int k = 1; k <= STATES.length; k++) {
                // binarySearch needs skipped in ascending order. With nothing skipped it returns
                // -1, so every state is stored.
                if (Arrays.binarySearch(skipped, k) < 0) {
                    conversation(helper, p * 100 + k, p, STATES[k - 1], false);
                }
            }
        }
        // An archived conversation is listed nowhere
        conversation(helper, 111, 1, "booking_requested", true);
        // Dated the day after every conversation, so it is the newest row; it belongs to
        // conversation 102, which is in booking_accepted.
        final Map<String, Object> message = map(5000L, "2030-01-02T00:00:00", "type", "Message::Simple",
                "recipient_conversation_id", 102L, "sender_conversation_id", 9102L, "sender_id", 50L,
                "body_for_recipient", "Hello", "unread", Boolean.TRUE);
        helper.getMessagesDao().create(new Message(message));
    }

    private static void conversation(final DatabaseHelper helper, final long id, final long propertyId,
            final String state, final boolean archived) throws Exception {
        // Minutes since midnight equal the id: 102 gives 01:42 and 210 gives 03:30, so a higher id
        // is always later.
        final String received = String.format("2030-01-01T%02d:%02d:00", id / 60, id % 60);
        // The stay's id 0 is replaced below. The check-in month is id/100 and the day is id%100,
        // with checkout ten days later: 102 stays 2031-01-02 to 2031-01-12, and 210 stays
        // 2031-02-10 to 2031-02-20.
        final Map<String, Object> stay = map(0L, received, "property_id", propertyId,
                "check_in_date", String.format("2031-%02d-%02d", id / 100, id % 100),
                "check_out_date", String.format("2031-%02d-%02d", id / 100, id % 100 + 10));
        final Map<String, Object> conv = map(id, received, "state", state, "property_id", propertyId,
                "with_user_id", 50L, "user_id", 1L, "archived", archived);
        // && binds before ||, so express_enquiry and every booking_ state except booking_offered
        // get a Booking with id 1000+id and status requested. All other states get a
        // BookingMessage with id 2000+id.
        if (state.startsWith("booking_") && !state.equals("booking_offered") || state.equals("express_enquiry")) {
            conv.put("booking_id", 1000 + id);
            stay.put("id", 1000 + id);
            stay.put("status", "requested");
            helper.getBookingsDao().create(new Booking(stay));
        } else {
            // An offer is a booking message of its own
            conv.put(state.endsWith("offered") ? "booking_offer_id" : "availability_request_id", 2000 + id);
            stay.put("id", 2000 + id);
            helper.getBookingMessagesDao().create(new BookingMessage(stay));
        }
        helper.getConversationsDao().create(new Conversation(conv));
    }

    private static Map<String, Object> map(final long id, final String createdAt, final Object... pairs) {
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", id);
        map.put("created_at", createdAt);
        // Keys and values alternate, so an odd count throws on the missing last value.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** The conversation id of each row, in list order. */
    public static List<Long> ids(final List<BookingUIData> rows) {
        final List<Long> ids = new ArrayList<Long>();
        for (final BookingUIData row : rows) {
            // A message row carries its conversation too, so one conversation can appear twice.
            ids.add(row.getConversation().getServerId());
        }
        return ids;
    }
}
