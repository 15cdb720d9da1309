package com.talranex.mobile.hosts.android;

/**
 * Listener for value changes events.
 */
public interface ValueChangeListener {

    /**
     * Invoked when a value has changed.
     * @param newValue The new value.
     * @param forceUpdate Flag indicating if the event has been forced.
     */
    void onValueChanged(Object newValue, boolean forceUpdate);
}
