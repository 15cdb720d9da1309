package standin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * The sync (services.SyncDataService).
 * GET sync.msgpack?since=...: every table's entities updated at or after since (all without it),
 * plus "deleted", the tombstones [{type, id}] not yet acknowledged, and "server_time".
 * POST sync.msgpack with "changes", a JSON object:
 *   "new": {table: [fields...]}        rows made on the device, created here with new ids; a new
 *                                      rate period overrides the property's others over its dates;
 *                                      an offer gets its request's guests and the estimate's prices;
 *   "updates": {table: [{id, ...}]}    fields changed on the device, merged into the entities;
 *   "deleted_unavailabilities": [id]   unavailabilities the device removed;
 *   "acked_deleted_items": [id]        tombstones the device has applied.
 */
final class SyncRoutes {

    private SyncRoutes() {
    }

    static final class Download extends Route {
        Download() {
            super("GET", "sync\\.msgpack", true);
        }

        @Override
        public Answer handle(Call call) {
            String since = call.params.get("since");
            if (since != null && since.length() == 0) {
                since = null;
            }
            Map<String, Object> answer = new LinkedHashMap<String, Object>();
            answer.put("server_time", Store.now());
            for (String table : call.store.tableNames()) {
                answer.put(table, call.store.changedSince(table, since));
            }
            answer.put("deleted", call.store.tombstones());
            return Answer.ok(answer);
        }
    }

    static final class Upload extends Route {
        Upload() {
            super("POST", "sync\\.msgpack", true);
        }

        @Override
        @SuppressWarnings("unchecked")
        public Answer handle(Call call) throws Exception {
            String text = call.params.get("changes");
            if (text == null) {
                return new Answer(400, null);
            }
            JSONObject changes = (JSONObject) new JSONParser().parse(text);
            Store store = call.store;
            int accepted = 0;
            JSONObject created = (JSONObject) changes.get("new");
            if (created != null) {
                for (Object table : created.keySet()) {
                    for (Object row : (JSONArray) created.get(table)) {
                        create(call, (String) table, new LinkedHashMap<String, Object>((JSONObject) row));
                        accepted++;
                    }
                }
            }
            JSONObject updates = (JSONObject) changes.get("updates");
            if (updates != null) {
                for (Object table : updates.keySet()) {
                    for (Object row : (JSONArray) updates.get(table)) {
                        Map<String, Object> fields = new LinkedHashMap<String, Object>((JSONObject) row);
                        long id = ((Number) fields.remove("id")).longValue();
                        if (store.update((String) table, id, fields) != null) {
                            accepted++;
                            answered(store, (String) table, id, fields);
                        }
                    }
                }
            }
            for (Object id : list(changes, "deleted_unavailabilities")) {
                store.remove("unavailabilities", ((Number) id).longValue());
                accepted++;
            }
            for (Object id : list(changes, "acked_deleted_items")) {
                store.acknowledge(((Number) id).longValue());
                accepted++;
            }
            Map<String, Object> answer = new LinkedHashMap<String, Object>();
            answer.put("accepted", accepted);
            return Answer.ok(answer);
        }

        private static List<?> list(JSONObject changes, String key) {
            JSONArray list = (JSONArray) changes.get(key);
            return list == null ? new JSONArray() : list;
        }

        /** Creates a device's row, filling in what the server derives for messages and offers. */
        private static void create(Call call, String table, Map<String, Object> fields) {
            Store store = call.store;
            if ("messages".equals(table)) {
                Map<String, Object> conversation = store.get("conversations", number(fields.get("sender_conversation_id")));
                fields.put("type", "Message::Simple");
                fields.put("body_for_recipient", fields.get("body_for_sender"));
                fields.put("unread", false);
                if (conversation != null) {
                    fields.put("property_id", conversation.get("property_id"));
                    fields.put("booking_id", conversation.get("booking_id"));
                    Map<String, Object> flag = new LinkedHashMap<String, Object>();
                    flag.put("contains_simple_message", true);
                    store.update("conversations", number(conversation.get("id")), flag);
                }
                store.create(table, fields);
            } else if ("booking_messages".equals(table)) {
                long conversationId = number(fields.remove("in_reply_to"));
                fields.put("is_reply_to", conversationId);
                fields.put("type", "Message::BookingOffered");
                fields.put("user_id", call.userId());
                Map<String, Object> property = store.get("properties", number(fields.get("property_id")));
                if (property != null) {
                    Map<String, Object> estimate = AlternativeOfferRoute.estimate(store, property, (String) fields.get("check_in_date"),
                            (String) fields.get("check_out_date"), amount(fields.get("total_price_of_stay_for_host_override")));
                    fields.put("total_price_of_stay_for_host", estimate.get("price"));
                    fields.put("total_price_of_stay", estimate.get("guest_amount"));
                    fields.put("currency_code", estimate.get("currency_code"));
                }
                Map<String, Object> conversation = store.get("conversations", conversationId);
                if (conversation != null) {
                    long requestId = number(conversation.get("availability_request_id"));
                    Map<String, Object> request = requestId > 0 ? store.get("booking_messages", requestId)
                            : store.get("bookings", number(conversation.get("booking_id")));
                    if (request != null) {
                        fields.put("number_of_guests", request.get("number_of_guests"));
                    }
                }
                Map<String, Object> offer = store.create(table, fields);
                Map<String, Object> state = new LinkedHashMap<String, Object>();
                state.put("state", "booking_offered");
                state.put("booking_offer_id", offer.get("id"));
                store.update("conversations", conversationId, state);
            } else {
                if ("rates".equals(table)) {
                    override(store, fields);
                }
                store.create(table, fields);
            }
        }

        /**
         * Clears the dates [start_date, end_date) of a new rate period from the property's other
         * periods, ends exclusive as RatesDaoUtil reads them: one wholly covered is removed, one
         * overlapping its start or end is cut back, and one straddling it is split in two. The app
         * deletes or overwrites periods only locally and counts on this.
         */
        private static void override(Store store, Map<String, Object> rate) {
            String start = (String) rate.get("start_date");
            String end = (String) rate.get("end_date");
            for (Map<String, Object> other : store.changedSince("rates", null)) {
                String otherStart = (String) other.get("start_date");
                String otherEnd = (String) other.get("end_date");
                if (number(other.get("property_id")) != number(rate.get("property_id"))
                        || otherStart.compareTo(end) >= 0 || otherEnd.compareTo(start) <= 0) {
                    continue;
                }
                long id = number(other.get("id"));
                Map<String, Object> dates = new LinkedHashMap<String, Object>();
                if (otherStart.compareTo(start) >= 0 && otherEnd.compareTo(end) <= 0) {
                    store.remove("rates", id);
                } else if (otherStart.compareTo(start) >= 0) {
                    dates.put("start_date", end);
                    store.update("rates", id, dates);
                } else {
                    dates.put("end_date", start);
                    store.update("rates", id, dates);
                    if (otherEnd.compareTo(end) > 0) {
                        other.put("start_date", end);
                        store.create("rates", other);
                    }
                }
            }
        }

        /** A host's answer to a booking or an enquiry moves its conversation on: the lists go by its state. */
        private static void answered(Store store, String table, long id, Map<String, Object> fields) {
            boolean booking = "bookings".equals(table);
            Object answer = booking ? fields.get("status") : fields.get("accept_or_deny");
            if (answer == null || !booking && !"booking_messages".equals(table)) {
                return;
            }
            for (Map<String, Object> conversation : store.changedSince("conversations", null)) {
                if (number(conversation.get(booking ? "booking_id" : "availability_request_id")) == id) {
                    boolean express = String.valueOf(conversation.get("state")).startsWith("express_enquiry");
                    String state = "accept".equals(answer) ? "booking_offered"
                            : "deny".equals(answer) ? "availability_request_denied"
                            : "accepted".equals(answer) ? "booking_accepted"
                            : "denied".equals(answer) ? (express ? "express_enquiry_declined" : "booking_denied") : null;
                    if (state != null) {
                        Map<String, Object> change = new LinkedHashMap<String, Object>();
                        change.put("state", state);
                        store.update("conversations", number(conversation.get("id")), change);
                    }
                }
            }
        }
    }
}
