/*
 * Callback for the availability check started by ConfirmBookingClickListener: it passes the
 * check's outcome to the booking fragment and, when a result arrived, replays the original click
 * on the same view.
 */
package com.talranex.mobile.hosts.android.fragments;

import android.view.View;

import com.talranex.mobile.hosts.android.util.async.AsyncTaskCallbacks;
import com.talranex.mobile.hosts.android.util.async.PropertyBookedLoader;

final class AvailabilityCheckListener implements AsyncTaskCallbacks.AsyncTaskListener{

    final ConfirmBookingClickListener listener;
    final View view;

    AvailabilityCheckListener(ConfirmBookingClickListener listener, View view){

        this.listener = listener;
        this.view = view;
    }

    @Override
    public final void onAsyncTaskCancelled(Object result) {

        BookingFragment.onAvailabilityCheckCancelled();

    }

    @Override
    public final void onAsyncTaskCompleted(Object result) {
        final PropertyBookedLoader.PropertyBookedResult asyncResult = (PropertyBookedLoader.PropertyBookedResult) result;
        listener.fragment.onPropertyBooked(asyncResult);
        // A null result is still handed to the fragment, but no retry follows, so the click is not
        // repeated.
        if (asyncResult != null) {
            listener.onClick(view);
        }

    }
}
