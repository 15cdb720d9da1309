/*
 * Dialog click handler used by ConfirmBookingClickListener when bookingExists is true; any click
 * routed here asks the booking fragment to offer an alternative.
 */
package com.talranex.mobile.hosts.android.fragments;

import android.content.DialogInterface;

final class BookingExistsDialogListener implements DialogInterface.OnClickListener{

    final ConfirmBookingClickListener listener;

    BookingExistsDialogListener(ConfirmBookingClickListener listener){
        this.listener = listener;
    }

    @Override
    public final void onClick(
        DialogInterface dialog, int which) {

        listener.fragment.offerAlternative();

    }

}
