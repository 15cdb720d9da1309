/*
 * Shows one booking's note in an editable field, next to the booking's dates, check-in and
 * check-out times, guest and night counts, property photo and tenant name. The booking, property
 * and tenant sheet come from the fragment arguments. A missing property or tenant sheet is fetched
 * by a loader task whose callback rebinds those views, and a finished sync reloads the booking and
 * rebinds everything. Edits are saved to the local bookings table and queued for sync. Time
 * dialogs report back through onValueChanged, which saves and rebinds. The share menu builds
 * plain, abbreviated and HTML texts and a calendar event span from the same data.
 */
package com.talranex.mobile.hosts.android.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.toolbox.ImageLoader;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.ValueChangeListener;
import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.database.SyncablesDaoUtil;
import com.talranex.mobile.hosts.android.representations.AppUser;
import com.talranex.mobile.hosts.android.representations.Booking;
import com.talranex.mobile.hosts.android.representations.Conversation;
import com.talranex.mobile.hosts.android.representations.Property;
import com.talranex.mobile.hosts.android.representations.TenantInfoSheet;
import com.talranex.mobile.hosts.android.ui.HTEditText;
import com.talranex.mobile.hosts.android.util.ApiClient;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.DateFormatter;
import com.talranex.mobile.hosts.android.util.ExtNetworkImageView;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;
import com.talranex.mobile.hosts.android.util.async.AsyncTaskCallbacks.AsyncTaskListener;
import com.talranex.mobile.hosts.android.util.async.BookingLoader;
import com.talranex.mobile.hosts.android.util.async.PropertyLoader;
import com.talranex.mobile.hosts.android.util.async.TenantInfoSheetLoader;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Hosts the note editor for one booking; the save/cancel bar stays hidden until the back key, a
 * time label or a discard check finds editor text that differs from the stored note.
 */
public class NoteFragment extends BaseSyncFragment implements ValueChangeListener {
	private static final String TAG = NoteFragment.class.getSimpleName();

	private HTEditText noteEditText;

	private DatabaseHelper databaseHelper;
	private View actionsHolder;

	private ImageLoader imageLoader;

	/**
	 * Booking currently bound to the views; set only by bindBooking and onValueChanged, and
	 * compared against by hasUnsavedChanges and read by the share builder.
	 */
	private Booking booking = null;
	/**
	 * Last property passed to bindProperty, possibly null until its loader finishes; the share
	 * text and rebinds after a time change reuse it.
	 */
	private Property property = null;
	private TenantInfoSheet tenantInfoSheet = null;
	private AppUser user;

	/**
	 * At most one loader of each kind is in flight: starting a new one first detaches and cancels
	 * the previous one, so a stale result cannot rebind the views.
	 */
	private PropertyLoader propertyTask = null;
	private BookingLoader bookingTask = null;
	private TenantInfoSheetLoader tenantTask = null;

	/**
	 * One callback instance per loader kind, reused for every task it starts.
	 */
	private PropertyCallback propertyCallback = new PropertyCallback();
	private BookingCallback bookingCallback = new BookingCallback();
	private TenantCallback tenantCallback = new TenantCallback();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout rootView = (LinearLayout) inflater.inflate(
				R.layout.view_note, container, false);
		imageLoader = new ImageLoader(ApiClient.getRequestQueue(getActivity()), AppUtils.getBitmapCache());

		// The user's locale drives the day labels and the share dates below.
		user = AppUtils.getCurrentUser(getActivity());
		// Paired with the releaseHelper call in onDestroy.
		databaseHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);

		// These locals shadow the fields, so the listeners below reach the bound booking through
		// NoteFragment.this.booking instead.
		final Booking booking = getArguments().getParcelable(
						"com.talranex.mobile.hosts.android.extras.BOOKING");
		Property property = getArguments().getParcelable(
						"com.talranex.mobile.hosts.android.extras.PROPERTY");
		TenantInfoSheet tis = getArguments().getParcelable(
						"com.talranex.mobile.hosts.android.extras.TIS");

		noteEditText = (HTEditText) AppUtils.findView(rootView, R.id.note);

		// Binds before the listeners are attached; if the booking argument is null this finishes
		// the activity and leaves the fields unset.
		bindBooking(rootView, booking, property, tis);

		actionsHolder = rootView.findViewById(R.id.actions_holder);
		actionsHolder.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View view) {
				String note = noteEditText.getText().toString().trim();
				// Counted after trimming: a 2001-character note only shows the alert, and nothing
				// is stored or synced.
				if (note.length() > 2000) {
					AppUtils.showAlertRes(view.getContext(), R.string.note_too_long_title, R.string.note_too_long_text);
				} else {
					// Storing the trimmed note and then writing it back into the editor makes the
					// editor match the note, so hasUnsavedChanges turns false before the bar is
					// hidden.
					NoteFragment.this.booking.setNote(note);
					noteEditText.setText(NoteFragment.this.booking.getNote());
					AppUtils.broadcastPendingSyncable(
							NoteFragment.this.getActivity(), NoteFragment.this.booking);
					SyncablesDaoUtil.updateAndSync(databaseHelper.getBookingsDao(), NoteFragment.this.booking, view.getContext());
					NoteFragment.this.actionsHolder.setVisibility(View.GONE);
					AppUtils.trackEvent(getString(R.string.event_note_saved));
				}
			}
		});
		actionsHolder.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				confirmDiscard(false);
			}
		});

		// Only the text after the edit matters: an empty editor centres its hint and hides the
		// cursor; any text moves to the top-left, and the cursor shows only while focused.
		noteEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public final void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public final void beforeTextChanged(CharSequence s, int start,
					int before, int count) {
			}

			@Override
			public final void afterTextChanged(Editable s) {
				String text = s.toString();

				if ("".equals(text)) {
					noteEditText.setGravity(Gravity.CENTER);
					noteEditText.setCursorVisible(false);
				} else {
					noteEditText.setGravity(Gravity.TOP
							| Gravity.LEFT);
					if (noteEditText.hasFocus()) {
						noteEditText.setCursorVisible(true);
					} else {
						noteEditText.setCursorVisible(false);
					}
				}
			}
		});

		noteEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public final void onFocusChange(View view, boolean hasFocus) {
				// Gaining focus always hides the save/cancel bar; with text, the cursor also moves
				// to the end, while an empty editor keeps the cursor hidden so the centred hint
				// stays clean.
				if (hasFocus
						&& noteEditText.getText().toString()
								.equals("")) {
					noteEditText.setCursorVisible(false);
					actionsHolder.setVisibility(View.GONE);
				} else if (hasFocus) {
					noteEditText.setCursorVisible(true);
					noteEditText.setSelection(noteEditText.getText().toString()
							.length());
					actionsHolder.setVisibility(View.GONE);
				} else if (!hasFocus) {
					noteEditText.setCursorVisible(false);
				}
			}
		});

		// Catches the back key before the keyboard handles it; the bar is only decided on key-up.
		noteEditText
				.setOnKeyPreImeListener(new HTEditText.OnKeyPreImeListener() {
					@Override
					public final boolean handleKeyPreIme(int keyCode,
							KeyEvent event) {
						if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
							if (event.getAction() == KeyEvent.ACTION_UP) {
								if (hasUnsavedChanges()) {
									actionsHolder.setVisibility(View.VISIBLE);
								} else {
									actionsHolder.setVisibility(View.GONE);
								}
								// Reports the back key-up as handled; key-down and every other key
								// return false and pass on.
								return true;
							}
						}
						return false;
					}
				});
		
		// The field is set only when bindBooking bound a booking, which fills the editor with its
		// stored note.
		if (this.booking != null) {
			noteEditText.setText(this.booking.getNote());
		}
		TypefaceUtils.applyFonts(inflater.getContext(), rootView);
		// Lets this fragment add the share item through onCreateOptionsMenu.
		setHasOptionsMenu(true);

		return rootView;
	}

	/**
	 * Compares the trimmed editor text with the stored note, which is not trimmed here. With an
	 * empty or null note, any non-blank text counts as a change; text that is only spaces does
	 * not.
	 */
	public final boolean hasUnsavedChanges() {
		String editTextNoteString = noteEditText.getText().toString().trim();
		if(TextUtils.isEmpty(booking.getNote())) {
			return !editTextNoteString.equals("");
		} else {
			return !booking.getNote().equals(editTextNoteString);
		}
	}

	/**
	 * Updates the bar first, then asks for confirmation. Only a confirm click acts: with exit set
	 * the activity finishes, otherwise the editor falls back to the stored note and the bar hides.
	 * Dismissing the dialog changes nothing.
	 */
	public final void confirmDiscard(final boolean exit) {
		if (hasUnsavedChanges()) {
			actionsHolder.setVisibility(View.VISIBLE);
		} else {
			actionsHolder.setVisibility(View.GONE);
		}

		AppUtils.showConfirmDialog(getActivity(), null,
				getString(R.string.discard_confirm_text), new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						if (exit) {
							getActivity().finish();
						} else {
							noteEditText.setText(booking.getNote());
							actionsHolder.setVisibility(View.GONE);
						}
					}
				});

	}

	@Override
	public final boolean allowsRefresh() {
		if (hasUnsavedChanges()) {
			confirmDiscard(true);
			return true;
		}

		return false;
	}

	/**
	 * Binds a booking into the header views and starts loaders for a missing property or tenant
	 * sheet. A null rootView falls back to the fragment's view, and if there is still no view or
	 * no booking, the activity is closed.
	 */
	private void bindBooking(View rootView, Booking booking, Property property,
			TenantInfoSheet tis) {
		if (rootView == null) {
			rootView = getView();
		}

		// nothing to show: close the screen
		if (rootView == null || booking == null) {
			final Activity activity = getActivity();
			if (activity != null) {
				activity.finish();
			}
			return;
		}

		// Runs before the field is replaced, so hasUnsavedChanges still compares against the
		// previous note. Unedited text takes the new note, while the user's pending edits survive
		// a reload.
		if (this.booking != null && !hasUnsavedChanges()) {
			noteEditText.setText(booking.getNote());
		}
		this.booking = booking;
		// A recreated fragment binds the booking shown last, with the note and times saved since
		getArguments().putParcelable("com.talranex.mobile.hosts.android.extras.BOOKING", booking);

		TextView inTimeText = (TextView) AppUtils.findView(rootView,
				R.id.checkin_time);
		TextView outTimeText = (TextView) AppUtils.findView(rootView,
				R.id.checkout_time);
		// A null time leaves the label empty, which bindProperty then reads as a cue to show the
		// property's default time.
		if (this.booking.getCheckInTime() == null) {
			inTimeText.setText(null);
		} else {
			inTimeText
					.setText(DateFormatter.formatTime(this.booking.getCheckInTime()));
		}
		if (this.booking.getCheckOutTime() == null) {
			outTimeText.setText(null);
		} else {
			outTimeText.setText(DateFormatter.formatTime(this.booking
					.getCheckOutTime()));
		}

		// Only confirmed bookings get clickable times. Hours and minutes are read in UTC and
		// default to 00:00 when the booking has no time; for example, a check-in stored at 15:30
		// UTC opens the dialog at hour 15, minute 30.
		if (this.booking.getBookingStatus() == Conversation.BOOKING_STATUS.CONFIRMED) {
			int checkInHour = 0;
			int checkInMinute = 0;

			if (this.booking.getCheckInTime() == null) {
				checkInHour = 0;
				checkInMinute = 0;
			} else {
				Calendar calendar = AppUtils.getUtcCalendar();
				calendar.setTime(this.booking.getCheckInTime());
				checkInHour = calendar.get(Calendar.HOUR_OF_DAY);
				checkInMinute = calendar.get(Calendar.MINUTE);
			}
			final int hour = checkInHour;
			final int minute = checkInMinute;
			inTimeText.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					// The dialog reports the chosen time back through onValueChanged on this
					// fragment.
					CheckTimeDialogFragment dialog = new CheckTimeDialogFragment(
							NoteFragment.this, NoteFragment.this.booking, true);
					Bundle args = new Bundle(2);
					args.putInt("time_dialog_extra_hour",
							hour);
					args.putInt(
							"time_dialog_extra_minute",
							minute);
					dialog.setArguments(args);
					dialog.show(getFragmentManager(), "booking_checkin");
					if (hasUnsavedChanges()) {
						actionsHolder.setVisibility(View.VISIBLE);
					} else {
						actionsHolder.setVisibility(View.GONE);
					}

				}

			});

			// Same as check-in; the flag passed to the dialog below is false for check-out.
			int checkOutHour = 0;
			int checkOutMinute = 0;
			if (this.booking.getCheckOutTime() == null) {
				checkOutHour = 0;
				checkOutMinute = 0;
			} else {
				Calendar calendar = AppUtils.getUtcCalendar();
				calendar.setTime(this.booking.getCheckOutTime());
				checkOutHour = calendar.get(Calendar.HOUR_OF_DAY);
				checkOutMinute = calendar
						.get(Calendar.MINUTE);
			}
			final int hourOut = checkOutHour;
			final int minuteOut = checkOutMinute;
			outTimeText.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					CheckTimeDialogFragment dialog = new CheckTimeDialogFragment(
							NoteFragment.this, NoteFragment.this.booking, false);
					Bundle args = new Bundle(2);
					args.putInt("time_dialog_extra_hour",
							hourOut);
					args.putInt("time_dialog_extra_minute",
							minuteOut);
					dialog.setArguments(args);
					dialog.show(getFragmentManager(), "booking_checkout");
					if (hasUnsavedChanges()) {
						actionsHolder.setVisibility(View.VISIBLE);
					} else {
						actionsHolder.setVisibility(View.GONE);
					}

				}
			});
		} else {
			// Other statuses remove any listener left by an earlier bind, so the labels stop
			// opening the dialog.
			inTimeText.setOnClickListener(null);
			outTimeText.setOnClickListener(null);
		}

		// bind property
		bindProperty(rootView, property);
		// A reload from onSyncFinished passes null here, which clears the photo and fetches the
		// property again by the booking's property id.
		if (property == null) {
			// load
			final long id = this.booking.getPropertyId();
			if (propertyTask != null) {
				propertyTask.detachListener();
				propertyTask.cancel(true);
			}
			propertyTask = AppUtils.executeAsyncTask(
					new PropertyLoader(getActivity(), propertyCallback),
					new Long[] { id });
		}

		// bind tenant
		bindTenant(rootView, tis);
		// The tenant sheet is fetched by the booking's server id, not its property id.
		if (tis == null) {
			// load
			final long id = this.booking.getServerId();
			if (tenantTask != null) {
				tenantTask.detachListener();
				tenantTask.cancel(true);
			}
			tenantTask = AppUtils
					.executeAsyncTask(new TenantInfoSheetLoader(getActivity(),
							tenantCallback), new Long[] { id });
		}

		TextView checkInDayText = (TextView) rootView
				.findViewById(R.id.booking_checkin_day);
		checkInDayText.setText(this.booking.getCheckInDay(user.getLocale()) + " ");

		TextView checkInYearText = (TextView) rootView
				.findViewById(R.id.booking_checkin_year);
		// Only the check-in year hides when both dates fall in the same year; the check-out year
		// is always set.
		if (this.booking.isCheckInOutSameYear()) {
			checkInYearText.setVisibility(View.GONE);
		} else {
			checkInYearText.setVisibility(View.VISIBLE);
			checkInYearText.setText(this.booking.getCheckInYear() + " ");
		}
		TextView checkOutDayText = (TextView) rootView
				.findViewById(R.id.booking_checkout_day);
		checkOutDayText.setText(" " + this.booking.getCheckOutDay(user.getLocale()) + " ");

		TextView checkOutYearText = (TextView) rootView
				.findViewById(R.id.booking_checkout_year);
		checkOutYearText.setText(this.booking.getCheckOutYear());

		TextView checkOutNightsText = (TextView) rootView
				.findViewById(R.id.booking_nights);
		checkOutNightsText.setText(this.booking.getNumDays() + "");

		TextView guestsText = (TextView) rootView
				.findViewById(R.id.booking_guests);
		guestsText.setText(this.booking.getNumberOfGuests() + "");

	}

	/**
	 * Stores the property even when null, then shows its small photo, or the question-mark default
	 * when there is none. For each booking time still empty, the property's default time fills the
	 * label and, on confirmed bookings, gets a listener that opens the dialog at that default,
	 * read in UTC.
	 */
	private void bindProperty(View rootView, final Property property) {
		this.property = property;

		if (rootView != null) {
			ExtNetworkImageView propImage = (ExtNetworkImageView) rootView
					.findViewById(R.id.prop_image);
			propImage.setResourceScaleType(ImageView.ScaleType.CENTER_INSIDE);
			propImage.setDefaultImageResId(R.drawable.question_mark);

			if (property != null) {
				propImage.setImageUrl(property.getDefaultPhotoSmall(),
						imageLoader);
				if (property.getCheckInTime() != null) {
					TextView timeText = (TextView) AppUtils.findView(rootView,
							R.id.checkin_time);
					// An empty label means bindBooking found no booking time, so a booking's own
					// time is never replaced by the property default.
					if (timeText.getText().toString().equals("")) {
						timeText.setText(DateFormatter.formatTime(property.getCheckInTime()));
						if (this.booking
								.getBookingStatus() == Conversation.BOOKING_STATUS.CONFIRMED) {
							Calendar calendar = AppUtils
									.getUtcCalendar();
							calendar.setTime(property.getCheckInTime());
							final int hour = calendar
									.get(Calendar.HOUR_OF_DAY);
							final int minute = calendar.get(Calendar.MINUTE);
							timeText.setOnClickListener(new View.OnClickListener() {
								@Override
								public final void onClick(View v) {
									CheckTimeDialogFragment dialog = new CheckTimeDialogFragment(
											NoteFragment.this,
											NoteFragment.this.booking, true);
									Bundle args = new Bundle(2);
									args.putInt(
											"time_dialog_extra_hour",
											hour);
									args.putInt(
											"time_dialog_extra_minute",
											minute);
									dialog.setArguments(args);
									dialog.show(getFragmentManager(),
											"booking_checkin");
								}

							});
						} else {
							timeText.setOnClickListener(null);
						}
					}

				}
				if (property.getCheckOutTime() != null) {
					TextView timeText = (TextView) AppUtils.findView(rootView,
							R.id.checkout_time);
					if (timeText.getText().toString().equals("")) {
						timeText.setText(DateFormatter
								.formatTime(property.getCheckOutTime()));
						if (this.booking
								.getBookingStatus() == Conversation.BOOKING_STATUS.CONFIRMED) {
							Calendar calendar = AppUtils
									.getUtcCalendar();
							calendar.setTime(property.getCheckOutTime());
							final int hour = calendar
									.get(Calendar.HOUR_OF_DAY);
							final int minute = calendar.get(Calendar.MINUTE);
							timeText.setOnClickListener(new View.OnClickListener() {
								@Override
								public final void onClick(View v) {
									CheckTimeDialogFragment dialog = new CheckTimeDialogFragment(
											NoteFragment.this,
											NoteFragment.this.booking, false);
									Bundle args = new Bundle(2);
									args.putInt(
											"time_dialog_extra_hour",
											hour);
									args.putInt(
											"time_dialog_extra_minute",
											minute);
									dialog.setArguments(args);
									dialog.show(getFragmentManager(),
											"booking_checkout");
								}

							});
						} else {
							timeText.setOnClickListener(null);
						}
					}
				}
			} else {
				// A null URL makes the image view fall back to the default question-mark image.
				propImage.setImageUrl(null, imageLoader);
			}
		}
	}

	/**
	 * Stores the sheet and shows the tenant's name, which is also used in the editor hint; without
	 * a sheet both become a single space.
	 */
	private void bindTenant(View rootView, TenantInfoSheet tis) {
		tenantInfoSheet = tis;

		if (rootView != null) {
			TextView tenantName = (TextView) AppUtils.findView(rootView,
					R.id.tenant_name);
			EditText note = (EditText) AppUtils.findView(rootView, R.id.note);

			if (tis != null) {
				tenantName.setText(tis.getDisplayedName(true));
				note.setHint(getString(R.string.booking_note_text_placeholder,
						tis.getDisplayedName(true)));
			} else {
				tenantName.setText(" ");
				note.setHint(" ");
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (bookingTask != null) {
			bookingTask.detachListener();
			bookingTask.cancel(true);
		}
		if (propertyTask != null) {
			propertyTask.detachListener();
			propertyTask.cancel(true);
		}
		if (tenantTask != null) {
			tenantTask.detachListener();
			tenantTask.cancel(true);
		}
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}

	@Override
	protected final void onSyncFinished() {
		if (bookingTask != null) {
			bookingTask.detachListener();
			bookingTask.cancel(true);
		}
		bookingTask = AppUtils.executeAsyncTask(new BookingLoader(getActivity(),
				bookingCallback), new Long[] { booking.getServerId() });
	}

	/**
	 * Each callback rebinds from the loaded object and then clears its task field so the next
	 * start has nothing to cancel. Cancelled tasks are ignored.
	 */
	private final class BookingCallback implements AsyncTaskListener {

		@Override
		public final void onAsyncTaskCompleted(Object result) {
			Booking booking = (Booking) result;
			bindBooking(getView(), booking, null, null);
			bookingTask = null;
		}

		@Override
		public final void onAsyncTaskCancelled(Object result) {
		}
	}

	private final class PropertyCallback implements AsyncTaskListener {

		@Override
		public final void onAsyncTaskCompleted(Object result) {
			Property property = (Property) result;
			bindProperty(getView(), property);
			propertyTask = null;
		}

		@Override
		public final void onAsyncTaskCancelled(Object result) {
		}

	}

	private final class TenantCallback implements AsyncTaskListener {

		@Override
		public final void onAsyncTaskCompleted(Object result) {
			TenantInfoSheet tis = (TenantInfoSheet) result;
			bindTenant(getView(), tis);
			tenantTask = null;
		}

		@Override
		public final void onAsyncTaskCancelled(Object result) {
		}

	}

	@Override
	public final void onValueChanged(Object newValue, boolean checkIn) {
		booking = (Booking) newValue;
		SyncablesDaoUtil.updateAndSync(databaseHelper.getBookingsDao(), (Booking) newValue, getActivity());
		AppUtils.broadcastPendingSyncable(getActivity(), booking);

		// Binding again shows the new times and rebuilds the labels' listeners, so a dialog opens
		// at the new time. It also stores the changed booking in the arguments, so a recreated
		// fragment shows it instead of the booking it was first opened with.
		bindBooking(getView(), booking, property, tenantInfoSheet);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.note_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Three bodies are built side by side: plain text, an abbreviated one with the booking
		// link, and HTML. Each section is appended to all three in the same order. A property or
		// tenant sheet not loaded yet leaves its parts empty.
		if (item.getItemId() == R.id.menu_share_note) {
			String plainEmailString, abbreviatedEmailString, htmlEmailString;

			StringBuilder plain = new StringBuilder();
			StringBuilder abbrv = new StringBuilder();
			StringBuilder html = new StringBuilder();
			html.append("<html>");
			html.append("<body>");

			String talranexBooking = getString(R.string.talranex_booking);
			plain.append(talranexBooking).append(" ").append(booking.getServerId());
			
			abbrv.append(talranexBooking).append(" ").append(booking.getServerId())
					.append(" (").append(AppUtils.buildBookingUrl(getActivity(), booking))
					.append(")");

			html.append(talranexBooking).append(" <a href='").append(AppUtils.buildBookingUrl(getActivity(), booking))
					.append("'>").append(booking.getServerId()).append("</a>");

			plain.append("\n\n");
			abbrv.append("\n\n");
			html.append("<br/>").append("<br/>");

			String propName = property == null ? "" : property.getName();
			plain.append(propName);

			// The abbreviated body caps the property name at 50 characters: a 60-character name
			// keeps its first 50, a 30-character name stays whole.
			abbrv.append(propName.length() > 50 ? propName.substring(0, 50)
					: propName);

			html.append(propName);

			plain.append("\n\n");
			abbrv.append("\n\n");
			html.append("<br/>").append("<br/>");

			String tisName = tenantInfoSheet == null ? "" : tenantInfoSheet.getDisplayedName(true);
			plain.append(tisName);

			abbrv.append(tisName);

			html.append(tisName);

			plain.append("\n");
			abbrv.append("\n");
			html.append("<br/>");

			String mobilePhone = tenantInfoSheet == null ? "" : tenantInfoSheet.getMobilePhone();
			plain.append(mobilePhone);

			abbrv.append(mobilePhone);

			html.append(mobilePhone);

			plain.append("\n\n");
			abbrv.append("\n\n");
			html.append("<br/>").append("<br/>");

			long numberOfGuests = booking.getNumberOfGuests();
			// Counts of 0 or 1 take the singular string, anything above 1 the plural.
			if(numberOfGuests > 1) {
				String guestsPluralStr = getString(R.string.date_range_guest_plural, numberOfGuests);
				plain.append(guestsPluralStr);
				
				abbrv.append(guestsPluralStr);
				
				html.append(guestsPluralStr);
			} else {
				String guestSingularStr = getString(R.string.date_range_guest_singular, numberOfGuests);
				plain.append(guestSingularStr);
				
				abbrv.append(guestSingularStr);
				
				html.append(guestSingularStr);
			}
			
			plain.append(", ");
			abbrv.append(", ");
			html.append(", ");
			
			long numberOfNights = booking.getNumDays();
			if(numberOfNights > 1) {
				String nightsPluralStr = getString(R.string.date_range_night_plural, numberOfNights);
				plain.append(nightsPluralStr);
				
				abbrv.append(nightsPluralStr);
				
				html.append(nightsPluralStr);
			} else {
				String nightsSingularStr = getString(R.string.date_range_night_singular, numberOfNights);
				plain.append(nightsSingularStr);
				
				abbrv.append(nightsSingularStr);
				
				html.append(nightsSingularStr);
			}
			
			plain.append("\n\n");
			abbrv.append("\n\n");
			html.append("<br/>").append("<br/>");
			
			String checkInLabel = getString(R.string.booking_checkin) + ":";
			String inDate = DateFormatter.formatDayMonthYear(user.getLocale(),
					booking.getCheckInDate());

			String checkInStr = String.format("%1$s %2$s", checkInLabel, inDate);
			plain.append(checkInStr);
			abbrv.append(checkInStr);
			html.append(checkInStr);

			// A booking without its own time falls back to the property's default; if neither
			// exists, the date is shown without an "@ time" part.
			Date checkInTime = booking.getCheckInTime();
			if (checkInTime == null && property != null) {
				checkInTime = property.getCheckInTime();
			}

			String checkInTimeStr = "";
			if (checkInTime != null) {
				String checkin = DateFormatter.formatTime(checkInTime);
				checkInTimeStr = String.format(" @ %1$s", checkin);				
			}

			plain.append(checkInTimeStr);
			abbrv.append(checkInTimeStr);
			html.append(checkInTimeStr);

			plain.append("\n");
			abbrv.append("\n");
			html.append("<br/>");

			String checkOutLabel = getString(R.string.booking_checkout) + ":";
			String outDate = DateFormatter.formatDayMonthYear(user.getLocale(),
					booking.getCheckOutDate());
			
			String checkOutStr = String.format("%1$s %2$s", checkOutLabel, outDate);
			plain.append(checkOutStr);
			abbrv.append(checkOutStr);
			html.append(checkOutStr);
			Date checkOutTime = booking.getCheckOutTime();
			if (checkOutTime == null && property != null) {
				checkOutTime = property.getCheckOutTime();
			}

			String checkOutTimeStr = "";
			if (checkOutTime != null) {
				String checkOut = DateFormatter.formatTime(checkOutTime);
				checkOutTimeStr = String.format(" @ %1$s", checkOut);
			}

			plain.append(checkOutTimeStr);
			abbrv.append(checkOutTimeStr);
			html.append(checkOutTimeStr);

			plain.append("\n\n");
			abbrv.append("\n\n");
			html.append("<br/>").append("<br/>");

			String note = noteEditText.getText().toString();
			note = note.trim();
			// Only the note is converted with Html.toHtml for the HTML body; the other parts go
			// into it unchanged.
			if (!note.equals("")) {
				plain.append(note);
				abbrv.append(note);
				html.append(Html.toHtml(new SpannableString(note)));
			}

			html.append("</body>");
			html.append("</html>");

			plainEmailString = plain.toString();
			abbreviatedEmailString = abbrv.toString();
			htmlEmailString = html.toString();

			Date checkInDate = booking.getCheckInDate();

			Locale locale = user.getLocale();
			// Formatted on a UTC calendar with the user's locale, matching how the booking times
			// are read elsewhere in this class.
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"EEE, d MMM yyyy", locale);
			dateFormat.setCalendar(AppUtils.getUtcCalendar());
			String strDate = dateFormat.format(checkInDate);
			String emailSubject = getString(R.string.email_share_subject,
					strDate);

			String calendarSubject = getString(
					R.string.calendar_share_subject, booking.getServerId());

			Date startDate = booking.getCheckInDate();
			Date startTime = booking.getCheckInTime();
			if (startTime == null && property != null) {
				startTime = property.getCheckInTime();
			}

			// combine the check-in day with the check-in time of day, in local time
			if (startTime != null) {
				// Floors the check-in date to its UTC day, adds the check-in time of day, and
				// subtracts the device zone's offset so the event starts at that wall-clock time
				// locally. For example, with time 15:00 UTC and a zone of UTC+2, the sum is day
				// plus 54,000,000 ms; subtracting 7,200,000 gives 13:00 UTC, which is 15:00 local.
				long time = startDate.getTime();
				long dayTime = time - (time % DateUtils.DAY_IN_MILLIS);
				long checkInTimeTime = startTime.getTime();
				long dayCheckInTimeTime = checkInTimeTime
						% DateUtils.DAY_IN_MILLIS;
				int offset = Calendar.getInstance().getTimeZone().getOffset(dayCheckInTimeTime + dayTime);
				startDate = new Date(dayCheckInTimeTime + dayTime - offset);
			}

			Date endDate = booking.getCheckOutDate();
			// The end is one second (1000 ms) before the start of the check-out day, shifted the
			// same way. With a UTC+2 zone the event ends at 23:59:59 local on the day before
			// check-out.
			long time = endDate.getTime();
			long dayTime = time - (time % DateUtils.DAY_IN_MILLIS);
			long usualCheckOutTime = -1000;
			
			int offset = Calendar.getInstance().getTimeZone().getOffset(dayTime + usualCheckOutTime);
			endDate = new Date(dayTime + usualCheckOutTime - offset);

			// Hands over all three bodies, both subjects and the event span; which body each
			// target receives is decided there.
			AppUtils.shareWithCalendarEvent(getActivity(), plainEmailString,
					abbreviatedEmailString, htmlEmailString, emailSubject,
					calendarSubject, startDate, endDate);


			AppUtils.trackEvent(getString(R.string.event_note_shared));
			return true;
		}
		
		return false;
	}
	
}
