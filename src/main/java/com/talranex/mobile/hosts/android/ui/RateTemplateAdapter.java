/*
 * Shows a list of rate templates as rows in an Android list and tracks which template is selected.
 * Each row shows the template's name, its prices (one nightly price or seven per-weekday prices),
 * the extra cost per guest, the minimum stay, the discount and, optionally, how many dates use the
 * rate. When selection is enabled, tapping a synced row selects it and reports it to a
 * RateSelectionListener. Otherwise the tap opens EditRateTemplateActivity with the template and
 * any stored extras. The replace-list methods keep the selection in step with new data. Date
 * counts load in the background, one task per template, and are cached by server id; each result
 * triggers a rebind.
 */
package com.talranex.mobile.hosts.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.activities.EditRateTemplateActivity;
import com.talranex.mobile.hosts.android.representations.RateTemplate;
import com.talranex.mobile.hosts.android.representations.SyncableEntity;
import com.talranex.mobile.hosts.android.util.async.AsyncTaskCallbacks;
import com.talranex.mobile.hosts.android.util.async.FutureRateDaysLoader;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;
import com.talranex.mobile.hosts.android.util.AppUtils;

import java.text.DateFormatSymbols;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class RateTemplateAdapter extends BaseAdapter {
	
	/**
	 * Receives the newly selected template, or null when a refreshed list no longer holds the
	 * previously selected one.
	 */
	public interface RateSelectionListener {
		void onRateSelected(RateTemplate selectedRateTemplate);
	}
	
	/**
	 * Read at bind and replace time, not stored per row. When it is false, no row shows as
	 * selected, setTemplates skips re-matching, and taps open the editor instead of selecting.
	 */
	public boolean selectionEnabled = true;
	private boolean showDatesCount = false;
	/**
	 * Read only when a row is inflated. The layout must contain every id that getView looks up,
	 * because each found view is used without a null check.
	 */
	public int itemLayoutId = R.layout.layout_rate_in_filter;

	private List<RateTemplate> rateTemplates;
	private String[] weekdayLabels;
	private RateTemplate selectedTemplate;
	private RateSelectionListener selectionListener;
	private LayoutInflater inflater;
	/**
	 * Each entry is copied into the editor intent under its name, and its value is cast to
	 * Parcelable at that point.
	 */
	private HashMap<String, SyncableEntity> extras;
	private Context context;
	/**
	 * Holds a map only while date counts are enabled. A value of -1 marks a load in progress.
	 * Entries are never removed, so each template loads once until counts are switched off.
	 */
	private HashMap<Long, Integer> datesCountByServerId;
	
	/**
	 * The context must be assigned before initWeekdayLabels, which reads its locale. The listener
	 * is set after setTemplates, but no callback could fire there anyway because nothing is
	 * selected yet.
	 */
	public RateTemplateAdapter(Context context, List<RateTemplate> rateTemplates, RateSelectionListener selectionListener) {
		super();
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		initWeekdayLabels();
		setTemplates(rateTemplates);
		this.selectionListener = selectionListener;
	}

	/**
	 * Keeps the selection across a data refresh by finding the template with the same server id in
	 * the new list. A null list leaves the selection as it was.
	 */
	public final synchronized void setTemplates(List<RateTemplate> rateTemplates) {
		this.rateTemplates = rateTemplates;
		if (selectionEnabled && this.selectedTemplate != null && rateTemplates != null) {
			long id = this.selectedTemplate.getServerId();
			RateTemplate newSelectedTemplate = null;
			for (RateTemplate template : rateTemplates) {
				if (template.getServerId() == id) {
					newSelectedTemplate = template;
					break;
				}
			}
			this.selectedTemplate = newSelectedTemplate;
			
			// After the loop, the selection is either null or has the old id, so this fires only
			// when the old selection has disappeared, reporting null. Example: with id 7 selected
			// and a new list of ids 3 and 5, the selection becomes null and the listener receives
			// null.
			if (this.selectedTemplate == null || this.selectedTemplate.getServerId() != id) {
				if (this.selectionListener != null) {
					selectionListener.onRateSelected(this.selectedTemplate);
				}
			}
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Matches on creation UUID rather than server id, and the first match wins. With a null UUID
	 * or no match, the previous selection stays unchanged and the listener is not called.
	 */
	public final synchronized void setTemplatesWithSelection(List<RateTemplate> rateTemplates, String uuidToSelect) {
		this.rateTemplates = rateTemplates;
		
		if (selectionEnabled && this.rateTemplates != null && uuidToSelect != null) {
			for (RateTemplate template : rateTemplates) {
				if (uuidToSelect.equals(template.getCreationUuid())) {
					this.selectedTemplate = template;
					
					if (selectionListener != null) {
						selectionListener.onRateSelected(this.selectedTemplate);
					}
					
					break;
				}
			}
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Does nothing when the value is unchanged, so enabling twice keeps loaded counts. Enabling
	 * creates an empty map sized to the template count (10 without a list). Disabling discards all
	 * counts, so re-enabling loads them again.
	 */
	public final void setDatesCountEnabled(boolean datesCountEnabled) {
		if (showDatesCount != datesCountEnabled) {
			showDatesCount = datesCountEnabled;
			if (showDatesCount) {
				datesCountByServerId = new HashMap<Long, Integer>(rateTemplates != null ? rateTemplates.size() : 10);
			} else {
				datesCountByServerId = null;
			}
			notifyDataSetChanged();
		}
	}
	
	/**
	 * A later extra with the same name replaces the earlier one.
	 */
	public final void putExtra(SyncableEntity extra, String extraName) {
		if (this.extras == null) {
			this.extras = new HashMap<String, SyncableEntity>(2);
		}
		this.extras.put(extraName, extra);
		
		notifyDataSetChanged();
	}
	
	@Override
	public final int getCount() {
		// A null list counts as empty, so getTemplate is never reached without a list.
		return rateTemplates != null ? rateTemplates.size() : 0;
	}

	public final Object getItem(int position) {
		return getTemplate(position);
	}
	
	private RateTemplate getTemplate(int position) {
		return rateTemplates.get(position);
	}

	/**
	 * Ids follow positions, so they change when the list is reordered.
	 */
	public final long getItemId(int position) {
		return position;
	}

	public final synchronized void clearSelection() {
		this.selectedTemplate = null;
		notifyDataSetChanged();
	}
	
	/**
	 * Short weekday names from DateFormatSymbols are indexed by Calendar constants, from 1 for
	 * Sunday to 7 for Saturday. Slot i takes index i+1, which gives Sunday at 0 through Saturday
	 * at 6, matching the fixed sun-to-sat views. Together the two loops fill all seven slots
	 * whatever first day of the week is returned.
	 */
	private void initWeekdayLabels() {
		weekdayLabels = new String[7];

		Locale locale = context.getResources().getConfiguration().locale;
		String[] abbreviations = new DateFormatSymbols(locale).getShortWeekdays();
		
		int startOfWeek = AppUtils.createUtcCalendar().getFirstDayOfWeek();
		for (int i = startOfWeek; i < 7; i++) {
			weekdayLabels[i] = abbreviations[i+1].toUpperCase(locale);
		}
		if (startOfWeek > 0) {
			for (int i = 0; i < startOfWeek; i++) {
				weekdayLabels[i] = abbreviations[i+1].toUpperCase(locale);
			}
		}
	}
	
	@Override
	public final View getView(final int position, View convertView, final ViewGroup parent) {
		final RateTemplate template = getTemplate(position);
		
		// Compares server ids rather than references, so an equal template in a refreshed list
		// still shows as selected.
		final boolean isSelected = selectionEnabled && selectedTemplate != null && selectedTemplate.getServerId() == template.getServerId();

		ViewHolder holder;
		// A new row looks up its views once, sets the weekday headers (which never differ between
		// rows), caches the holder in the tag and applies fonts. A recycled row reuses that
		// holder.
		if (convertView == null) {
			convertView = inflater.inflate(itemLayoutId, parent, false);
			holder = new ViewHolder();
			
			holder.nameView = (TextView) AppUtils.findView(convertView, R.id.rate_name);
			
			holder.priceView = (TextView) AppUtils.findView(convertView, R.id.rate_price);
			holder.dailyPriceContainer = AppUtils.findView(convertView, R.id.rate_price_daily);
			holder.sundayView = (TextView) AppUtils.findView(convertView, R.id.rate_daily_sun);
			holder.sundayView.setText(weekdayLabels[0]);
			holder.mondayView = (TextView) AppUtils.findView(convertView, R.id.rate_daily_mon);
			holder.mondayView.setText(weekdayLabels[1]);
			holder.tuesdayView = (TextView) AppUtils.findView(convertView, R.id.rate_daily_tue);
			holder.tuesdayView.setText(weekdayLabels[2]);
			holder.wednesdayView = (TextView) AppUtils.findView(convertView, R.id.rate_daily_wed);
			holder.wednesdayView.setText(weekdayLabels[3]);
			holder.thursdayView = (TextView) AppUtils.findView(convertView, R.id.rate_daily_thu);
			holder.thursdayView.setText(weekdayLabels[4]);
			holder.fridayView = (TextView) AppUtils.findView(convertView, R.id.rate_daily_fri);
			holder.fridayView.setText(weekdayLabels[5]);
			holder.saturdayView = (TextView) AppUtils.findView(convertView, R.id.rate_daily_sat);
			holder.saturdayView.setText(weekdayLabels[6]);
			
			holder.sundayPriceView = (TextView) AppUtils.findView(convertView, R.id.rate_daily_sun_price);
			holder.mondayPriceView = (TextView) AppUtils.findView(convertView, R.id.rate_daily_mon_price);
			holder.tuesdayPriceView = (TextView) AppUtils.findView(convertView, R.id.rate_daily_tue_price);
			holder.wednesdayPriceView = (TextView) AppUtils.findView(convertView, R.id.rate_daily_wed_price);
			holder.thursdayPriceView = (TextView) AppUtils.findView(convertView, R.id.rate_daily_thu_price);
			holder.fridayPriceView = (TextView) AppUtils.findView(convertView, R.id.rate_daily_fri_price);
			holder.saturdayPriceView = (TextView) AppUtils.findView(convertView, R.id.rate_daily_sat_price);
			
			holder.additionalPriceView = (TextView) AppUtils.findView(convertView, R.id.rate_price_additional);
			holder.minimumStayView = (TextView) AppUtils.findView(convertView, R.id.rate_minimum_stay);
			holder.discountView = (TextView) AppUtils.findView(convertView, R.id.rate_discount);

			holder.usageView = (TextView) AppUtils.findView(convertView, R.id.rate_usage);

			convertView.setTag(holder);
			
			TypefaceUtils.applyFonts(inflater.getContext(), convertView);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Each view gets the selection state on every bind, because a recycled row still carries
		// the previous row's state.
		holder.nameView.setSelected(isSelected);
		
		holder.priceView.setSelected(isSelected);
		holder.dailyPriceContainer.setSelected(isSelected);
		holder.sundayView.setSelected(isSelected);
		holder.sundayView.setSelected(isSelected);
		holder.mondayView.setSelected(isSelected);
		holder.mondayView.setSelected(isSelected);
		holder.tuesdayView.setSelected(isSelected);
		holder.tuesdayView.setSelected(isSelected);
		holder.wednesdayView.setSelected(isSelected);
		holder.wednesdayView.setSelected(isSelected);
		holder.thursdayView.setSelected(isSelected);
		holder.thursdayView.setSelected(isSelected);
		holder.fridayView.setSelected(isSelected);
		holder.fridayView.setSelected(isSelected);
		holder.saturdayView.setSelected(isSelected);
		holder.saturdayView.setSelected(isSelected);
		
		holder.sundayPriceView.setSelected(isSelected);
		holder.mondayPriceView.setSelected(isSelected);
		holder.tuesdayPriceView.setSelected(isSelected);
		holder.wednesdayPriceView.setSelected(isSelected);
		holder.thursdayPriceView.setSelected(isSelected);
		holder.fridayPriceView.setSelected(isSelected);
		holder.saturdayPriceView.setSelected(isSelected);
		
		holder.additionalPriceView.setSelected(isSelected);
		holder.minimumStayView.setSelected(isSelected);
		holder.discountView.setSelected(isSelected);
		holder.usageView.setSelected(isSelected);
		
		String currencyCode = template.getCurrencyCode();
		
		// A server id of zero or less marks an unsynced template. Its name gets a pending suffix,
		// and below it gets no click listener and no date count.
		if (template.getServerId() > 0) {
			holder.nameView.setText(template.getName());			
		} else {
			holder.nameView.setText(template.getName() + " (" + context.getString(R.string.pending) + ")");			
		}
		
		// Shows either one price line or the seven-day grid, hiding the other. Example: 100 per
		// night with 600 per week gives the per-night text, then " / ", then the per-week text.
		if (! template.getDailyPrice()) {
			holder.priceView.setVisibility(View.VISIBLE);
			holder.dailyPriceContainer.setVisibility(View.GONE);
			
			String normalPrice = AppUtils.formatPrice(template.getPricePerNight(), currencyCode);
			String text = context.getString(R.string.rate_per_night, normalPrice);

			double weeklyPrice = template.getPricePerWeek();
			// A weekly price of 0.01 or less is treated as absent.
			if (weeklyPrice > 0.01d) {
				String priceStr = AppUtils.formatPrice(weeklyPrice, currencyCode);
				text += " / " + context.getString(R.string.rate_per_week, priceStr);
			}
			holder.priceView.setText(text);
			
		} else {
			holder.priceView.setVisibility(View.GONE);
			holder.dailyPriceContainer.setVisibility(View.VISIBLE);
			
			holder.sundayPriceView.setText(AppUtils.formatPrice(template.getPricePerNightSunday(), currencyCode));
			holder.mondayPriceView.setText(AppUtils.formatPrice(template.getPricePerNightMonday(), currencyCode));
			holder.tuesdayPriceView.setText(AppUtils.formatPrice(template.getPricePerNightTuesday(), currencyCode));
			holder.wednesdayPriceView.setText(AppUtils.formatPrice(template.getPricePerNightWednesday(), currencyCode));
			holder.thursdayPriceView.setText(AppUtils.formatPrice(template.getPricePerNightThursday(), currencyCode));
			holder.fridayPriceView.setText(AppUtils.formatPrice(template.getPricePerNightFriday(), currencyCode));
			holder.saturdayPriceView.setText(AppUtils.formatPrice(template.getPricePerNightSaturday(), currencyCode));
		}

		// One additional guest uses the singular string. Example: 2 guests uses the plural string,
		// filled with the extra cost and 2.
		int additionalGuests = template.getRateAppliesTo();
		if (additionalGuests > 0) {
			holder.additionalPriceView.setVisibility(View.VISIBLE);
			
			String extraCost = AppUtils.formatPrice(template.getExtraCostPerGuest(), currencyCode);
			
			int format;
			if (additionalGuests > 1) {
				format = R.string.rate_additional_plural;
			} else {
				format = R.string.rate_additional_singular;
			}
			
			holder.additionalPriceView.setText(context.getString(format, extraCost, Integer.valueOf(additionalGuests)));			
		} else {
			holder.additionalPriceView.setVisibility(View.GONE);
		}
		
		int minimumStay = template.getMinimumDaysOfStay();
		// A minimum stay of 0 or 1 night is hidden.
		if (minimumStay > 1) {
			holder.minimumStayView.setVisibility(View.VISIBLE);
			holder.minimumStayView.setText(context.getString(R.string.night_minimum_stay, minimumStay));			
		} else {
			holder.minimumStayView.setVisibility(View.GONE);
		}
		
		int discountMinimumDays = template.getDiscountMinimumNights();
		if (discountMinimumDays > 0) {
			holder.discountView.setVisibility(View.VISIBLE);
			// The discount percent is truncated to an int, so 12.9 shows as 12.
			holder.discountView.setText(context.getString(R.string.rate_discount, (int)template.getDiscountPercent(), discountMinimumDays));
		} else {
			holder.discountView.setVisibility(View.GONE);
		}
		
		// Listeners are set on every bind because a recycled view would otherwise keep the
		// listener holding the previous row's template.
		if (template.getServerId() > 0) {
			if (selectionEnabled) {
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						selectedTemplate = template;
						
						if (selectionListener != null) {
							selectionListener.onRateSelected(selectedTemplate);
						}
						
						notifyDataSetChanged();
					}
				});
			} else {
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Context context = view.getContext();
						Intent intent = new Intent(context, EditRateTemplateActivity.class);
						if (extras != null) {
							for (Map.Entry<String, SyncableEntity> pair : extras.entrySet()) {
								intent.putExtra(pair.getKey(), (Parcelable) pair.getValue());
							}
						}
						intent.putExtra("com.talranex.mobile.hosts.android.extras.RATE_TEMPLATE", (Parcelable) template);
						// The activity starts from the adapter's context. The view's context is
						// used only to build the intent.
						RateTemplateAdapter.this.context.startActivity(intent);
					}
				});
			}		
		} else {
			convertView.setOnClickListener(null);
		}
		
		// A missing count starts a load. A count of -1 falls through and hides the view. A count
		// of 0 or more shows text chosen for zero, one or many dates.
		if (showDatesCount && template.getServerId() > 0) {
			Integer datesCount = datesCountByServerId.get(template.getServerId());
			if (datesCount != null) {
				if (datesCount >= 0) {
					holder.usageView.setVisibility(View.VISIBLE);
					
					if (datesCount == 0) {
						holder.usageView.setText(context.getString(R.string.view_rate_no_dates));
					} else if (datesCount == 1) {
						holder.usageView.setText(context.getString(R.string.view_rate_date, datesCount));
					} else {
						holder.usageView.setText(context.getString(R.string.view_rate_dates, datesCount));
					}
					
					return convertView;
				}
			} else {
				holder.usageView.setVisibility(View.GONE);
				// The loader receives the template's server id, and its result is stored as an
				// Integer under that id.
				AppUtils.executeAsyncTask(new FutureRateDaysLoader(context, new AsyncTaskCallbacks.AsyncTaskListener() {
					@Override
					public void onAsyncTaskCompleted(Object result) {
						// Stores the loaded count and rebinds, so the row then takes the branch
						// above and shows it. Counts switched off meanwhile drop it.
						if (datesCountByServerId != null) {
							datesCountByServerId.put(template.getServerId(), (Integer) result);
						}
						notifyDataSetChanged();
					}

					@Override
					public void onAsyncTaskCancelled(Object result) {}
				}, template.getServerId()), new Void[0]);
				
				// Marking right after the task starts stops later binds of the same row from
				// starting a second load before the first one completes.
				datesCountByServerId.put(template.getServerId(), -1); // Mark task in progress
				
				return convertView;
			}
		}
		
		// Reached when counts are off, the template is unsynced, or its load is still running.
		holder.usageView.setVisibility(View.GONE);
		return convertView;
	}

	/**
	 * One holder per inflated row, kept in the row's tag so a recycled row skips the view lookups.
	 */
	final class ViewHolder {
		TextView nameView;
		
		TextView priceView;
		View dailyPriceContainer;
		TextView sundayView;
		TextView mondayView;
		TextView tuesdayView;
		TextView wednesdayView;
		TextView thursdayView;
		TextView fridayView;
		TextView saturdayView;
		
		TextView sundayPriceView;
		TextView mondayPriceView;
		TextView tuesdayPriceView;
		TextView wednesdayPriceView;
		TextView thursdayPriceView;
		TextView fridayPriceView;
		TextView saturdayPriceView;
		
		TextView additionalPriceView;
		TextView minimumStayView;
		TextView discountView;
		
		TextView usageView;
	}
}
