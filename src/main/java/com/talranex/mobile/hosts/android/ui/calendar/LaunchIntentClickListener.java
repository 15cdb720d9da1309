/*
 * Starts one intent, given at construction, from the calendar activity on each click; every click
 * reuses the same Intent object.
 */
package com.talranex.mobile.hosts.android.ui.calendar;

import android.content.Intent;
import android.view.View;

final class LaunchIntentClickListener implements View.OnClickListener {
    final CalendarActivity activity;
    final Intent intent;

    LaunchIntentClickListener(CalendarActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public final void onClick(View view) {
        activity.startActivity(intent);
    }
}
