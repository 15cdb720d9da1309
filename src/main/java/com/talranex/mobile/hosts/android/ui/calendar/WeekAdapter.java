/*
 * Backs the week list. getView binds a reused or new SimpleWeekView to the week that starts at
 * firstJulianDay + 7 × position, and rows call back into getState, getPrice and isSelected while
 * drawing. setData swaps in the arrays that CalendarActivity.reload built, setState edits them in
 * place after a tap, and setSelectedDay marks the first touch. setData and setSelectedDay notify
 * the list, so the rows redraw.
 */
package com.talranex.mobile.hosts.android.ui.calendar;

import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.talranex.mobile.hosts.android.R;

/**
 * The rows of MonthListView: one SimpleWeekView per week from firstJulianDay on. It holds, per peg
 * slot, the state and the price of every day, as the last load found them. Days are Julian day
 * numbers of UTC days, as UnavailabilitiesDaoUtil counts them.
 */
final class WeekAdapter extends BaseAdapter {
    /**
     * The order of the values matters: CalendarActivity.mark only raises a day's state, so BOOKED
     * wins over UNAVAILABLE, which wins over FREE.
     */
    static final byte FREE = 0;
    static final byte UNAVAILABLE = 1;
    static final byte BOOKED = 2;

    /**
     * The colours of PropertiesDataAdapter's pegs, by tick order.
     */
    static final int[] PEG_COLORS = {
            R.color.prop0_book_solid,
            R.color.prop1_book_solid,
            R.color.prop2_book_solid,
            R.color.prop3_book_solid,
    };

    final CalendarActivity activity;
    final int firstJulianDay;
    final int weekCount;
    final int todayJulianDay;
    /**
     * The colours are resolved once in the constructor, and slot i always draws in colour i.
     */
    final int[] colors = new int[PEG_COLORS.length];

    /**
     * The slots that have a property, in peg order; each is one lane of a row.
     */
    int[] shownSlots = new int[0];
    /**
     * Indexed by slot; an empty slot keeps a null array until setData replaces the whole set.
     */
    private byte[][] states = new byte[PEG_COLORS.length][];
    private String[][] prices = new String[PEG_COLORS.length][];
    private int selectedDay = -1;

    WeekAdapter(CalendarActivity activity, int firstJulianDay, int weekCount) {
        this.activity = activity;
        this.firstJulianDay = firstJulianDay;
        this.weekCount = weekCount;
        todayJulianDay = Time.getJulianDay(System.currentTimeMillis(), 0);
        for (int i = 0; i < colors.length; i++) {
            colors[i] = activity.getResources().getColor(PEG_COLORS[i]);
        }
    }

    static long toMillis(int julianDay) {
        // The difference from EPOCH_JULIAN_DAY is multiplied by a long, so the product is computed
        // in long. EPOCH_JULIAN_DAY + 1 gives 86,400,000 ms, midnight UTC on 2 January 1970.
        return (julianDay - Time.EPOCH_JULIAN_DAY) * DateUtils.DAY_IN_MILLIS;
    }

    int getDayCount() {
        return weekCount * 7;
    }

    void setData(int[] shownSlots, byte[][] states, String[][] prices) {
        this.shownSlots = shownSlots;
        this.states = states;
        this.prices = prices;
        notifyDataSetChanged();
    }

    byte getState(int slot, int julianDay) {
        byte[] slotStates = states[slot];
        int index = julianDay - firstJulianDay;
        // Days outside the loaded window, and slots with no data, read as FREE.
        return slotStates == null || index < 0 || index >= slotStates.length ? FREE : slotStates[index];
    }

    void setState(int slot, int julianDay, byte state) {
        int index = julianDay - firstJulianDay;
        // The change stays only until the next setData replaces the arrays, and nothing is
        // notified here; the caller brings the redraw.
        if (states[slot] != null && index >= 0 && index < states[slot].length) {
            states[slot][index] = state;
        }
    }

    String getPrice(int slot, int julianDay) {
        String[] slotPrices = prices[slot];
        int index = julianDay - firstJulianDay;
        return slotPrices == null || index < 0 || index >= slotPrices.length ? null : slotPrices[index];
    }

    /**
     * Marks the day touched first, or none with -1.
     */
    void setSelectedDay(int julianDay) {
        selectedDay = julianDay;
        notifyDataSetChanged();
    }

    boolean isSelected(int julianDay) {
        return julianDay == selectedDay;
    }

    @Override
    public int getCount() {
        return weekCount;
    }

    @Override
    public Object getItem(int position) {
        return firstJulianDay + 7 * position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is only pointed at its new week; setFirstJulianDay invalidates it, so it
        // draws again.
        SimpleWeekView view = convertView != null ? (SimpleWeekView) convertView : new SimpleWeekView(activity, this);
        view.setFirstJulianDay(firstJulianDay + 7 * position);
        return view;
    }
}
