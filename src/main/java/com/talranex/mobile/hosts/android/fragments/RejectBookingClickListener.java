/*
 * Opens RejectEnquiryActivity for the booking message when the reject button is clicked, passing
 * the message as a Parcelable extra.
 */
package com.talranex.mobile.hosts.android.fragments;

import android.content.Intent;
import android.os.Parcelable;
import android.view.View;

import com.talranex.mobile.hosts.android.activities.RejectEnquiryActivity;
import com.talranex.mobile.hosts.android.representations.BookingMessage;

final class RejectBookingClickListener implements View.OnClickListener{

    final BookingMessage bookingMessage;
    final BookingFragment fragment;

    RejectBookingClickListener(BookingFragment fragment, BookingMessage bookingMessage){
        this.fragment = fragment;
        this.bookingMessage = bookingMessage;
    }

    @Override
    public final void onClick(View view) {

        final Intent rejectIntent = new Intent(
                view.getContext(), RejectEnquiryActivity.class);
        // The cast selects the Parcelable putExtra overload, so BookingMessage must implement
        // Parcelable at runtime.
        rejectIntent.putExtra("com.talranex.mobile.hosts.android.extras.BOOKING_MESSAGE",
                (Parcelable) bookingMessage);
        // Started from the host activity rather than the fragment, so the REQUEST_REJECT result
        // goes to that activity's onActivityResult.
        fragment.getActivity().startActivityForResult(rejectIntent, BookingFragment.REQUEST_REJECT);

    }
}
