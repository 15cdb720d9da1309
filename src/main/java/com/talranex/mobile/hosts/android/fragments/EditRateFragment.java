/*
 * Adds a rate date range under a rate template for one property, or changes or deletes the range
 * of an existing rate. onCreateView reads the rate, template, property and country from the
 * arguments, binds the property header and wires two date pickers that write rateStartDate and
 * rateEndDate. getDateStatus and getValidationMessage judge those dates, and animateSwap trades
 * the save/cancel bar for a blocker button showing the error. Saving either writes through the DAO
 * utilities and finishes the activity, or opens SelectRateActivity so the user picks a template
 * for the part of the old range left uncovered, which onActivityResult then stores. Property and
 * country load in background tasks that onStop cancels, and the database helper taken in
 * onCreateView is released in onDestroy.
 */
package com.talranex.mobile.hosts.android.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.talranex.mobile.hosts.android.DateChangeListener;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.activities.SelectRateActivity;
import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.database.RatesDaoUtil;
import com.talranex.mobile.hosts.android.database.SyncablesDaoUtil;
import com.talranex.mobile.hosts.android.representations.Country;
import com.talranex.mobile.hosts.android.representations.Property;
import com.talranex.mobile.hosts.android.representations.Rate;
import com.talranex.mobile.hosts.android.representations.RateTemplate;
import com.talranex.mobile.hosts.android.util.ApiClient;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.DateFormatter;
import com.talranex.mobile.hosts.android.util.ExtNetworkImageView;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;
import com.talranex.mobile.hosts.android.util.async.AsyncTaskCallbacks;
import com.talranex.mobile.hosts.android.util.async.CountryLoader;
import com.talranex.mobile.hosts.android.util.async.PropertyLoader;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class EditRateFragment extends BaseSyncFragment {

	private static final String TAG = EditRateFragment.class.getSimpleName();

	/**
	 * Outcomes of getDateStatus, as plain int constants. Only VALID lets a save go through, and
	 * getValidationMessage maps the other four onto two messages.
	 */
	static final class DateStatus {

		public final static int VALID = 1;
		public final static int START_PAST = 2;
		public final static int START_EMPTY = 3;
		public final static int END_EMPTY = 4;
		public final static int END_BEFORE_START = 5;

		private final static int[] ALL = { VALID, START_PAST, START_EMPTY, END_EMPTY, END_BEFORE_START };

		/**
		 * Returns a copy so callers cannot change the shared ALL array.
		 */
		public static int[] values() {
			return ALL.clone();
		}
	}

	private ImageLoader imageLoader;
	private Button saveButton;
	private Button deleteButton;
	private TextView fromDayText;
	private TextView toDayText;
	/**
	 * Working start and end of the range being edited. The pickers write them, and on save they
	 * are compared with the stored rate's own dates. Both are null for a new rate until picked.
	 */
	private Date rateStartDate;
	private Date rateEndDate;
	private DatabaseHelper databaseHelper;
	private Locale locale;
	Animation slideUpAnimation;
	private Animation slideDownAnimation;
	private Button blockerButton;
	private View saveCancelLayout;

	/**
	 * Set only by bindProperty, then passed to SelectRateActivity and used by onSyncFinished to
	 * reload the property.
	 */
	private Property property = null;
	private RateTemplate rateTemplate;
	private Rate rate;
	/**
	 * Running background loaders, kept so a newer load or onStop can detach and cancel the older
	 * one.
	 */
	private PropertyLoader propertyTask = null;
	private CountryLoader countryTask = null;

	private PropertyCallback propertyCallback = new PropertyCallback();
	private CountryCallback countryCallback = new CountryCallback();

	/**
	 * Checks run in a fixed order, so the first failing rule wins: missing start, then missing end
	 * (skipped when ignoreEndIfEmpty is true, as while only the start has been picked), then a
	 * start before today's UTC midnight, then an end that is not after the start. An end equal to
	 * the start counts as END_BEFORE_START, so a range of 10 to 10 is rejected while 10 to 11 is
	 * VALID.
	 */
	private int getDateStatus(boolean ignoreEndIfEmpty) {
		if (rateStartDate == null) {
			return DateStatus.START_EMPTY;
		} else if (rateEndDate == null && !ignoreEndIfEmpty) {
			return DateStatus.END_EMPTY;
		} else {
			final Date today = AppUtils.clearTime(AppUtils.createUtcCalendar()).getTime();
			if (rateStartDate.before(today)) {
				return DateStatus.START_PAST;
			} else if (rateEndDate != null && (rateEndDate.equals(rateStartDate) || rateEndDate.before(rateStartDate))) {
				return DateStatus.END_BEFORE_START;
			} else {
				return DateStatus.VALID;
			}
		}
	}

	/**
	 * Both animations are shared across calls, so they are reset and the slide-down listener is
	 * replaced each time. A visible toHide slides down and is set GONE only when that animation
	 * ends, and toShow slides up after it. If toHide is not visible, toShow appears at once. A
	 * toShow that is already visible is left alone.
	 */
	private void animateSwap(final View toHide, final View toShow) {
		slideDownAnimation.reset();
		slideUpAnimation.reset();

		if (toHide != null && toHide.getVisibility() == View.VISIBLE) {
			slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(android.view.animation.Animation animation) {
				}

				@Override
				public void onAnimationRepeat(android.view.animation.Animation animation) {
				}

				@Override
				public void onAnimationEnd(android.view.animation.Animation animation) {
					toHide.setVisibility(View.GONE);
					if (toShow != null && toShow.getVisibility() != View.VISIBLE) {
						toShow.setVisibility(View.VISIBLE);
						toShow.startAnimation(slideUpAnimation);
					}
				}
			});
			toHide.startAnimation(slideDownAnimation);
		} else if (toShow != null && toShow.getVisibility() != View.VISIBLE) {
			toShow.setVisibility(View.VISIBLE);
			toShow.startAnimation(slideUpAnimation);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.view_edit_rate, container, false);

		// The helper is taken once here and released in onDestroy; the null check keeps a
		// recreated view from taking it twice.
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
		}

		locale = AppUtils.getCurrentUser(getActivity()).getLocale();
		slideUpAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
		slideDownAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);

		imageLoader = new ImageLoader(ApiClient.getRequestQueue(getActivity()), AppUtils.getBitmapCache());

		// The rate is null when adding a new range, and that choice sets both the initial UI
		// further down and the save path.
		rate = getArguments().getParcelable("com.talranex.mobile.hosts.android.extras.RATE");

		rateTemplate = getArguments().getParcelable("com.talranex.mobile.hosts.android.extras.RATE_TEMPLATE");

		final Property argumentProperty = getArguments().getParcelable("com.talranex.mobile.hosts.android.extras.PROPERTY");
		final Country country = getArguments().getParcelable("com.talranex.mobile.hosts.android.extras.COUNTRY");
		// Binding runs before the buttons are looked up; with no property it finishes the activity
		// instead.
		bindProperty(view, argumentProperty, country);

		saveCancelLayout = AppUtils.findView(view, R.id.rate_action_save_cancel);
		blockerButton = (Button) AppUtils.findView(view, R.id.rate_action_blocker);
		saveButton = (Button) AppUtils.findView(saveCancelLayout, R.id.rate_action_save);
		deleteButton = (Button) AppUtils.findView(saveCancelLayout, R.id.rate_action_delete);
		fromDayText = (TextView) AppUtils.findView(view, R.id.rate_from_day);
		toDayText = (TextView) AppUtils.findView(view, R.id.rate_to_day);

		AppUtils.matchHeights(saveCancelLayout, blockerButton);

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Full check, end included. An invalid range swaps the save bar for the blocker
				// showing the message, and nothing is written.
				final String error = getValidationMessage(getDateStatus(false));
				if (error != null) {
					blockerButton.setText(error);
					animateSwap(saveCancelLayout, blockerButton);
				} else {
					final Activity activity = getActivity();
					if (rate != null) {
						final Date startDate = rate.getStartDate();
						final Date endDate = rate.getEndDate();
						// Each date counts as unchanged when it is the same object or an equal
						// Date. If both are unchanged, the activity finishes without setting a
						// result.
						if (!(startDate == rateStartDate || startDate.equals(rateStartDate)) || !(endDate == rateEndDate || endDate.equals(rateEndDate))) {
							// The new range covers the old one when it starts no later and ends no
							// earlier. For example, old 10–20 edited to 8–22 simply updates and
							// syncs the rate, since nothing is left uncovered.
							if ((rateStartDate.before(startDate) || rateStartDate.equals(startDate)) && (rateEndDate.after(endDate) || rateEndDate.equals(endDate))) {
								rate.setStartDate(rateStartDate);
								rate.setEndDate(rateEndDate);
								SyncablesDaoUtil.updateAndSync(databaseHelper.getRatesDao(), rate, getActivity());
							} else {
								// Parts of the old range are no longer covered; let the user pick a rate for them
								final Intent intent = new Intent(getActivity(), SelectRateActivity.class);
								intent.putExtra("com.talranex.mobile.hosts.android.extras.RATE_TEMPLATE", (Parcelable) rateTemplate);
								intent.putExtra("com.talranex.mobile.hosts.android.extras.PROPERTY", (Parcelable) property);
								// Uncovered gaps go in numbered slots. The gap before the new
								// start fills slot 1. With old 10–20 and new 12–18, slot 1 is
								// 10–12 and slot 2 is 18–20. If there is only a trailing gap, it
								// takes slot 1. A new range wholly after or before the old one
								// leaves the whole old range as the gap, and no more.
								final Date gapEnd = rateStartDate.before(endDate) ? rateStartDate : endDate;
								final Date gapStart = rateEndDate.after(startDate) ? rateEndDate : startDate;
								if (startDate.before(rateStartDate)) {
									intent.putExtra("EditRateFragment.EXTRA_START1", startDate.getTime());
									intent.putExtra("EditRateFragment.EXTRA_END1", gapEnd.getTime());
								}
								if (endDate.after(rateEndDate)) {
									if (startDate.before(rateStartDate)) {
										intent.putExtra("EditRateFragment.EXTRA_START2", gapStart.getTime());
										intent.putExtra("EditRateFragment.EXTRA_END2", endDate.getTime());
									} else {
										intent.putExtra("EditRateFragment.EXTRA_START1", gapStart.getTime());
										intent.putExtra("EditRateFragment.EXTRA_END1", endDate.getTime());
									}
								}
								// Request code 1 marks an edit whose gaps need a template, and
								// onActivityResult handles it. The early return skips setting a
								// result and finishing here.
								getActivity().startActivityForResult(intent, 1);
								return;
							}
						} else {
							// Dates unchanged
							activity.finish();
							return;
						}
					} else {
						storeAndSyncRates(new Date[]{rateStartDate}, new Date[]{rateEndDate}, rateTemplate, true);
					}
					// Reached after a new range is stored under the current template with
					// checkDates true, or after an existing rate is updated to cover its old
					// range. Both cases end with RESULT_OK.
					activity.setResult(Activity.RESULT_OK);
					activity.finish();
				}
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After confirmation the whole working range goes in slot 1, and
				// SelectRateActivity opens under request code 2, which onActivityResult treats as
				// a delete.
				AppUtils.showConfirmDialog(v.getContext(), getString(R.string.delete_date_range_confirm_title),
						getString(R.string.delete_date_range_confirm_text), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final Intent intent = new Intent(getActivity(), SelectRateActivity.class);
						intent.putExtra("com.talranex.mobile.hosts.android.extras.RATE_TEMPLATE", (Parcelable) rateTemplate);
						intent.putExtra("com.talranex.mobile.hosts.android.extras.PROPERTY", (Parcelable) property);
						intent.putExtra("EditRateFragment.EXTRA_START1", rateStartDate.getTime());
						intent.putExtra("EditRateFragment.EXTRA_END1", rateEndDate.getTime());
						getActivity().startActivityForResult(intent, 2);
					}
				});
			}
		});

		// An existing rate seeds the working dates and shows the save bar. A new one hides the bar
		// and the delete button, and relabels save as adding a range.
		if (rate != null) {
			rateStartDate = rate.getStartDate();
			rateEndDate = rate.getEndDate();
			saveCancelLayout.setVisibility(View.VISIBLE);
		} else {
			saveCancelLayout.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
			saveButton.setText(getString(R.string.edit_rate_add_date_range));
			rateEndDate = null;
			rateStartDate = null;
		}

		if (rateStartDate != null) {
			fromDayText.setText(DateFormatter.formatDayMonthYear(locale, rateStartDate));
		} else {
			fromDayText.setText(getString(R.string.rate_edit_date_empty));
		}
		if (rateEndDate != null) {
			toDayText.setText(DateFormatter.formatDayMonthYear(locale, rateEndDate));
		} else {
			toDayText.setText(getString(R.string.rate_edit_date_empty));
		}

		fromDayText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Neither date may be picked before today's UTC midnight.
				final Date minDate = AppUtils.clearTime(AppUtils.createUtcCalendar()).getTime();
				final DatePickerFragment fragment = new DatePickerFragment(new DateChangeListener() {
					@Override
					public void onDateChanged(Date newDate, boolean checkIn) {
						rateStartDate = newDate;
						fromDayText.setText(DateFormatter.formatDayMonthYear(locale, rateStartDate));
						// Only the start is validated here, with the end ignored while still
						// empty. The save bar comes back only once both dates exist and pass.
						final String error = getValidationMessage(getDateStatus(true));
						if (error != null) {
							blockerButton.setText(error);
							animateSwap(saveCancelLayout, blockerButton);
						} else if (rateStartDate == null || rateEndDate == null) {
							// Never switch if the other date wasn't set
						} else {
							animateSwap(blockerButton, saveCancelLayout);
						}
					}
				}, getString(R.string.rate_edit_rate_start), minDate);
				final Bundle args = new Bundle(3);
				final Calendar cal = AppUtils.getUtcCalendar();
				// The picker opens on the current start, else the end, else today. The year, month
				// and day of month of that date go into its arguments.
				if (rateStartDate != null) {
					cal.setTime(rateStartDate);
				} else if (rateEndDate != null) {
					cal.setTime(rateEndDate);
				} else {
					cal.setTime(minDate);
				}
				args.putInt("time_dialog_extra_year", cal.get(Calendar.YEAR));
				args.putInt("time_dialog_extra_month", cal.get(Calendar.MONTH));
				args.putInt("time_dialog_extra_minute", cal.get(Calendar.DATE));
				fragment.setArguments(args);
				fragment.show(getFragmentManager(), "rate_start");
			}
		});

		toDayText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Date minDate = AppUtils.clearTime(AppUtils.createUtcCalendar()).getTime();
				final DatePickerFragment fragment = new DatePickerFragment(new DateChangeListener() {
					@Override
					public void onDateChanged(Date newDate, boolean checkIn) {
						rateEndDate = newDate;
						toDayText.setText(DateFormatter.formatDayMonthYear(locale, rateEndDate));
						// With no start yet, picking an end changes neither bar. Once a start
						// exists, the full check decides which one shows.
						if (rateStartDate != null) {
							final String error = getValidationMessage(getDateStatus(false));
							if (error != null) {
								blockerButton.setText(error);
								animateSwap(saveCancelLayout, blockerButton);
							} else if (rateStartDate == null || rateEndDate == null) {
								// Never switch if the other date wasn't set
							} else {
								animateSwap(blockerButton, saveCancelLayout);
							}
						}
					}
				}, getString(R.string.rate_edit_rate_end), minDate);
				final Bundle args = new Bundle(3);
				final Calendar cal = AppUtils.getUtcCalendar();
				if (rateEndDate != null) {
					cal.setTime(rateEndDate);
				} else if (rateStartDate != null) {
					cal.setTime(rateStartDate);
				} else {
					cal.setTime(minDate);
				}
				args.putInt("time_dialog_extra_year", cal.get(Calendar.YEAR));
				args.putInt("time_dialog_extra_month", cal.get(Calendar.MONTH));
				args.putInt("time_dialog_extra_minute", cal.get(Calendar.DATE));
				fragment.setArguments(args);
				fragment.show(getFragmentManager(), "rate_end");
			}
		});

		TypefaceUtils.applyFonts(inflater.getContext(), view);

		return view;
	}

	/**
	 * checkDates is true for a range the user chose and false for the gap pieces stored in
	 * onActivityResult.
	 */
	private void storeAndSyncRates(Date[] starts, Date[] ends, RateTemplate template, boolean checkDates) {
		RatesDaoUtil.storeAndSyncNewRates(template, getActivity().getApplicationContext(), starts, ends, checkDates);
	}

	/**
	 * Falls back to the fragment's current view when none is given, as the loader callbacks do,
	 * and a missing root view or property finishes the activity. A null country starts a
	 * CountryLoader by the property's country id, cancelling any earlier one. The address is bound
	 * now with what is known, and again when the country arrives.
	 */
	private void bindProperty(View view, Property property, Country country) {
		final View rootView = view != null ? view : getView();
		if (rootView != null && property != null) {
			this.property = property;
			if (country == null) {
				final long countryId = this.property.getCountryId();
				if (countryTask != null) {
					countryTask.detachListener();
					countryTask.cancel(true);
				}
				countryTask = AppUtils.executeAsyncTask(new CountryLoader(getActivity(), countryCallback), new Long[] { countryId });
			}
			ExtNetworkImageView propImage = (ExtNetworkImageView) rootView.findViewById(R.id.prop_image);
			propImage.setResourceScaleType(ImageView.ScaleType.CENTER_INSIDE);
			propImage.setDefaultImageResId(R.drawable.question_mark);
			propImage.setImageUrl(this.property.getDefaultPhotoSmall(), imageLoader);
			TextView name = (TextView) rootView.findViewById(R.id.prop_name);
			name.setText(this.property.getName());
			bindAddress(rootView, this.property, country);
		} else {
			final Activity activity = getActivity();
			if (activity != null) {
				activity.finish();
			}
		}
	}

	/**
	 * Four cases. City and country give the formatted city-and-country string, only a city shows
	 * the trimmed city, only a country shows its name, and neither hides the field.
	 */
	private void bindAddress(View rootView, Property property, Country country) {
		final String city = property.getCity();
		final TextView addressView = (TextView) AppUtils.findView(rootView, R.id.prop_address);
		// Shown again here, since a country that arrives later fills a field hidden before.
		addressView.setVisibility(View.VISIBLE);
		if (country != null && city != null) {
			addressView.setText(getString(R.string.property_city_country, city.trim(), country.getName()));
		} else if (country == null) {
			if (city == null) {
				addressView.setVisibility(View.GONE);
			} else {
				addressView.setText(city.trim());
			}
		} else {
			addressView.setText(country.getName());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent extras) {
		// Request 1 is the edit with uncovered gaps and request 2 is the delete. Anything other
		// than RESULT_OK just finishes the activity with no result set.
		switch (requestCode) {
			case 1:
			case 2: {
				if (resultCode == Activity.RESULT_OK) {
					final RateTemplate newTemplate = extras.getParcelableExtra("com.talranex.mobile.hosts.android.extras.RATE_TEMPLATE");
					// Rates are written only when a template came back whose server id differs
					// from the current one. Otherwise the returned extras are passed on unchanged
					// and nothing is stored here.
					if (newTemplate != null && newTemplate.getServerId() != rateTemplate.getServerId()) {
						if (requestCode == 2) {
							if (rate != null) {
								final Date start = rate.getStartDate();
								final Date end = rate.getEndDate();
								try {
									// Delete path: the rate is removed and its stored range is
									// saved again under the chosen template with checkDates true.
									// An SQLException from the delete is caught, and the store
									// still runs.
									SyncablesDaoUtil.deleteSyncable(databaseHelper.getRatesDao(), rate);
								} catch (SQLException ex) {
								}
								extras.putExtra("EditRateFragment.EXTRA_START1", start.getTime());
								extras.putExtra("EditRateFragment.EXTRA_END1", end.getTime());
								storeAndSyncRates(new Date[] { start }, new Date[] { end }, newTemplate, true);
							}
						} else {
							if (rate != null) {
								// Edit path: each gap of the old range is stored under the chosen
								// template with checkDates false, the slot extras are rewritten to
								// match, and then the rate itself takes the new dates. With old
								// 10–20 and new 12–18, 10–12 and 18–20 go to the new template and
								// the rate becomes 12–18.
								final Date start = rate.getStartDate();
								final Date end = rate.getEndDate();
								// As in the request, the gaps stay within the old range.
								final Date gapEnd = rateStartDate.before(end) ? rateStartDate : end;
								final Date gapStart = rateEndDate.after(start) ? rateEndDate : start;
								if (start.before(rateStartDate)) {
									extras.putExtra("EditRateFragment.EXTRA_START1", start.getTime());
									extras.putExtra("EditRateFragment.EXTRA_END1", gapEnd.getTime());
									storeAndSyncRates(new Date[] { start }, new Date[] { gapEnd }, newTemplate, false);
								}
								if (end.after(rateEndDate)) {
									if (start.before(rateStartDate)) {
										extras.putExtra("EditRateFragment.EXTRA_START2", gapStart.getTime());
										extras.putExtra("EditRateFragment.EXTRA_END2", end.getTime());
									} else {
										extras.putExtra("EditRateFragment.EXTRA_START1", gapStart.getTime());
										extras.putExtra("EditRateFragment.EXTRA_END1", end.getTime());
									}
									storeAndSyncRates(new Date[] { gapStart }, new Date[] { end }, newTemplate, false);
								}
								rate.setStartDate(rateStartDate);
								rate.setEndDate(rateEndDate);
								SyncablesDaoUtil.updateAndSync(databaseHelper.getRatesDao(), rate, getActivity());
							}
						}
					}
					// The extras, now holding the slots written above, go back as the result.
					getActivity().setResult(Activity.RESULT_OK, extras);
				}
				getActivity().finish();
				break;
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the getHelper call in onCreateView.
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}

	@Override
	protected final void onSyncFinished() {
		if (propertyTask != null) {
			propertyTask.detachListener();
			propertyTask.cancel(true);
		}
		propertyTask = AppUtils.executeAsyncTask(new PropertyLoader(getActivity(), propertyCallback), new Long[] { property.getServerId() });
	}

	@Override
	public void onStop() {
		super.onStop();

		// Each running loader is detached from its callback and cancelled on stop. A later
		// onSyncFinished or bindProperty starts a fresh one.
		if (propertyTask != null) {
			propertyTask.detachListener();
			propertyTask.cancel(true);
		}
		if (countryTask != null) {
			countryTask.detachListener();
			countryTask.cancel(true);
		}
	}

	/**
	 * Returns null for VALID. An empty end shares the end-before-start message, and an empty start
	 * shares the start-before-today message.
	 */
	private String getValidationMessage(int status) {
		String error = null;
		switch (status) {
			case DateStatus.END_BEFORE_START:
			case DateStatus.END_EMPTY:
				error = getString(R.string.edit_rate_start_date_before_end_date);
				break;
			case DateStatus.START_EMPTY:
			case DateStatus.START_PAST:
				error = getString(R.string.edit_rate_start_date_before_today);
				break;
		}
		return error;
	}

	/**
	 * Rebinds only the address line with the loaded country, against the fragment's current view
	 * and property.
	 */
	private final class CountryCallback implements AsyncTaskCallbacks.AsyncTaskListener {
		@Override
		public final void onAsyncTaskCompleted(Object result) {
			final Country country = (Country) result;
			bindAddress(getView(), property, country);
		}

		@Override
		public final void onAsyncTaskCancelled(Object result) {

		}
	}

	/**
	 * Rebinds the whole header from the reloaded property, passing no country so that bindProperty
	 * starts a country load.
	 */
	private final class PropertyCallback implements AsyncTaskCallbacks.AsyncTaskListener {
		@Override
		public final void onAsyncTaskCompleted(Object result) {
			final Property property = (Property) result;
			bindProperty(getView(), property, null);
		}

		@Override
		public final void onAsyncTaskCancelled(Object result) {

		}
	}
}
