/*
 * Each touch on its view calls the calendar activity's onCalendarTouched and is consumed by
 * returning true.
 */
package com.talranex.mobile.hosts.android.ui.calendar;

import android.view.MotionEvent;
import android.view.View;

final class SecondTouchListener implements View.OnTouchListener {
    final CalendarActivity activity;

    SecondTouchListener(CalendarActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        activity.onCalendarTouched();
        return true;
    }
}
