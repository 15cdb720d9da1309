package com.talranex.mobile.hosts.android.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.talranex.mobile.hosts.android.DateChangeListener;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.Calendar;
import java.util.Date;

/**
 * DatePicker dialog. Shows the date picker dialog, and reports back the
 * selected date to the previously established listener.
 */
@Instrumented
@SuppressLint("ValidFragment")
public final class DatePickerFragment extends DialogFragment implements
        DatePickerDialog.OnDateSetListener, TraceFieldInterface {

    /** Dialog title. */
    String title = null;

    private Date minDate;

    private Date maxDate;

    private DateChangeListener listener;

    private boolean isCheckin;

    /**
     * This starts true, so onDateSet ignores any date not confirmed through the Done button, which
     * alone sets it false.
     */
    private boolean cancelled = true;

    /**
     * Used only by the title constructor. isCheckin stays false, which affects the title fallback
     * and the flag passed to the listener.
     */
    private DatePickerFragment(final DateChangeListener dateChangeListener, final String title) {
        super();
        this.title = title;
        this.listener = dateChangeListener;
    }

    /**
     * Constructor that sets a listener.
     * 
     * @param dateChangeListener
     *            listener to use when the date changes
     * @param isCheckin
     *            if this is a checkin dialog or not (checkout then).
     */
    public DatePickerFragment(final DateChangeListener dateChangeListener, final boolean isCheckin) {
        super();
        this.isCheckin = isCheckin;
        this.listener = dateChangeListener;
    }

    /**
     * Constructor that sets a listener, and a custom title.
     * 
     * @param dateChangeListener
     *            listener to use when the date changes
     * @param titleString
     *            custom title
     * @param minimumDate
     *            the minimum date to pick. May be null for no limit.
     */
    public DatePickerFragment(final DateChangeListener dateChangeListener, final String titleString,
            final Date minimumDate) {
        this(dateChangeListener, titleString);
        setLimits(minimumDate, null);
    }

    /**
     * A null argument leaves that existing limit unchanged; it does not clear it.
     */
    public final void setLimits(final Date minimumDate, final Date maximumDate) {
        if (minimumDate != null) {
            final Calendar utcCal = AppUtils.getUtcCalendar();
            utcCal.setTime(minimumDate);
            utcCal.setTimeZone(Calendar.getInstance().getTimeZone());
            this.minDate = utcCal.getTime();
        }
        
        if (maximumDate != null) {
            final Calendar utcCal = AppUtils.getUtcCalendar();
            utcCal.setTime(maximumDate);
            utcCal.setTimeZone(Calendar.getInstance().getTimeZone());
            this.maxDate = utcCal.getTime();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {
        // The initial date comes from the fragment arguments
        final DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                this, getArguments()
                        .getInt("time_dialog_extra_year"), getArguments()
                        .getInt("time_dialog_extra_month"), getArguments()
                        .getInt("time_dialog_extra_minute"));

        // Disabling date ranges is only available from API >= 11
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Exceptions are swallowed, so a rejected limit leaves the picker unbounded on that
            // side.
            if (this.maxDate != null) {
                try {
                    // Shift the limit by one millisecond to keep it selectable
                    dialog.getDatePicker().setMaxDate(this.maxDate.getTime() + 1);
                } catch (final Exception e) {
                    // Limit could not be set; ignore.
                }
            }

            if (this.minDate != null) {
                try {
                    // Shift the limit by one millisecond to keep it selectable
                    dialog.getDatePicker().setMinDate(this.minDate.getTime() - 1);
                } catch (final Exception e) {
                    // Limit could not be set; ignore.
                }
            }
        }

        // In case we have an available custom title to use, let's set it
        if (this.title != null) {
            // A custom title wins. Otherwise isCheckin chooses between the check-in and check-out
            // titles.
            dialog.setTitle(this.title);
        } else if (this.isCheckin) {
            dialog.setTitle(getString(R.string.checkin));
        } else {
            dialog.setTitle(getString(R.string.checkout));
        }
        
        // Setting the flag before delegating to the dialog's own handling lets onDateSet tell Done
        // apart from other paths that still deliver a date.
        dialog.setButton(DatePickerDialog.BUTTON_POSITIVE, getString(R.string.done),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(final DialogInterface di, final int i) {
                        DatePickerFragment.this.cancelled = false;
                        dialog.onClick(di, i);
                    }
                });

        dialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(final DialogInterface di, final int i) {
                        DatePickerFragment.this.cancelled = true;
                        dialog.onClick(di, i);
                    }
                });

        return dialog;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onDateSet(final DatePicker view, final int year, final int month,
            final int day) {
        // The date is rebuilt on a UTC calendar with its time cleared, so the listener gets the
        // picked day in UTC. Month is 0-based, as DatePicker gives it: month 2, day 5 means 5
        // March.
        if (!this.cancelled) {
            // Resets calendar to proper date values.
            final Calendar c = AppUtils.clearTime(AppUtils.getUtcCalendar());
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DATE, day);

            this.listener.onDateChanged(c.getTime(), this.isCheckin);
        }
    }

    /**
     * Reports the dialog's start and stop to New Relic's ApplicationStateMonitor, as for an
     * activity.
     */
    @Override
    public void onStart() {
        super.onStart();
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
