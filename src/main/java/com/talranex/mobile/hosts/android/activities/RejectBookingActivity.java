/*
 * Lets a host reject a booking, or decline an enquiry when the conversation status is ENQ_EXPRESS,
 * with an optional reason. onCreate reads the booking and an optional conversation from the intent
 * extras. If no booking was passed, it finishes at once with RESULT_NO_BOOKING_PROVIDED.
 * Confirming marks the booking "denied", stores and syncs it through the database helper that is
 * taken in onCreate and released in onDestroy, lowers the pending-booking count, asks for a badge
 * recount and logs an analytics event. Cancelling, or pressing Up, returns RESULT_CANCELED.
 */
package com.talranex.mobile.hosts.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.database.ConversationsDaoUtil;
import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.database.SyncablesDaoUtil;
import com.talranex.mobile.hosts.android.representations.Booking;
import com.talranex.mobile.hosts.android.representations.Conversation;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class RejectBookingActivity extends SherlockActivity {


	private static final String TAG = RejectBookingActivity.class
			.getSimpleName();
	/**
	 * Equals RESULT_FIRST_USER, the first result code Android leaves to apps, so callers can tell
	 * this case apart from RESULT_OK and RESULT_CANCELED.
	 */
	public static final int RESULT_NO_BOOKING_PROVIDED = RESULT_FIRST_USER;
	/**
	 * A boolean extra; when it is true, the rejection is logged with the link-specific analytics
	 * event and not the UI one.
	 */
	public static final String EXTRA_FROM_LINK = "fromLink";

	private Booking mBooking;
	private Conversation mConversation;
	/**
	 * Taken from OpenHelperManager in onCreate. It stays null when onCreate exits early for a
	 * missing booking, which is why onDestroy checks it before releasing.
	 */
	private DatabaseHelper mDbHelper;

	public RejectBookingActivity() {
		super();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_reject_booking);
		TypefaceUtils.applyFonts(this, this.findViewById(android.R.id.content));

		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mBooking = getIntent().getParcelableExtra("com.talranex.mobile.hosts.android.extras.BOOKING");
		// Returns before the helper is taken and before any listener is set, so nothing else in
		// onCreate runs without a booking.
		if (mBooking == null) {
			setResult(RESULT_NO_BOOKING_PROVIDED);
			this.finish();
			return;
		}
		mConversation = getIntent().getParcelableExtra("com.talranex.mobile.hosts.android.extras.CONVERSATION");
		// Only the visible wording changes for an enquiry. The confirm action below still sets the
		// booking status to "denied".
		if ((mConversation != null)
				&& (mConversation.getConversationStatus() == Conversation.CONVERSATION_STATUS.ENQ_EXPRESS)) {
			// Adapt UI visuals and wording for Enquiry Rejection
			((TextView) findViewById(R.id.reject_msg))
					.setText(R.string.enquiry_reject_title);
			setTitle(R.string.reject_enquiry);
			((Button) findViewById(R.id.reject_ok)).setText(R.string.decline);
		}
		final boolean fromLink = getIntent().getBooleanExtra(EXTRA_FROM_LINK,
				false);

		// Each getHelper call here must be matched by exactly one releaseHelper, which onDestroy
		// performs.
		mDbHelper = OpenHelperManager
				.getHelper(this, DatabaseHelper.class);

		findViewById(R.id.reject_cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						setResult(RESULT_CANCELED);
						finish();
					}
				});
		findViewById(R.id.reject_ok).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The reason is read when the button is clicked, so it is whatever the
						// user has typed at that moment.
						String reason = ((EditText) findViewById(R.id.reject_reason)).getText().toString();
						// An empty reason leaves any rejection reason already on the booking
						// unchanged.
						if (!"".equals(reason)) {
							mBooking.setRejectionReason(reason);
						}
						// Update the status
						mBooking.setStatus("denied");
						// Update into database and sync
						SyncablesDaoUtil.updateAndSync(
								mDbHelper.getBookingsDao(), mBooking,
								getApplicationContext());
						// Announces that this booking has a pending sync, using the clicked view's
						// context.
						AppUtils.broadcastPendingSyncable(v.getContext(), mBooking);
						// Decrement the count of pending bookings
						ConversationsDaoUtil.incrementUnreadNewBookings(-1);
						// Ask for the badge counts to be recomputed
						Intent action = new Intent("com.talranex.mobile.hosts.android.action.BADGE_RECOUNT");
						// The recount request is sent through LocalBroadcastManager, so only
						// receivers inside this app process get it.
						LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(action);
						// fromLink is read once in onCreate and captured as a final local, so the
						// listener sees the value from the launching intent.
						if(fromLink) {
							AppUtils.trackEvent(getString(R.string.event_booking_rej_link));
						} else {
							AppUtils.trackEvent(getString(R.string.event_booking_rej_ui));
						}
						// The result is set before finish so that the calling activity receives
						// RESULT_OK.
						setResult(RESULT_OK);
						finish();
					}
				});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Skipped when onCreate finished early without taking the helper, which keeps acquisitions
		// and releases balanced.
		if (mDbHelper != null) {
			OpenHelperManager.releaseHelper();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up counts as a cancel, so the caller gets the same result as from the cancel button.
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/*
	 * on Start of this activity
	 */
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	/*
	 * on Stop of this activity
	 */
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

}
