/*
 * Opens the rate template editor for one property when a view is clicked, starting it from the
 * calendar activity so that a result comes back.
 */
package com.talranex.mobile.hosts.android.ui.calendar;

import android.content.Intent;
import android.os.Parcelable;
import android.view.View;

import com.talranex.mobile.hosts.android.activities.EditRateTemplateActivity;
import com.talranex.mobile.hosts.android.representations.Property;

final class EditRateTemplateClickListener implements View.OnClickListener {
    final CalendarActivity activity;
    final Property property;

    EditRateTemplateClickListener(CalendarActivity activity, Property property) {
        this.activity = activity;
        this.property = property;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent(view.getContext(), EditRateTemplateActivity.class);
        // The cast picks the Parcelable overload of putExtra and throws ClassCastException if the
        // property is not Parcelable.
        intent.putExtra("com.talranex.mobile.hosts.android.extras.PROPERTY", (Parcelable) property);
        intent.putExtra("EditRateTemplateFragment.EXTRA_FINISH_AFTER_SAVE", true);
        // The result returns to the calendar activity's onActivityResult with request code 1.
        activity.startActivityForResult(intent, 1);
    }
}
