package com.talranex.mobile.hosts.android;

import java.util.Date;

/**
 * Listener for date changed events.
 */
public interface DateChangeListener {

    /**
     * Invoked when a date value has changed.
     * @param newValue The new date.
     * @param checkIn Whether the date is the check-in date (false: the check-out date).
     */
    void onDateChanged(Date newValue, boolean checkIn);

}
