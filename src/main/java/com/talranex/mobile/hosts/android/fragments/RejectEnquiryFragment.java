/*
 * Lets the host decline a booking enquiry and choose what happens to the requested dates: make
 * them unavailable, keep them available, or block a custom range inside them. The enquiry's
 * check-in and check-out dates set both the editable range and its fixed bounds. The two date
 * labels open date pickers whose answers come back through onDateChanged, while onClick records
 * the chosen option. OK writes the denial and its reason into the booking message, saves and syncs
 * it, and returns it as the activity result; Cancel returns a cancelled result.
 */
package com.talranex.mobile.hosts.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talranex.mobile.hosts.android.DateChangeListener;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.database.SyncablesDaoUtil;
import com.talranex.mobile.hosts.android.representations.BookingMessage;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.DateFormatter;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Calendar;
import java.util.Date;

public class RejectEnquiryFragment extends BaseSyncFragment implements OnClickListener, DateChangeListener {

	private static final String TAG = RejectEnquiryFragment.class.getSimpleName();
	private Date minDate;
	private Date maxDate;
	private Date checkInDate;
	private Date checkOutDate;
	private View correctView;
	private View availableView;
	private View unavailableView;
	private TextView checkInView;
	private TextView checkOutView;
	private DatabaseHelper databaseHelper;
	/**
	 * Zero means no option has been chosen; 1, 2 and 3 match the three option views handled in
	 * onClick.
	 */
	private int selectedOption = 0;

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

		final View v = inflater.inflate(R.layout.view_reject_enquiry, container, false);
		// The helper is taken at most once per fragment, even when the view is created again, so
		// it pairs with the single release in onDestroy.
		if (databaseHelper == null)
			databaseHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);

		final BookingMessage bookingMessage = getArguments().getParcelable("com.talranex.mobile.hosts.android.extras.BOOKING_MESSAGE");
		final boolean fromLink = getArguments().getBoolean("fromLink");
		
		checkInDate = bookingMessage.getCheckInDate();
		checkOutDate = bookingMessage.getCheckOutDate();

		// The bounds stay at the enquiry's own stay, so a custom unavailable range can only narrow
		// it, never extend it.
		minDate = checkInDate;
		maxDate = checkOutDate;
		
		v.findViewById(R.id.reject_cancel).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick( View view ) {

				getActivity().setResult(Activity.RESULT_CANCELED);
				getActivity().finish();
			}
		});
		
		v.findViewById(R.id.reject_ok).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick( View view ) {

				// Rejects the press while selectedOption is still 0, the only other value onClick
				// can set.
				if (selectedOption != 2 && selectedOption != 1 && selectedOption != 3){
					AppUtils.showAlertRes(view.getContext(), R.string.please_select_an_option_first_title, R.string.please_select_an_option_first_text);
					return;
				}

				bookingMessage.setAcceptOrDeny("deny");
				//correct -> 1
				//available -> 2
				//unavailable -> 3
				//custom dates

				if (selectedOption==1)
					bookingMessage.setReasonForDenial("make_unavailable");
				else if (selectedOption==2)
					bookingMessage.setReasonForDenial("keep_available");
				else if (selectedOption==3){
					// Only the custom option copies the picked range into the message; the other
					// two reasons leave its start and end dates untouched.
					bookingMessage.setReasonForDenial("custom_unavailability");
					bookingMessage.setStartDate(checkInDate);
					bookingMessage.setEndDate(checkOutDate);
				}
				
				final Intent i = new Intent();
				i.putExtra("com.talranex.mobile.hosts.android.extras.BOOKING_MESSAGE", (Parcelable) bookingMessage);
				if (fromLink)
				{
					AppUtils.trackEvent(getString(R.string.event_enq_acc_link));
				}
				else
				{
					AppUtils.trackEvent(getString(R.string.event_enq_acc_ui));
				}

				// The message is saved and synced before the activity finishes with RESULT_OK and
				// carries the message in its result intent.
				SyncablesDaoUtil.updateAndSync(databaseHelper.getBookingMessagesDao(), bookingMessage, getActivity());

				getActivity().setResult(Activity.RESULT_OK, i);
				getActivity().finish();
			}
		});

		checkInView = (TextView) v.findViewById(R.id.reject_unavailable_start);
		checkOutView = (TextView) v.findViewById(R.id.reject_unavailable_end);

		correctView = v.findViewById(R.id.reject_correct);
		correctView.setOnClickListener(this);

		availableView = v.findViewById(R.id.reject_available);
		availableView.setOnClickListener(this);

		unavailableView = v.findViewById(R.id.reject_unavailable);
		unavailableView.setOnClickListener(this);
		

		checkInView.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {

				// Tapping a date also selects the unavailable option, so a picked range always
				// goes with reason 3.
				RejectEnquiryFragment.this.onClick(unavailableView);
				DatePickerFragment df = new DatePickerFragment(RejectEnquiryFragment.this, true);
				df.setLimits(minDate, maxDate);
				df.title = getString(R.string.from);

				// The picker opens on the current check-in date read in UTC. Calendar.MONTH is
				// zero-based, so a March date passes month 2, and the day of month goes under the
				// time_dialog_extra_minute key.
				final Calendar date = AppUtils.createUtcCalendar();
				date.setTime(checkInDate);

				final Bundle b = new Bundle(3);
				b.putInt("time_dialog_extra_year", date.get(Calendar.YEAR));
				b.putInt("time_dialog_extra_month", date.get(Calendar.MONTH));
				b.putInt("time_dialog_extra_minute", date.get(Calendar.DAY_OF_MONTH));
				df.setArguments(b);

				df.show(getFragmentManager(), "reject_start");
			}
		});

		checkOutView.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {

				RejectEnquiryFragment.this.onClick(unavailableView);
				DatePickerFragment df = new DatePickerFragment(RejectEnquiryFragment.this, false);
				df.setLimits(minDate, maxDate);
				df.title = getString(R.string.to);

				final Calendar date = AppUtils.createUtcCalendar();
				date.setTime(checkOutDate);

				final Bundle b = new Bundle(3);
				b.putInt("time_dialog_extra_year", date.get(Calendar.YEAR));
				b.putInt("time_dialog_extra_month", date.get(Calendar.MONTH));
				b.putInt("time_dialog_extra_minute", date.get(Calendar.DAY_OF_MONTH));
				df.setArguments(b);

				df.show(getFragmentManager(), "reject_end");
			}
		});

		TypefaceUtils.applyFonts(inflater.getContext(), v);

		updateDateLabels();

		return v;
	}



	@Override
	public void onStart() {

		super.onStart();
	}

	@Override
	public void onDestroy() {

		// Nulling the field first makes a repeated onDestroy skip the release, so the helper is
		// released once for the one taken in onCreateView.
		if ( databaseHelper != null ) {
			databaseHelper = null;
			OpenHelperManager.releaseHelper();
		}

		super.onDestroy();
	}

	private void updateDateLabels() {

		checkInView.setText( DateFormatter.formatSlashDate( checkInDate ) );
		checkOutView.setText( DateFormatter.formatSlashDate( checkOutDate ) );
	}

	@Override
	protected final void onSyncFinished() {
	}


	/**
	 * Clamps the picked date into the enquiry's range, then keeps check-in no later than check-out
	 * by moving the other end along. With bounds 10 to 15 and a current range of 11 to 12, a start
	 * of 14 sets both ends to 14, and an end of 20 is clamped to 15.
	 */
	@Override
	public final void onDateChanged( Date date, boolean startDate ) {

		final Date min = minDate;

		if ( date.before( min ) ) date = min;

		final Date max = maxDate;
		if ( date.after( max ) ) date = max;

		if ( startDate ) {
			if ( checkInDate == null || !checkInDate.equals( date ) ) {
				checkInDate = date;
			}
			if (checkInDate.after(checkOutDate))
				checkOutDate = checkInDate;
		} else {
			if ( checkOutDate == null || !checkOutDate.equals( date ) ) {
				checkOutDate = date;
			}
			if (checkOutDate.before(checkInDate))
				checkInDate = checkOutDate;
		}
		updateDateLabels();
	}

	/**
	 * All five views are cleared first, so only the tapped option stays highlighted, and the
	 * unavailable option also highlights both date labels. A view that is none of the three
	 * options resets the choice to 0.
	 */
	@Override
	public void onClick(View v) {

		correctView.setSelected(false);
		availableView.setSelected(false);
		unavailableView.setSelected(false);
		checkInView.setSelected(false);
		checkOutView.setSelected(false);

		if (v == correctView){
			selectedOption=1;
			correctView.setSelected(true);
		}
		else if (v == availableView){
			selectedOption=2;
			availableView.setSelected(true);
		}
		else if (v == unavailableView){
			selectedOption=3;
			unavailableView.setSelected(true);
			checkInView.setSelected(true);
			checkOutView.setSelected(true);
		}
		else {
			selectedOption = 0;
		}

	}
}
