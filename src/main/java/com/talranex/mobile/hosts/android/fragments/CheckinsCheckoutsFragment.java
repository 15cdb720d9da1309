/*
 * CheckinsLoader builds the rows off the main thread, and CheckinListAdapter shows them. The
 * adapter's header ids are the ordinals of each row's getDaysForEvent, and they index the
 * checkins_event_dates string array. loadCheckins runs when the view is built and after each sync.
 * It detaches and cancels any load still running, so only the newest result reaches the listener.
 * The single listener field is shared by every loader. The adapter decides for each row whether to
 * show the check-in or the check-out, judged against the start of today in UTC recorded at each
 * setCheckins.
 */
package com.talranex.mobile.hosts.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.activities.MessageGuestActivity;
import com.talranex.mobile.hosts.android.database.BookingsDaoUtil;
import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.database.SyncablesDaoUtil;
import com.talranex.mobile.hosts.android.database.TenantInfoSheetsDaoUtil;
import com.talranex.mobile.hosts.android.representations.Booking;
import com.talranex.mobile.hosts.android.representations.CheckinCheckout;
import com.talranex.mobile.hosts.android.representations.Conversation;
import com.talranex.mobile.hosts.android.representations.Property;
import com.talranex.mobile.hosts.android.representations.TenantInfoSheet;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.DateFormatter;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;
import com.talranex.mobile.hosts.android.util.async.AsyncTaskCallbacks;
import com.talranex.mobile.hosts.android.util.async.AsyncTaskCallbacks.AsyncTaskListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/**
 * Lists the coming check-ins and check-outs of the accepted bookings, grouped under headers by
 * how soon they come (CheckinCheckout.EVENT_DATE), with pull to refresh. Each sync reloads the list.
 */
public class CheckinsCheckoutsFragment extends BaseSyncFragment {

	private static final String TAG = CheckinsCheckoutsFragment.class.getSimpleName();

	/**
	 * The load in flight, or the last one started, kept so the next load can detach and cancel it.
	 */
	private CheckinsLoader checkinsTask = null;
	private final CheckinsLoadListener checkinsListener = new CheckinsLoadListener();

	/**
	 * Created in onCreateView before the first load starts, so the listener always finds it once a
	 * result arrives.
	 */
	private CheckinListAdapter adapter;

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

		final View v = inflater.inflate(R.layout.view_checkins_list, container, false);

		adapter = new CheckinListAdapter(getActivity());
		((ListView) v.findViewById(R.id.checkins_list)).setAdapter(adapter);
		loadCheckins();

		attachRefreshable((PullToRefreshLayout) v.findViewById(R.id.ptr_layout), new View[0]);

		TypefaceUtils.applyFonts(inflater.getContext(), v);

		return v;
	}

	@Override
	protected final void onSyncFinished() {
		loadCheckins();
	}

	private void loadCheckins() {
		// The listener is detached before cancelling, so a load that finishes anyway cannot
		// deliver its older list over the newer one.
		if ( checkinsTask != null ) {
			checkinsTask.detachListener();
			checkinsTask.cancel(true);
		}
		checkinsTask = AppUtils.executeAsyncTask(new CheckinsLoader(getActivity(), checkinsListener));
	}

	private final class CheckinsLoadListener implements AsyncTaskListener<List<CheckinCheckout>> {

		@Override
		public void onAsyncTaskCompleted(List<CheckinCheckout> result) {
			View v = getView();
			// With no view or no result, the current list is left as it is.
			if ( v == null || result == null ) {
				return;
			}
			// setCheckins also resets the adapter's today, so rows are judged against the day of
			// this load.
			adapter.setCheckins(result);
			// The list says there are none only once it has been loaded.
			ListView lv = (ListView) v.findViewById(R.id.checkins_list);
			lv.setEmptyView(v.findViewById(R.id.checkins_no_data));
		}

		/**
		 * A cancelled load is dropped; the load that replaced it delivers the list.
		 */
		@Override
		public void onAsyncTaskCancelled(List<CheckinCheckout> result) {
		}
	}

	/**
	 * Loads the accepted bookings that have not ended yet, in the order of their coming check-in,
	 * or check-out once the guest has arrived, each with its property, tenant sheet and
	 * conversation. Gives null when the database fails.
	 */
	private static final class CheckinsLoader extends AsyncTaskCallbacks<Void, List<CheckinCheckout>> {

		/**
		 * The context is used only to reach the application context in doInBackground.
		 */
		CheckinsLoader(Context context, AsyncTaskListener<List<CheckinCheckout>> listener) {
			this.context = context;
			setListener(listener);
		}

		@Override
		protected List<CheckinCheckout> doInBackground(Void... params) {
			// Paired with releaseHelper in finally, so the reference is given back also when a
			// query throws.
			DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context.getApplicationContext(),
					DatabaseHelper.class);
			try {
				// The cutoff passed to getAcceptedBookings is today's UTC date with its time
				// cleared.
				List<Booking> bookings = BookingsDaoUtil.getAcceptedBookings(databaseHelper.getBookingsDao(),
						AppUtils.clearTime(AppUtils.getUtcCalendar()));
				// Sheets and conversations refer to bookings by server id, so these ids are the
				// keys for both lookups.
				List<Long> bookingIds = new ArrayList<Long>(bookings.size());
				for (Booking b : bookings) {
					bookingIds.add(b.getServerId());
				}
				Map<Long, TenantInfoSheet> sheets = TenantInfoSheetsDaoUtil.getTenantInfoSheetsForBookings(
						databaseHelper.getTenantInfoSheetsDao(), bookingIds);
				// All properties are read once and looked up per booking, instead of one query per
				// booking.
				Map<Long, Property> properties = SyncablesDaoUtil.getIdEntityMap(databaseHelper.getPropertiesDao());
				Map<Long, Conversation> conversations = new HashMap<Long, Conversation>();
				// One IN query fetches every conversation of these bookings. If a booking had
				// several, the last one returned would overwrite the others in the map.
				for (Conversation c : databaseHelper.getConversationsDao().queryBuilder().where()
						.in(Conversation.BOOKING_ID, bookingIds).query()) {
					conversations.put(c.getBookingId(), c);
				}
				List<CheckinCheckout> checkins = new ArrayList<CheckinCheckout>(bookings.size());
				for (Booking b : bookings) {
					// A missing property, sheet or conversation is passed on as null; a null
					// conversation hides the row's message button.
					checkins.add(new CheckinCheckout(b, properties.get(b.getPropertyId()),
							sheets.get(b.getServerId()), conversations.get(b.getServerId())));
				}
				return checkins;
			} catch (SQLException e) {
				return null;
			} finally {
				OpenHelperManager.releaseHelper();
			}
		}
	}

	/**
	 * One row per booking: its check-in, or its check-out once the check-in day has passed, with
	 * the guest, the property, the time and the stay, and a button to message the guest when the
	 * booking has a conversation.
	 */
	final class CheckinListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

		/**
		 * Starts empty, so getCount is 0 before the first load. setCheckins replaces it with the
		 * loader's list itself.
		 */
		private List<CheckinCheckout> checkins = new ArrayList<CheckinCheckout>();
		private final LayoutInflater inflater;
		/**
		 * Indexed by getHeaderId, the ordinal of getDaysForEvent, so the array needs one entry per
		 * constant, in the constants' order.
		 */
		private final String[] eventDates;
		private final Locale locale;
		/** The start of today in UTC: a booking whose check-in is before it shows its check-out. */
		private Date today;

		CheckinListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			eventDates = context.getResources().getStringArray(R.array.checkins_event_dates);
			// Used for the day names of check-in and check-out.
			locale = context.getResources().getConfiguration().locale;
		}

		void setCheckins(List<CheckinCheckout> checkins) {
			this.checkins = checkins;
			// Recomputed only on each load: a list left open past midnight keeps yesterday's
			// choice of check-in or check-out until the next sync.
			today = AppUtils.clearTime(AppUtils.getUtcCalendar()).getTime();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return checkins.size();
		}

		@Override
		public CheckinCheckout getItem(int position) {
			return checkins.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The booking's server id serves as the row id.
			return checkins.get(position).getBooking().getServerId();
		}

		@Override
		public long getHeaderId(int position) {
			// Consecutive rows with the same ordinal share one header.
			return checkins.get(position).getDaysForEvent().ordinal();
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			// A recycled header is only relabelled.
			TextView header = (TextView) (convertView != null ? convertView
					: inflater.inflate(R.layout.layout_black_header, parent, false));
			header.setText(eventDates[(int) getHeaderId(position)]);
			return header;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView != null ? convertView
					: inflater.inflate(R.layout.layout_checkin_in_list, parent, false);
			final Context context = parent.getContext();
			final CheckinCheckout checkinCheckout = getItem(position);

			// A check-in dated today is not before today, so it still shows as a check-in. A
			// check-in dated yesterday makes the row show the check-out.
			boolean checkIn = !checkinCheckout.getCheckInDate().before(today);
			Date day = checkIn ? checkinCheckout.getCheckInDate() : checkinCheckout.getCheckOutDate();
			String dayText = checkIn ? checkinCheckout.getCheckInDay(locale) : checkinCheckout.getCheckOutDay(locale);
			// The year is added only when the shown date falls in another year than today, such as
			// a January check-out seen in December.
			if (!DateFormatter.isSameYear(day, today)) {
				dayText += " " + (checkIn ? checkinCheckout.getCheckInYear() : checkinCheckout.getCheckOutYear());
			}
			((TextView) row.findViewById(R.id.checkin_event)).setText(checkIn ? R.string.checkin : R.string.checkout);
			((TextView) row.findViewById(R.id.checkin_day)).setText(dayText);

			String hour = checkIn ? checkinCheckout.getCheckInHour() : checkinCheckout.getCheckOutHour();
			TextView time = (TextView) row.findViewById(R.id.checkin_time);
			// A null hour hides the time field; the text is set either way.
			time.setVisibility(hour == null ? View.GONE : View.VISIBLE);
			time.setText(hour);

			((TextView) row.findViewById(R.id.checkin_guest)).setText(checkinCheckout.getTenantName());
			((TextView) row.findViewById(R.id.checkin_property)).setText(checkinCheckout.getPropertyName());

			// Only exactly 1 picks the singular string: 1 night, but 0 or 2 nights.
			int nights = checkinCheckout.getNumDays();
			int guests = checkinCheckout.getNumGuests();
			((TextView) row.findViewById(R.id.checkin_stay)).setText(
					context.getString(nights == 1 ? R.string.date_range_night_singular : R.string.date_range_night_plural, nights)
					+ ", " + context.getString(guests == 1 ? R.string.date_range_guest_singular : R.string.date_range_guest_plural, guests));

			// The guest can be messaged only through the booking's conversation.
			View message = row.findViewById(R.id.checkin_message);
			message.setVisibility(checkinCheckout.getConversation() == null ? View.GONE : View.VISIBLE);
			// The listener is set on every bind, so a recycled row opens the conversation of the
			// booking it now shows. The button can only be clicked while visible, that is, while
			// the conversation is non-null.
			message.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(context, MessageGuestActivity.class);
					Conversation conversation = checkinCheckout.getConversation();
					intent.putExtra("com.talranex.mobile.hosts.android.extras.CONVERSATION", (Parcelable) conversation);
					// The other party of the conversation is passed as the user to message.
					intent.putExtra("com.talranex.mobile.hosts.android.extras.USER_ID", conversation.getWithUserId());
					context.startActivity(intent);
				}
			});
			return row;
		}
	}
}
