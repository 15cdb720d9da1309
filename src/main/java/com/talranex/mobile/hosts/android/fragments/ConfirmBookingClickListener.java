/*
 * Handles the confirm button for a booking enquiry by branching on the fragment's bookingExists
 * flag. False accepts the enquiry. True shows a dialog routed to BookingExistsDialogListener. Null
 * starts a PropertyBookedLoader, whose AvailabilityCheckListener replays this click once the check
 * returns.
 */
package com.talranex.mobile.hosts.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.database.SyncablesDaoUtil;
import com.talranex.mobile.hosts.android.representations.BookingMessage;
import com.talranex.mobile.hosts.android.representations.Conversation;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.async.PropertyBookedLoader;

final class ConfirmBookingClickListener implements View.OnClickListener{

    final BookingMessage message;
    final BookingFragment fragment;
    final Context context;


    ConfirmBookingClickListener(BookingFragment fragment, BookingMessage message, Context context){
        this.fragment = fragment;
        this.message = message;
        this.context = context;
    }

    @Override
    public final void onClick(final View view) {

        // Null is tested first so that comparing the Boolean never unboxes a null.
        if ((fragment.bookingExists != null) && (fragment.bookingExists == false)) {

            // Acceptance: the message is marked and synced, then announced as pending. After that,
            // the badge recount broadcast lets BookingsTabsFragment refresh its counts, and then
            // the conversation is moved to ENQ_CONF and the views are redrawn.
            message.setAcceptOrDeny("accept");
            SyncablesDaoUtil.updateAndSync(fragment.databaseHelper.getBookingMessagesDao(), message, context);

            AppUtils.broadcastPendingSyncable(context, message);

            Intent intent = new Intent("com.talranex.mobile.hosts.android.action.BADGE_RECOUNT");
            LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(intent);

            fragment.updateConversationStatus(null, message, Conversation.BOOKING_STATUS.ENQ_CONF, fragment.conversation);

            fragment.updateViews(fragment.getView());
            // The analytics event separates acceptances made from a link from those made with the
            // in-app button.
            if (fragment.fromLink) {
                AppUtils.trackEvent(fragment.getString(R.string.event_enq_acc_link));
            } else {
                AppUtils.trackEvent(fragment.getString(R.string.event_enq_acc_ui));
            }

        } else if((fragment.bookingExists != null) && (fragment.bookingExists == true)) {
            // When bookingExists is true nothing is accepted; the dialog's handler asks the
            // fragment to offer an alternative.
            AppUtils.showConfirmDialog(context, context.getString(R.string.enquiry_booking_exists_title), context.getString(R.string.enquiry_booking_exists_text), new BookingExistsDialogListener(this));
        } else {
            // Availability not known yet: check it first, then retry this click
            AppUtils.executeAsyncTask(new PropertyBookedLoader(fragment.getActivity(), fragment.property.getServerId(), message.getCheckInDate(), message.getCheckOutDate(), new AvailabilityCheckListener(this, view)));
        }
    }
}
