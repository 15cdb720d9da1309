/*
 * Holds a host's performance figures, built from either a msgpack value map or a JSON string that
 * use the same keys, and exposes them through getters and setters. Both constructors read the same
 * values. The two percentages under accepting_enquiries and replies_to_messages pass through
 * clamping setters, while the rest are stored as read. The booking pair and the three reply-speed
 * values come from arrays, and a missing entry becomes 0. OpportunitiesUIData wraps an instance
 * and derives its display values from these fields.
 */
package com.talranex.mobile.hosts.android.representations;

import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.JsonUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.msgpack.type.Value;

public class Opportunities{

    /**
     * Read from accepting_enquiries and kept within 0 to 100 by its setter.
     */
    private double declinedEnquiriesPercent = 0.0d;

    private long cancellations = 0;

    /**
     * After either constructor it has two entries. OpportunitiesUIData.getBookingRejectionPercent
     * divides index 0 by index 1, and toString prints them as unconfirmed and total bookings.
     */
    private long[] bookings = null;

    private double unrespondedItemsPercent = 0.0d;

    private double unrespondedMessagesPercent = 0.0d;

    private int reviewScores = 0;

    /**
     * Taken from index 0 of the speed_of_reply array, with fastBoundSecs at index 1 and
     * slowBoundSecs at index 2. OpportunitiesUIData compares it against those two bounds.
     */
    private long replyInSecs = 0;

    private long fastBoundSecs = 0;

    private long slowBoundSecs = 0;

    public Opportunities(Map<String, Value> valueMap) {
        setDeclinedEnquiriesPercent(AppUtils.toDouble(valueMap.get("accepting_enquiries")));
        cancellations = AppUtils.toLong(valueMap.get("cancellations"));
        unrespondedItemsPercent = AppUtils.toDouble(valueMap.get("rate_of_reply"));
        setUnrespondedMessagesPercent(AppUtils.toDouble(valueMap.get("replies_to_messages")));
        reviewScores = AppUtils.toInt(valueMap.get("review_scores"));
        // As in the JSON constructor, always two entries, using 0 for any missing one, since
        // toString and OpportunitiesUIData read indexes 0 and 1.
        long[] confirmingBookings = AppUtils.toLongArray(valueMap.get("confirming_bookings"));
        bookings = new long[]{confirmingBookings != null && confirmingBookings.length > 0 ? confirmingBookings[0] : 0,
                              confirmingBookings != null && confirmingBookings.length > 1 ? confirmingBookings[1] : 0};

        // Unlike the JSON constructor, which takes each entry it finds, this one takes the speed
        // values only when the array has exactly three entries. Any other length, or null, leaves
        // all three at 0.
        long [] rspSpeeds = AppUtils.toLongArray(valueMap.get("speed_of_reply"));
        if ((rspSpeeds != null) && (rspSpeeds.length == 3)) {
            replyInSecs = rspSpeeds[0];
            fastBoundSecs = rspSpeeds[1];
            slowBoundSecs = rspSpeeds[2];
        }
    }

    public Opportunities(String json) throws JSONException {

        // Throws JSONException if the string is not a JSON object, which aborts construction.
        JSONObject data = new JSONObject(json);

        setDeclinedEnquiriesPercent(JsonUtils.getDouble(data, "accepting_enquiries"));
        cancellations = JsonUtils.getLong(data, "cancellations");
        unrespondedItemsPercent = JsonUtils.getDouble(data, "rate_of_reply");
        setUnrespondedMessagesPercent(JsonUtils.getDouble(data, "replies_to_messages"));
        reviewScores = JsonUtils.getInt(data, "review_scores");

        String[] confirmingBookings = JsonUtils.toStringArray(JsonUtils.getJsonArray(data, "confirming_bookings"));

        // Array items are read as strings and parsed. A null or absent entry gives 0, so a
        // one-entry array yields {n, 0}.
        bookings = new long[]{AppUtils.sizeOf(confirmingBookings) > 0 && confirmingBookings[0] != null ? JsonUtils.parseLong(confirmingBookings[0]) : 0,
                              AppUtils.sizeOf(confirmingBookings) > 1 && confirmingBookings[1] != null ? JsonUtils.parseLong(confirmingBookings[1]) : 0};


        String [] rspSpeeds = JsonUtils.toStringArray(JsonUtils.getJsonArray(data, "speed_of_reply"));

        // Each value is taken on its own, so a two-entry array sets replyInSecs and fastBoundSecs
        // and leaves slowBoundSecs at 0.
        replyInSecs = AppUtils.sizeOf(rspSpeeds) > 0 && rspSpeeds[0] != null ? JsonUtils.parseLong(rspSpeeds[0]) : 0;
        fastBoundSecs = AppUtils.sizeOf(rspSpeeds) > 1 && rspSpeeds[1] != null ? JsonUtils.parseLong(rspSpeeds[1]) : 0;
        slowBoundSecs = AppUtils.sizeOf(rspSpeeds) > 2 && rspSpeeds[2] != null ? JsonUtils.parseLong(rspSpeeds[2]) : 0;
    }

    public double getDeclinedEnquiriesPercent() {
        return declinedEnquiriesPercent;
    }

    /**
     * Clamps to 0..100, so 120 becomes 100 and -5 becomes 0. NaN fails both comparisons and is
     * stored unchanged.
     */
    public void setDeclinedEnquiriesPercent(double declinedEnquiriesPercent) {
        if (declinedEnquiriesPercent < 0) {
            declinedEnquiriesPercent = 0d;
        }
        else if (declinedEnquiriesPercent > 100) {
            declinedEnquiriesPercent = 100d;
        }
        this.declinedEnquiriesPercent = declinedEnquiriesPercent;
    }

    public long getCancellations() {
        return cancellations;
    }

    public void setCancellations(long cancellations) {
        this.cancellations = cancellations;
    }

    public long[] getBookings() {
        return bookings;
    }

    /**
     * Replaces the array reference without checking its length, while toString and
     * OpportunitiesUIData index entries 0 and 1.
     */
    public void setBookings(long[] bookings) {
        this.bookings = bookings;
    }

    public double getUnrespondedItemsPercent() {
        return unrespondedItemsPercent;
    }

    /**
     * Stores the value unchanged, without the 0..100 clamp that the declined-enquiries and
     * unresponded-messages setters apply.
     */
    public void setUnrespondedItemsPercent(double unrespondItemsPercent) {
        this.unrespondedItemsPercent = unrespondItemsPercent;
    }

    public double getUnrespondedMessagesPercent() {
        return unrespondedMessagesPercent;
    }

    public void setUnrespondedMessagesPercent(double unrespondMessagesPercent) {

        if (unrespondMessagesPercent < 0) {
            unrespondMessagesPercent = 0d;
        }
        else if (unrespondMessagesPercent > 100) {
            unrespondMessagesPercent = 100d;
        }

        this.unrespondedMessagesPercent = unrespondMessagesPercent;
    }

    public int getReviewScores() {
        return reviewScores;
    }

    public void setReviewScores(int reviewScore) {
        this.reviewScores = reviewScore;
    }

    public long getReplyInSecs() {
        return replyInSecs;
    }

    public void setReplyInSecs(long replyInSecs) {
        this.replyInSecs = replyInSecs;
    }

    public long getFastBoundSecs() {
        return fastBoundSecs;
    }

    public void setFastBoundSecs(long fastBoundSecs) {
        this.fastBoundSecs = fastBoundSecs;
    }

    public long getSlowBoundSecs() {
        return slowBoundSecs;
    }

    public void setSlowBoundSecs(long slowBoundSecs) {
        this.slowBoundSecs = slowBoundSecs;
    }

    @Override
    public String toString() {
        // Labels index 0 as unconfirmed bookings and index 1 as total bookings, and prints
        // reviewScores under the label numberOfStars.
        return "Opportunities [declinedEnquiriesPercent=" + declinedEnquiriesPercent + ", cancellations=" + cancellations + ", bookings=[unconfirmedBookings="
               + bookings[0] + ",totalBookings=" + bookings[1] + "], unrespondedItemsPercent=" + unrespondedItemsPercent
               + ", unrespondedMessagesPercent=" + unrespondedMessagesPercent + ", numberOfStars=" + reviewScores + ", replyInSecs=" + replyInSecs
               + ", fastBoundSecs=" + fastBoundSecs + ", slowBoundSecs=" + slowBoundSecs + "]";
    }

}
