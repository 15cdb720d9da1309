/*
 * A custom view that holds a replaceable calendar and a second calendar instance created when the
 * view is built.
 */
package com.talranex.mobile.hosts.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;

public class CalendarView extends View {
    private Calendar calendar = Calendar.getInstance();
    private Calendar today = Calendar.getInstance();

    public CalendarView(Context context) {
        super(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Swapping the calendar calls invalidate so the view is redrawn. It also calls requestLayout,
     * which asks the parent to measure and lay the view out again.
     */
    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;

        invalidate();
        requestLayout();
    }

}
