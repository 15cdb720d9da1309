package com.talranex.mobile.hosts.android;

import java.util.Date;

/**
 * Listener for date changed events.
 */
public interface DateChangeListener {

    /**
     * Invoked when a date value has changed.
     * @param newValue The new date.
     * @param forceUpdate Flag indicating if the event has been forced.
     */
    void onDateChanged(Date newValue, boolean forceUpdate);

}
