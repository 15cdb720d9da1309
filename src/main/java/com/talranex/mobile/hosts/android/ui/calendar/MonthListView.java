/*
 * Scrolls a list of week rows by whole months in place of the list's own fling. Both touch entry
 * points send events through one handler, which samples velocity into a shared tracker and decides
 * on the up event. A fast enough fling cancels the list's own scrolling and is replaced by a
 * smooth scroll to the first of a target month. The fling thresholds are static and are scaled by
 * screen density once, so every instance shares them.
 */
package com.talranex.mobile.hosts.android.ui.calendar;

import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.ListView;

import com.talranex.mobile.hosts.android.util.AppUtils;

import java.util.TimeZone;

public class MonthListView extends ListView {
    /**
     * Stays zero until the first instance reads the display density, so the thresholds below are
     * scaled only once.
     */
    private static float density = 0.0F;

    /**
     * Fling speeds in pixels per second once scaled; only flings faster than the minimum become
     * month scrolls.
     */
    private static int minFlingVelocity = 1500;

    private static int maxFlingVelocity = 2000;

    private static int flingVelocityStep = 500;

    private static int scrollDuration = 1000;

    Context context;
    private long downTime;
    VelocityTracker velocityTracker;
    private final Rect visibleRect;
    protected Time time;
    TimeZone timeZone;

    public MonthListView(Context context) {
        super(context);
        visibleRect = new Rect();
        initialize(context);
    }

    public MonthListView(Context context, AttributeSet attributes) {
        super(context, attributes);
        visibleRect = new Rect();
        initialize(context);
    }

    public MonthListView(Context context, AttributeSet attributes, int style) {
        super(context, attributes, style);
        visibleRect = new Rect();
        initialize(context);
    }

    private void initialize(Context context) {
        timeZone = AppUtils.getUtcCalendar().getTimeZone();
        this.context = context;
        velocityTracker = VelocityTracker.obtain();
        time = new Time(timeZone.getDisplayName());
        // Compound assignment truncates each product to int, e.g. density 1.5 gives 2250, 3000 and
        // 750.
        if (density == 0.0F) {
            density = context.getResources().getDisplayMetrics().density;
            if (density != 1.0F) {
                minFlingVelocity *= density;
                maxFlingVelocity *= density;
                flingVelocityStep *= density;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return handleTouch(event) ? true : super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return handleTouch(event) ? true : super.onInterceptTouchEvent(event);
    }

    // Turns a fast vertical fling into a scroll by whole months.
    private boolean handleTouch(MotionEvent event) {
        int action = event.getAction();
        boolean touched = false;
        int monthOffset;
        // Masking drops the pointer index, and cancel is ignored.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_CANCEL:
                break;

            // Starts a fresh velocity sample and keeps the down time for the synthetic cancel
            // event.
            case MotionEvent.ACTION_DOWN:
                velocityTracker.clear();
                downTime = SystemClock.uptimeMillis();
                break;

            case MotionEvent.ACTION_UP:
                velocityTracker.addMovement(event);
                velocityTracker.computeCurrentVelocity(1000);
                float yVelocity = velocityTracker.getYVelocity();
                // Slower flings return false, leaving the scroll to the ListView.
                if (Math.abs(yVelocity) > minFlingVelocity) {
                    // The cancel passes through handleTouch, which ignores it, then reaches the
                    // ListView, stopping its own scroll handling.
                    MotionEvent cancelEvent = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0.0F, 0.0F, 0);
                    onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                    // Negative velocity is an upward fling. Below the maximum, up moves one month
                    // ahead and down goes to the first of the top row's month; faster flings add a
                    // month per step, e.g. with 2000 and 500, -3100 gives 1 - (-2) = 3 and 3100
                    // gives -2.
                    if (Math.abs(yVelocity) < maxFlingVelocity) {
                        monthOffset = yVelocity < 0.0F ? 1 : 0;
                    }
                    else if (yVelocity < 0.0F) {
                        monthOffset = (int) ((yVelocity + maxFlingVelocity) / flingVelocityStep);
                        monthOffset = 1 - monthOffset;
                    }
                    else {
                        monthOffset = -(int) ((yVelocity - maxFlingVelocity) / flingVelocityStep);
                    }
                    // Day 1 of the top row's month plus the offset, normalized, gives the first of
                    // the target month across year ends.
                    int upperRightJulianDay = getUpperRightJulianDay();
                    time.setJulianDay(upperRightJulianDay);
                    time.monthDay = 1;
                    time.month += monthOffset;
                    int targetJulianDay = Time.getJulianDay(time.normalize(false), time.gmtoff);
                    // The extra six days make the division below the target's row index from the
                    // top row, e.g. (14 + 6) / 7 = 2.
                    targetJulianDay += (monthOffset > 0) ? 6 : 0;
                    View child = getChildAt(0);
                    int rowHeight = child.getHeight();
                    child.getLocalVisibleRect(visibleRect);
                    // Only the part of the top row still on screen.
                    int firstRowHeight = visibleRect.bottom - visibleRect.top;
                    int lastRowNum = (targetJulianDay - upperRightJulianDay) / 7;
                    int rowsToScroll;
                    if (monthOffset > 0)
                        rowsToScroll = lastRowNum;
                    else
                        rowsToScroll = lastRowNum - 1;
                    int distance;
                    // E.g. row 100, visible 60, scrollOffset 10: two rows give -(100 - 60 + 10) +
                    // 200 = 150; -1 rows give 60 - 10 - 100 = -50.
                    if (rowsToScroll > 0) {
                        distance = -(rowHeight - firstRowHeight + CalendarDimens.scrollOffset);
                    }
                    else {
                        distance = firstRowHeight - CalendarDimens.scrollOffset;
                    }
                    distance += rowsToScroll * rowHeight;
                    smoothScrollBy(distance, scrollDuration);
                    touched = true;
                }
                break;

            default:
                velocityTracker.addMovement(event);
        }
        return touched;
    }

    /**
     * Last day of the top visible week row, or -1 when the list has no children.
     */
    private int getUpperRightJulianDay() {
        SimpleWeekView simpleWeekView = (SimpleWeekView) getChildAt(0);
        if (simpleWeekView == null) {
            return -1;
        }
        else {
            return simpleWeekView.getFirstJulianDay() + 7 - 1;
        }
    }

}
