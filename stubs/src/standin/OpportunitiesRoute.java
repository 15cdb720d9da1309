package standin;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The opportunities dashboard (util.OpportunitiesRequest): GET user/{id}/sqs.msgpack, the host's
 * figures worked out from the stored bookings, conversations, messages and reviews of the host's
 * own properties, in the keys that representations.Opportunities reads:
 *   speed_of_reply       [average seconds from a guest's first message to the host's first answer
 *                        (0 for none), the fast bound, the slow bound];
 *   review_scores        the rounded average review rating, 0 without reviews;
 *   confirming_bookings  [booking requests denied or left to lapse, booking requests answered];
 *   rate_of_reply        percent of requests (bookings and enquiries) still without an answer;
 *   replies_to_messages  percent of guests' plain messages that no host message followed;
 *   accepting_enquiries  percent of answered enquiries that were declined;
 *   cancellations        bookings cancelled by the host.
 * A host may only read their own figures: another user's id gets 403.
 */
final class OpportunitiesRoute extends Route {

    /** Answers within an hour are fast, within a day medium, later slow. */
    private static final long FAST_SECS = 3600;
    private static final long SLOW_SECS = 86400;
    private static final List<String> OFFERED = Arrays.asList("booking_offered", "alternative_booking_offered");
    private static final List<String> DECLINED = Arrays.asList("availability_request_denied", "express_enquiry_declined");

    OpportunitiesRoute() {
        super("GET", "user/(\\d+)/sqs\\.msgpack", true);
    }

    @Override
    public Answer handle(Call call) {
        long hostId = call.userId();
        if (Long.parseLong(call.match.group(1)) != hostId) {
            return new Answer(403, null);
        }
        Store store = call.store;
        Set<Long> own = new HashSet<Long>();
        for (Map<String, Object> property : store.changedSince("properties", null)) {
            if (number(property.get("user_id")) == hostId) {
                own.add(number(property.get("id")));
            }
        }

        long answeredBookings = 0, unconfirmed = 0, pendingBookings = 0, cancellations = 0;
        for (Map<String, Object> booking : rows(store, "bookings", own)) {
            String status = String.valueOf(booking.get("status"));
            if ("requested".equals(status)) {
                pendingBookings++;
            } else {
                answeredBookings++;
            }
            if ("denied".equals(status) || "no_response".equals(status)) {
                unconfirmed++;
            }
            if ("cancelled_by_host".equals(status)) {
                cancellations++;
            }
        }

        long accepted = 0, declined = 0, pendingEnquiries = 0;
        List<Map<String, Object>> conversations = rows(store, "conversations", own);
        for (Map<String, Object> conversation : conversations) {
            String state = String.valueOf(conversation.get("state"));
            long requestId = number(conversation.get("availability_request_id"));
            if (requestId == 0 && !state.startsWith("express_enquiry")) {
                continue;
            }
            Map<String, Object> request = store.get("booking_messages", requestId);
            Object answer = request == null ? null : request.get("accept_or_deny");
            if ("deny".equals(answer) || DECLINED.contains(state)) {
                declined++;
            } else if ("accept".equals(answer) || OFFERED.contains(state)) {
                accepted++;
            } else {
                pendingEnquiries++;
            }
        }

        // Per conversation: when the guest first wrote, and when the host answered after that
        long replySecs = 0, replies = 0, guestMessages = 0, unanswered = 0;
        List<Map<String, Object>> messages = store.changedSince("messages", null);
        List<Map<String, Object>> offers = store.changedSince("booking_messages", null);
        for (Map<String, Object> conversation : conversations) {
            long id = number(conversation.get("id"));
            Long asked = null;
            List<Long> answers = new ArrayList<Long>();
            for (Map<String, Object> message : messages) {
                if (number(message.get("recipient_conversation_id")) == id && number(message.get("recipient_id")) == hostId) {
                    long at = seconds(message.get("created_at"));
                    asked = asked == null ? at : Math.min(asked, at);
                } else if (number(message.get("sender_conversation_id")) == id && number(message.get("sender_id")) == hostId) {
                    answers.add(seconds(message.get("created_at")));
                }
            }
            for (Map<String, Object> offer : offers) {
                if (number(offer.get("is_reply_to")) == id) {
                    answers.add(seconds(offer.get("created_at")));
                }
            }
            Long answered = null;
            for (long at : answers) {
                if (asked != null && at >= asked && (answered == null || at < answered)) {
                    answered = at;
                }
            }
            if (answered != null) {
                replySecs += answered - asked;
                replies++;
            }
            for (Map<String, Object> message : messages) {
                if (number(message.get("recipient_conversation_id")) == id && number(message.get("recipient_id")) == hostId
                        && "Message::Simple".equals(message.get("type"))) {
                    guestMessages++;
                    long at = seconds(message.get("created_at"));
                    boolean followed = false;
                    for (long answerAt : answers) {
                        followed |= answerAt >= at;
                    }
                    unanswered += followed ? 0 : 1;
                }
            }
        }

        long reviews = 0, ratings = 0;
        for (Map<String, Object> review : rows(store, "reviews", own)) {
            reviews++;
            ratings += number(review.get("rating"));
        }

        Map<String, Object> figures = new LinkedHashMap<String, Object>();
        figures.put("speed_of_reply", Arrays.asList(replies == 0 ? 0 : replySecs / replies, FAST_SECS, SLOW_SECS));
        figures.put("review_scores", reviews == 0 ? 0 : Math.round((double) ratings / reviews));
        figures.put("confirming_bookings", Arrays.asList(unconfirmed, answeredBookings));
        figures.put("rate_of_reply", percent(pendingBookings + pendingEnquiries,
                answeredBookings + pendingBookings + accepted + declined + pendingEnquiries));
        figures.put("replies_to_messages", percent(unanswered, guestMessages));
        figures.put("accepting_enquiries", percent(declined, accepted + declined));
        figures.put("cancellations", cancellations);
        return Answer.ok(figures);
    }

    /** The table's entities that belong to one of the properties. */
    private static List<Map<String, Object>> rows(Store store, String table, Set<Long> properties) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> row : store.changedSince(table, null)) {
            if (properties.contains(number(row.get("property_id")))) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static double percent(long part, long whole) {
        return whole == 0 ? 0d : 100d * part / whole;
    }

    /** Seconds since the epoch of a time as the store keeps it, e.g. 2026-01-07T09:00:00Z. */
    private static long seconds(Object time) {
        return LocalDateTime.parse(String.valueOf(time).substring(0, 19)).toEpochSecond(ZoneOffset.UTC);
    }
}
