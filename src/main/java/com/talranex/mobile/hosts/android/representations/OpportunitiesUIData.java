/*
 * Turns an Opportunities instance into display values: the reply time split into hours and
 * minutes, a FAST, MEDIUM or SLOW rating, and a booking percentage. The other figures are passed
 * straight through. Derived values are computed on first request and kept in fields, so once
 * cached they do not follow later changes to the wrapped Opportunities.
 */
package com.talranex.mobile.hosts.android.representations;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public class OpportunitiesUIData {

    public static enum RESPONSE_SPEED {
        SLOW, MEDIUM, FAST
    }


    private Opportunities opportunities = null;

    
    private long [] responseTime = null;

    private RESPONSE_SPEED responseSpeed = null;

    private static final int HOUR_SECS = 3600;
    private static final int MIN_SECS = 60;

    private int  bookingsRejectionPercent = 0;


    public OpportunitiesUIData(Opportunities opportunities) {
        this.opportunities = opportunities;
    }

    public Opportunities getOpportunities() {
        return opportunities;
    }

    public long getResponseTimeInSecs() {
        return opportunities.getReplyInSecs();
    }

    /**
     * Cached after the first non-null result. A negative reply time makes getDuration return null,
     * so the value is recomputed on every call.
     */
    public long[] getResponseTime() {
        if (responseTime == null) {
            responseTime = getDuration(opportunities.getReplyInSecs());
        }
        return responseTime;
    }

    public RESPONSE_SPEED getResponseSpeed() {

        if (responseSpeed == null) {
            long secs = opportunities.getReplyInSecs();
            long fastBound = opportunities.getFastBoundSecs();
            long slowBound = opportunities.getSlowBoundSecs();

            // FAST includes its bound and SLOW starts at its bound. With bounds 3600 and 86400, a
            // reply time of 7200 seconds is MEDIUM and 86400 is SLOW. When all three values are 0,
            // as when speed_of_reply was missing, the result is FAST.
            if (secs <= fastBound) {
                responseSpeed = RESPONSE_SPEED.FAST;
            }
            else if (secs < slowBound) {
                responseSpeed = RESPONSE_SPEED.MEDIUM;
            }
            else {
                responseSpeed = RESPONSE_SPEED.SLOW;
            }
        }
        return responseSpeed;
    }

    public long[] getBookings() {
        return opportunities.getBookings();
    }

    public int getBookingRejectionPercent() {
        // A value of 0 means not yet computed, so a real result of 0 is recomputed on every call.
        // Bookings 1 and 4 give 25.
        if (bookingsRejectionPercent == 0) {
           long[] bookings = getBookings();
           bookingsRejectionPercent = calculatePercent(bookings[0], bookings[1]);
        }
        return bookingsRejectionPercent;
    }

    public int getReviewScores() {
        return opportunities.getReviewScores();
    }

    public long getCancellations() {
        return opportunities.getCancellations();
    }

    public double getUnrespondedMessagesPercent() {
        return opportunities.getUnrespondedMessagesPercent();
    }

    public double getUnrespondedItemsPercent() {
        return opportunities.getUnrespondedItemsPercent();
    }

    public double getDeclinedEnquiriesPercent() {
        return opportunities.getDeclinedEnquiriesPercent();
    }

    private long[] getDuration(long secs) throws ArithmeticException {
        if (secs < 0) return null;

        long[] hMin = new long[2];


        BigDecimal duration = new BigDecimal(secs);
        // For 5400 seconds, the hours come out as 1.5000, floored to 1. The remainder is 1800, and
        // dividing it by 60 at scale 0 gives 30 minutes, so the result is {1, 30}.
        hMin[0] = duration.divide(new BigDecimal(HOUR_SECS), 4, RoundingMode.FLOOR).longValue();
        hMin[1] = duration.remainder(new BigDecimal(HOUR_SECS), MathContext.DECIMAL32).divide(new BigDecimal(MIN_SECS), RoundingMode.FLOOR).longValue();


        return hMin;
    }

    /**
     * Divides to four decimals with half-even rounding, multiplies by 100, then truncates to int.
     * For example, 1/3 becomes 0.3333 and then 33, and 2/3 becomes 0.6667 and then 66. A total of
     * 0 gives 0.
     */
    public static int calculatePercent(long value, long total) {
        return total == 0 ? 0 : new BigDecimal(value).divide(new BigDecimal(total), 4, RoundingMode.HALF_EVEN)
               .multiply(new BigDecimal(100)).intValue();

    }

}
