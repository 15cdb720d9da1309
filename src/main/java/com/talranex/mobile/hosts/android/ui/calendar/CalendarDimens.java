/*
 * Holds row sizes as static fields that init fills from the screen's density; rows read them while
 * measuring and drawing, so init must run first.
 */
package com.talranex.mobile.hosts.android.ui.calendar;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Sizes of the calendar's week rows, in pixels, scaled to the screen by init.
 */
final class CalendarDimens {
    /**
     * Pixels between the list's top and the row that a month fling stops on.
     */
    static int scrollOffset;
    static int rowHeight;
    static int dayLabelHeight;
    static float dayTextSize;
    static float priceTextSize;

    private CalendarDimens() {
    }

    static void init(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Density turns dp into pixels: 72 dp at density 2 gives 144 pixels.
        rowHeight = (int) (72 * metrics.density);
        dayLabelHeight = (int) (18 * metrics.density);
        // scaledDensity also follows the user's font size setting, so text sizes grow with it
        // while row heights do not.
        dayTextSize = 12 * metrics.scaledDensity;
        priceTextSize = 10 * metrics.scaledDensity;
    }
}
