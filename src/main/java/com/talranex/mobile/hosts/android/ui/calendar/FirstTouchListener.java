/*
 * Reports each touch on its view to the calendar activity, then returns true so the view's own
 * touch handling never receives the event.
 */
package com.talranex.mobile.hosts.android.ui.calendar;

import android.view.MotionEvent;
import android.view.View;

final class FirstTouchListener implements View.OnTouchListener {
    final CalendarActivity activity;

    FirstTouchListener(CalendarActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        activity.onCalendarTouched();
        return true;
    }
}
