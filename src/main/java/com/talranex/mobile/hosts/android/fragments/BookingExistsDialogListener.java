package com.talranex.mobile.hosts.android.fragments;

import android.content.DialogInterface;

final class BookingExistsDialogListener implements DialogInterface.OnClickListener{

    final ConfirmBookingClickListener selectPropertyDialogListener;

    BookingExistsDialogListener(ConfirmBookingClickListener selectPropertyDialogListener){
        this.selectPropertyDialogListener = selectPropertyDialogListener;
    }

    @Override
    public final void onClick(
        DialogInterface dialog, int which) {

        selectPropertyDialogListener.fragment.checkBookingExists();

    }

}
