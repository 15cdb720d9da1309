package com.talranex.mobile.hosts.android;

/**
 * Listener for value changes events.
 */
public interface ValueChangeListener {

    /**
     * Invoked when a value has changed.
     * @param newValue The new value.
     * @param checkIn Whether the check-in value changed (false: the check-out value).
     */
    void onValueChanged(Object newValue, boolean checkIn);
}
