/*
 * Draws one week row for WeekAdapter and turns taps into day picks. setFirstJulianDay chooses the
 * week and forces a redraw. onDraw reads the shown slots, states, prices, colours, today and the
 * selected day from the adapter for each of its seven cells, and onTouchEvent sends a tap's column
 * to CalendarActivity.onDayTouched.
 */
package com.talranex.mobile.hosts.android.ui.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.text.DateFormatSymbols;

/**
 * One row of the calendar: seven days from getFirstJulianDay, each with a lane per shown property.
 * A booked day fills its lane with the property's peg colour, an unavailable day with a pale tint
 * of it, and the day's rate is written in the lane. A tap reports the day under it to the activity.
 */
public class SimpleWeekView extends View {
    private static final int MONTH_SHADE = 0xFFF2F2F2;
    private static final int SELECTION = 0xFFFFE082;
    private static final int GRID = 0xFFD0D0D0;

    private final WeekAdapter adapter;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Time time = new Time(Time.TIMEZONE_UTC);
    private final String[] monthNames = new DateFormatSymbols().getShortMonths();
    /**
     * The largest move, in pixels, that still counts as a tap and not a scroll.
     */
    private final int touchSlop;
    private int firstJulianDay;
    private float downX;
    private float downY;

    SimpleWeekView(Context context, WeekAdapter adapter) {
        super(context);
        this.adapter = adapter;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    void setFirstJulianDay(int firstJulianDay) {
        this.firstJulianDay = firstJulianDay;
        invalidate();
    }

    public int getFirstJulianDay() {
        return firstJulianDay;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The row takes the full width offered and a fixed height, so every week row has the same
        // size.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), CalendarDimens.rowHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / 7f;
        int[] slots = adapter.shownSlots;
        // Lanes share the height below the day label: 72 dp rows with an 18 dp label and four
        // slots give 13.5 dp per lane. Math.max keeps the division valid when no slot is shown.
        float laneHeight = (getHeight() - CalendarDimens.dayLabelHeight) / (float) Math.max(1, slots.length);
        paint.setTextAlign(Paint.Align.CENTER);
        // The price text is capped at 80% of a lane, so with many lanes it shrinks to fit.
        paint.setTextSize(Math.min(CalendarDimens.priceTextSize, laneHeight * 0.8f));
        for (int i = 0; i < 7; i++) {
            int day = firstJulianDay + i;
            float left = i * cellWidth;
            time.setJulianDay(day);
            // Time.month counts from 0, so odd values such as 1 for February get the shade and
            // months alternate; the first-touch highlight takes precedence over both.
            int background = adapter.isSelected(day) ? SELECTION : time.month % 2 == 1 ? MONTH_SHADE : Color.WHITE;
            paint.setColor(background);
            canvas.drawRect(left, 0, left + cellWidth, getHeight(), paint);

            for (int lane = 0; lane < slots.length; lane++) {
                int slot = slots[lane];
                byte state = adapter.getState(slot, day);
                float top = CalendarDimens.dayLabelHeight + lane * laneHeight;
                if (state != WeekAdapter.FREE) {
                    int color = adapter.colors[slot];
                    // Unavailable days get the peg colour at a third of its strength.
                    paint.setColor(state == WeekAdapter.BOOKED ? color : (color & 0x00FFFFFF) | 0x55000000);
                    // The one-pixel inset leaves a gap between neighbouring cells and lanes.
                    canvas.drawRect(left + 1, top + 1, left + cellWidth - 1, top + laneHeight - 1, paint);
                }
                String price = adapter.getPrice(slot, day);
                if (price != null) {
                    paint.setColor(state == WeekAdapter.BOOKED ? Color.WHITE : Color.DKGRAY);
                    // The baseline sits half the text size below the lane's middle, which centres
                    // the digits roughly.
                    canvas.drawText(price, left + cellWidth / 2, top + (laneHeight + paint.getTextSize()) / 2 - 1, paint);
                }
            }

            paint.setColor(GRID);
            canvas.drawLine(left, 0, left, getHeight(), paint);
            canvas.drawLine(left, 0, left + cellWidth, 0, paint);
            // The first day of each month also names the month, which marks where months change as
            // the list scrolls.
            String label = time.monthDay == 1 ? "1 " + monthNames[time.month] : String.valueOf(time.monthDay);
            // The shared paint's price size and alignment are saved and restored around the day
            // label, so the next cell's lanes draw with them.
            float textSize = paint.getTextSize();
            paint.setTextSize(CalendarDimens.dayTextSize);
            paint.setTextAlign(Paint.Align.LEFT);
            // Days before today are grey.
            paint.setColor(day < adapter.todayJulianDay ? Color.GRAY : Color.BLACK);
            canvas.drawText(label, left + 4, CalendarDimens.dayLabelHeight - 4, paint);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(textSize);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // A tap, not the start of a scroll, picks the day under it.
                if (Math.abs(event.getX() - downX) < touchSlop && Math.abs(event.getY() - downY) < touchSlop) {
                    // A touch at the right edge would give column 7, so it is clamped to 6.
                    int column = Math.max(0, Math.min(6, (int) (event.getX() * 7 / getWidth())));
                    adapter.activity.onDayTouched(firstJulianDay + column);
                }
                break;
            default:
                break;
        }
        // Returning true for every event is what makes the view receive the UP that follows its
        // DOWN.
        return true;
    }
}
