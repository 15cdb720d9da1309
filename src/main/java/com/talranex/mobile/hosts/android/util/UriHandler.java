/*
 * Opens the details screen for the item a link names, using what the local database holds. handle
 * finds the item kind through AppUtils' push checks and parses the id. It then follows the ORMLite
 * DAOs from the booking, enquiry, message or review to its conversation. openDetails turns that
 * conversation into the extras the details screen reads. Every call gets the database helper from
 * OpenHelperManager and releases it in finally, so each get is balanced whatever the path returns.
 */
package com.talranex.mobile.hosts.android.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.talranex.mobile.hosts.android.activities.BookingDetailsActivity;
import com.talranex.mobile.hosts.android.activities.HtripHandlingActivity;
import com.talranex.mobile.hosts.android.activities.RejectBookingActivity;
import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.database.SyncablesDaoUtil;
import com.talranex.mobile.hosts.android.database.TenantInfoSheetsDaoUtil;
import com.talranex.mobile.hosts.android.representations.Booking;
import com.talranex.mobile.hosts.android.representations.BookingMessage;
import com.talranex.mobile.hosts.android.representations.Conversation;
import com.talranex.mobile.hosts.android.representations.Message;
import com.talranex.mobile.hosts.android.representations.Review;

import java.sql.SQLException;

/**
 * Opens the screen that a link names, from what the last sync stored. The kind of item is read as
 * AppUtils classifies push links (booking, express enquiry, enquiry, message, review, in that
 * order); the id is the "id" query parameter or else the last path segment:
 * htrip://booking/{booking id}, htrip://expired_booking_view?id={booking id}&type=ee,
 * htrip://enquiry/{availability request id}, htrip://message/{message id}, htrip://review/{review id},
 * and web links as AppUtils.buildBookingUrl builds them, http://{host}/{lang}/pms/properties/{pid}/bookings/{bid}.
 * A booking or enquiry link without an id opens its list. Other links, and items not stored, are
 * NOT_HANDLED: the caller falls back.
 */
public final class UriHandler {

    /**
     * HANDLED means a screen was started; NOT_HANDLED means nothing was started and the caller
     * must show its own fallback.
     */
    public enum Result {
        HANDLED, NOT_HANDLED
    }

    /**
     * Every extra key is this prefix plus a suffix such as "BOOKING", so changing it renames every
     * key the details screen receives.
     */
    private static final String EXTRAS = "com.talranex.mobile.hosts.android.extras.";

    private UriHandler() {
    }

    /**
     * A null uri, a missing id, an unknown item or an SQLException all end in a result rather than
     * an exception.
     */
    public static Result handle(final Activity activity, final Uri uri) {
        if (uri == null) {
            return Result.NOT_HANDLED;
        }
        // A web link's host names no item; an htrip link's host is the kind
        final String link = uri.getScheme() != null && uri.getScheme().startsWith("http")
                ? uri.buildUpon().authority(null).build().toString() : uri.toString();
        long id = 0;
        try {
            final String idText = uri.isHierarchical() ? uri.getQueryParameter("id") : null;
            id = Long.parseLong(idText != null ? idText : uri.getLastPathSegment());
        } catch (NumberFormatException e) {
            // no id: a list
        }
        // Express enquiries are looked up by booking id, exactly like bookings.
        final boolean booking = AppUtils.isBookingPush(link) || AppUtils.isExpressEnquiryPush(link);
        // Message and review links with no id are not caught here; they go on to the database
        // lookup.
        if (id == 0 && (booking || AppUtils.isEnquiryPush(link))) {
            // The flag passed is false only for a plain booking link, so an express-enquiry link
            // without an id is passed true, like an enquiry.
            activity.startActivity(HtripHandlingActivity.fallBackSpecificIntent(activity, !AppUtils.isBookingPush(link), false));
            return Result.HANDLED;
        }

        // Matched by the releaseHelper in finally, so no branch leaks the helper.
        final DatabaseHelper db = OpenHelperManager.getHelper(activity, DatabaseHelper.class);
        try {
            Conversation conversation = null;
            Message message = null;
            // At most one branch runs, in the same order as the classification, so a link taken as
            // a booking is never also tried as an enquiry.
            if (booking) {
                // The id is matched against the conversation's booking id column, not its primary
                // key.
                conversation = SyncablesDaoUtil.getFieldValueItem(db.getConversationsDao(), Conversation.BOOKING_ID, id);
            } else if (AppUtils.isEnquiryPush(link)) {
                // The id is matched against the availability request id column.
                conversation = SyncablesDaoUtil.getFieldValueItem(db.getConversationsDao(), Conversation.AVAILABILITY_REQUEST_ID, id);
            } else if (AppUtils.isMessagePush(link)) {
                // For a message link the id is the message's own primary key.
                message = db.getMessagesDao().queryForId(id);
            } else if (AppUtils.isReviewPush(link)) {
                // A review reaches its conversation through its message, as the lists show it
                final Review review = db.getReviewsDao().queryForId(id);
                // A missing review, or a review whose message is not stored, leaves both message
                // and conversation null, which gives NOT_HANDLED.
                message = review != null ? db.getMessagesDao().queryForId(review.getMessageId()) : null;
            }
            // Message and review links both arrive here. A non-null message also makes the details
            // open on the messages view.
            if (message != null) {
                // The host's side of the conversation: the recipient's for a guest's message
                conversation = db.getConversationsDao().queryForId(message.getRecipientConversationId());
                // When no recipient conversation is stored, the sender's conversation is used
                // instead.
                if (conversation == null) {
                    conversation = db.getConversationsDao().queryForId(message.getSenderConversationId());
                }
            }
            // openDetails can still refuse when neither a booking nor a booking message is stored;
            // in that case nothing was started.
            return conversation != null && openDetails(activity, db, conversation, message != null)
                    ? Result.HANDLED : Result.NOT_HANDLED;
        } catch (SQLException e) {
            // A database failure counts as not handled, so the caller's fallback still runs.
            return Result.NOT_HANDLED;
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /** Starts the details with the extras that BookingListAdapter puts for the conversation's row. */
    private static boolean openDetails(final Activity activity, final DatabaseHelper db, final Conversation conversation,
            final boolean viewMessages) throws SQLException {
        // Only the current activity's context is needed to build this intent; its extras follow
        // the order: booking data, then property, user and conversation.
        final Intent intent = new Intent(activity, BookingDetailsActivity.class);
        // A conversation with a stored booking gets BOOKING and TIS; one without gets
        // BOOKING_MESSAGE instead, never both.
        final Booking booking = db.getBookingsDao().queryForId(conversation.getBookingId());
        if (booking != null) {
            intent.putExtra(EXTRAS + "BOOKING", (Parcelable) booking);
            // The tenant info sheet is looked up by the booking's server id, not its local id.
            intent.putExtra(EXTRAS + "TIS", (Parcelable) TenantInfoSheetsDaoUtil.getTenantInfoSheetForBooking(
                    db.getTenantInfoSheetsDao(), booking.getServerId()));
        } else {
            // An offer shows the dates offered; otherwise the guest's request
            BookingMessage bookingMessage = db.getBookingMessagesDao().queryForId(conversation.getBookingOfferId());
            if (bookingMessage == null) {
                bookingMessage = db.getBookingMessagesDao().queryForId(conversation.getAvailabilityRequestId());
            }
            // With neither an offer nor a request stored there is nothing to show, so no screen
            // starts and handle reports NOT_HANDLED.
            if (bookingMessage == null) {
                return false;
            }
            intent.putExtra(EXTRAS + "BOOKING_MESSAGE", (Parcelable) bookingMessage);
        }
        // PROPERTY and USER are put exactly as queried, so a missing row gives a null extra rather
        // than a failure.
        intent.putExtra(EXTRAS + "PROPERTY", (Parcelable) db.getPropertiesDao().queryForId(conversation.getPropertyId()));
        intent.putExtra(EXTRAS + "USER", (Parcelable) db.getUsersDao().queryForId(conversation.getWithUserId()));
        intent.putExtra(EXTRAS + "CONVERSATION", (Parcelable) conversation);
        // Exactly one of the two view flags is set; it chooses which part the details screen opens
        // on.
        intent.putExtra(viewMessages ? "com.talranex.mobile.hosts.android.Details.extra.view_messages"
                : "com.talranex.mobile.hosts.android.Details.extra.view_details", true);
        // Marks the start as coming from a link, under RejectBookingActivity's key.
        intent.putExtra(RejectBookingActivity.EXTRA_FROM_LINK, true);
        activity.startActivity(intent);
        return true;
    }
}
