/*
 * Shows a 24-hour time picker for either the check-in or the check-out time of a booking, writes
 * the picked hour and minute into that booking and passes it to a listener. The starting hour and
 * minute are read from the fragment arguments, so arguments must be set before the dialog is
 * built. The cancelled flag is shared by the button listeners, the overridden onClick and
 * onTimeSet, and onTimeSet acts only after Done has cleared it. The booking and the mode are saved
 * with the instance state and read back in onCreateDialog, while the listener is found again
 * through the target fragment.
 */
package com.talranex.mobile.hosts.android.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.TimePicker;

import com.talranex.mobile.hosts.android.ValueChangeListener;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.representations.Booking;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.Calendar;

@SuppressLint("ValidFragment")
@Instrumented
public final class CheckTimeDialogFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener, TraceFieldInterface {

  private Booking booking;
  private boolean checkIn;
  private ValueChangeListener listener;
  /**
   * Starts true, so onTimeSet ignores any call that no Done click came before.
   */
  private boolean cancelled = true;

  public CheckTimeDialogFragment(ValueChangeListener listener, Booking booking, boolean checkIn) {
    this.booking = booking;
    this.checkIn = checkIn;
    this.listener = listener;
    // A recreated dialog finds its listener again through the target.
    if (listener instanceof Fragment) {
      setTargetFragment((Fragment) listener, 0);
    }
  }

  /**
   * Used when the dialog is recreated, for example after a rotation: onCreateDialog then reads
   * the booking and checkIn back from the saved state.
   */
  public CheckTimeDialogFragment() {
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      booking = savedInstanceState.getParcelable("time_dialog_booking");
      checkIn = savedInstanceState.getBoolean("time_dialog_check_in");
      // The target is set in the constructor only when the listener was a Fragment.
      listener = (ValueChangeListener) getTargetFragment();
    }

    // The last argument selects the 24-hour view. Bundle.getInt gives 0 for a missing key, so
    // missing extras open the picker at 00:00.
    final TimePickerDialog dialog = new TimePickerDialog(getActivity(), this, getArguments().getInt("time_dialog_extra_hour"), getArguments()
      .getInt("time_dialog_extra_minute"), true) {
      @Override
      public void onClick(DialogInterface dialogInterface, int which) {
        // From Android 8 on, Done calls this directly, passing by the button listener set below.
        cancelled = which != BUTTON_POSITIVE;
        super.onClick(dialogInterface, which);
      }
    };
    if (checkIn) {
      dialog.setTitle(getString(R.string.checkin));
    } else {
      dialog.setTitle(getString(R.string.checkout));
    }
    // The flag must be cleared before forwarding to the dialog's own onClick, because that call is
    // what leads to onTimeSet.
    dialog.setButton(TimePickerDialog.BUTTON_POSITIVE, getString(R.string.done), new DialogInterface.OnClickListener() {

      public void onClick(DialogInterface dialogInterface, int i) {
        cancelled = false;
        dialog.onClick(dialogInterface, i);
      }
    });
    dialog.setButton(TimePickerDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {

      public void onClick(DialogInterface dialogInterface, int i) {
        cancelled = true;
        dialog.onClick(dialogInterface, i);
      }
    });
    return dialog;
  }

  @Override
  public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    if (cancelled == false) {
      // The same calendar both reads the stored time and sets the new fields, so the comparison
      // and the update use one time zone.
      Calendar calendar = AppUtils.getUtcCalendar();

      if (checkIn) {
        // With a stored time, its date, seconds and milliseconds are kept and only the hour and
        // minute change. For example, stored 14:00 and picked 14:00 returns early and the listener
        // is not called, while picked 15:30 gives the same day at 15:30.
        if (booking.getCheckInTime() != null) {
          calendar.setTime(booking.getCheckInTime());
          if (calendar.get(Calendar.HOUR_OF_DAY) != hourOfDay || calendar.get(Calendar.MINUTE) != minute) {
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            booking.setCheckInTime(calendar.getTime());
          } else {
            return;
          }
        } else {
          // With no stored time, the date, seconds and milliseconds come from whatever the fresh
          // calendar holds.
          calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
          calendar.set(Calendar.MINUTE, minute);
          booking.setCheckInTime(calendar.getTime());
        }
      } else {
        if (booking.getCheckOutTime() != null) {
          calendar.setTime(booking.getCheckOutTime());
          if (calendar.get(Calendar.HOUR_OF_DAY) != hourOfDay || calendar.get(Calendar.MINUTE) != minute) {
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            booking.setCheckOutTime(calendar.getTime());
          } else {
            return;
          }
        } else {
          calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
          calendar.set(Calendar.MINUTE, minute);
          booking.setCheckOutTime(calendar.getTime());
        }
      }
      // The listener gets the same booking object, now changed, and checkIn tells it which of the
      // two times was set.
      listener.onValueChanged(booking, checkIn);
    }

  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable("time_dialog_booking", booking);
    outState.putBoolean("time_dialog_check_in", checkIn);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Start and stop are reported to the application state monitor in the same way an activity
    // reports them.
    ApplicationStateMonitor.getInstance().activityStarted();
  }

  @Override
  public void onStop() {
    super.onStop();
    ApplicationStateMonitor.getInstance().activityStopped();
  }

}
