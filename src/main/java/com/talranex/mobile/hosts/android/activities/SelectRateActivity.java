/*
 * Lets the user pick a rate template for one or more date ranges and hands the choice back to the
 * calling activity. onCreate builds a header describing the ranges, from either a DateRange list
 * or up to two start/end pairs of millisecond extras, then starts a background load of templates
 * for one property id. onAsyncTaskCompleted fills the list through RateTemplateAdapter, and a
 * local sync broadcast starts that load again when a sync finishes. Tapping a template row returns
 * RESULT_OK with the template and any date ranges; the last row opens EditRateTemplateActivity to
 * add a template.
 */
package com.talranex.mobile.hosts.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.representations.Property;
import com.talranex.mobile.hosts.android.representations.RateTemplate;
import com.talranex.mobile.hosts.android.services.SyncDataService;
import com.talranex.mobile.hosts.android.util.async.AsyncTaskCallbacks;
import com.talranex.mobile.hosts.android.util.async.RateTemplatesLoader;
import com.talranex.mobile.hosts.android.util.compat.HTActivity;
import com.talranex.mobile.hosts.android.util.DateFormatter;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;
import com.talranex.mobile.hosts.android.util.AppUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SelectRateActivity extends HTActivity implements
		AsyncTaskCallbacks.AsyncTaskListener<List<RateTemplate>> {
	
	private static final String TAG = SelectRateActivity.class.getSimpleName();
	
	/**
	 * Key for an ArrayList of DateRange; when present it replaces the numbered start/end extras
	 * and is put back into the result unchanged.
	 */
	public static final String EXTRA_DATE_RANGES = "SelectRateActivity.EXTRA_DATE_RANGES";
	
	private Property mProperty;
	private RateTemplate mRateTemplate;
	private ListView mLv;
	private RateTemplateAdapter mAdapter;
	private RateTemplatesLoader mRateTemplatesFetcherAsyncTask;
	private BroadcastReceiver mSyncReceiver = null;
	protected LocalBroadcastManager mBroadcastManager = null;
    /**
     * Null when the caller sent the numbered start/end extras instead; read again by the template
     * row click handler in getView.
     */
    private ArrayList<DateRange> dRanges = null;

    @Override
	protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_rate);
        TypefaceUtils.applyFonts(this, findViewById(android.R.id.content));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final Locale userLocale = AppUtils.getCurrentUser(this).getLocale();
        final TextView blackHeader = (TextView) LayoutInflater.from(this).inflate(R.layout.layout_black_header, null);
        Intent intent = getIntent();
        dRanges = intent.getParcelableArrayListExtra(SelectRateActivity.EXTRA_DATE_RANGES);

        if (dRanges == null) {
            // A missing start or end extra falls back to 0, which Date treats as the epoch.
            final Date startDate1 = new Date(intent.getLongExtra("EditRateFragment.EXTRA_START1", 0));
            final Date endDate1 = new Date(intent.getLongExtra("EditRateFragment.EXTRA_END1", 0));
            Date startDate2 = null;
            Date endDate2 = null;

            // The second range is shown only when both its start and its end extra exist.
            if(intent.hasExtra("EditRateFragment.EXTRA_START2") && intent.hasExtra("EditRateFragment.EXTRA_END2")) {
                startDate2 = new Date(intent.getLongExtra("EditRateFragment.EXTRA_START2", 0));
                endDate2 = new Date(intent.getLongExtra("EditRateFragment.EXTRA_END2", 0));
            }

            // With a second range the bold text reads "start1 - end1 & start2 - end2"; without one
            // only the closing tag is appended, and the opening tag is added on the next
            // statement.
            String endDateText = startDate2 != null ? " & " + DateFormatter.formatDayMonthYear(userLocale, startDate2) + " - " + DateFormatter.formatDayMonthYear(userLocale, endDate2) : "";
            endDateText += "</b>";

            blackHeader.setText(Html.fromHtml(getString(R.string.edit_rate_gap_replacement_request, "<b>" + DateFormatter.formatDayMonthYear(userLocale, startDate1) + " - " + DateFormatter.formatDayMonthYear(userLocale, endDate1) + endDateText)));
        } else {
            String endDateText = "";
            int dRangeSize = dRanges.size();
            // Starts at 1 because range 0 leads the bold text below; e.g. three ranges give "r0 &
            // r1 & r2" inside one bold span.
            for(int j=1; j<dRangeSize; j++){
                endDateText += " & " + DateFormatter.formatDayMonthYear(userLocale, dRanges.get(j).getFrom()) + " - " + DateFormatter.formatDayMonthYear(userLocale, dRanges.get(j).getTo());
            }
            endDateText += "</b>";
            blackHeader.setText(Html.fromHtml(getString(R.string.edit_rate_gap_replacement_request, "<b>" + DateFormatter.formatDayMonthYear(userLocale, dRanges.get(0).getFrom()) + " - " + DateFormatter.formatDayMonthYear(userLocale, dRanges.get(0).getTo()) + endDateText)));

        }
        
        // The rate template may be missing; the property is then used instead.
        mRateTemplate = intent.getParcelableExtra("com.talranex.mobile.hosts.android.extras.RATE_TEMPLATE");
        mProperty = intent.getParcelableExtra("com.talranex.mobile.hosts.android.extras.PROPERTY");
        
        mLv = (ListView) findViewById(R.id.select_rate);
        mLv.addHeaderView(blackHeader);
        
        // Must run after mRateTemplate and mProperty are read, since fetchRateTemplates takes its
        // property id from them.
        fetchRateTemplates();
        
        mBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        mSyncReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(final Context context, Intent intent) {
				// Intents without a progress extra get -1, and any value other than
				// PROGRESS_FINISHED is ignored.
				final int progress = intent.getIntExtra("com.talranex.mobile.hosts.android.EXTRA_SYNC_PROGRESS", -1);
				
				if (progress == SyncDataService.PROGRESS_FINISHED) {
					fetchRateTemplates();
				}
			}
		};
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.talranex.mobile.hosts.android.SYNC_ACTION_PROGRESS_REPORT");
		// Registered here and removed in onDestroy, so reloads also happen while the activity is
		// stopped.
		mBroadcastManager.registerReceiver(mSyncReceiver, intentFilter);
    }
	
	@Override
	public void onStart() {
	    super.onStart();
	    EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mBroadcastManager.unregisterReceiver(mSyncReceiver);
		mSyncReceiver = null;
		mBroadcastManager = null;
		
		if(mRateTemplatesFetcherAsyncTask!=null) {
			// The task is detached from this activity before it is cancelled, so the destroyed
			// activity is no longer its listener.
			mRateTemplatesFetcherAsyncTask.detachListener();
			mRateTemplatesFetcherAsyncTask.cancel(true);
			mRateTemplatesFetcherAsyncTask = null;
		}
	}
	
	private void fetchRateTemplates() {
		// Keeps one load at a time: when a sync finishes while the first load is still running,
		// the older task is detached and cancelled before the new one starts.
		if(mRateTemplatesFetcherAsyncTask!=null) {
			mRateTemplatesFetcherAsyncTask.detachListener();
			mRateTemplatesFetcherAsyncTask.cancel(true);
			mRateTemplatesFetcherAsyncTask = null;
		}
		
		// Uses the template's property id when a template was passed, otherwise the property's
		// server id, so at least one of the two extras must be set.
		mRateTemplatesFetcherAsyncTask = AppUtils.executeAsyncTask(
			new RateTemplatesLoader(this, 
									this,
									mRateTemplate!=null?
											mRateTemplate.getPropertyId():
											mProperty.getServerId()), new Void[0]);
	}
	
	@Override
    public boolean onOptionsItemSelected(final MenuItem item) {   
    	boolean result = false;
		
		switch (item.getItemId()) {  
		// Up navigation finishes without calling setResult, so the caller sees RESULT_CANCELED.
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		
		return result;    
	}
    
	@Override
	public void onAsyncTaskCompleted(final List<RateTemplate> result) {
		// A null result leaves whatever list is already shown in place.
		if(result != null) {
			if (mAdapter == null) {
				mAdapter = new RateTemplateAdapter(this, result);
			} else {
				mAdapter.setData(result);
			}
			
			// The first call attaches the adapter; later calls set the same adapter again after
			// setData has replaced its data.
			mLv.setAdapter(mAdapter);
		}
	}
	
	@Override
    public void onAsyncTaskCancelled(final List<RateTemplate> result) {}
	
	class RateTemplateAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<RateTemplate> data;
		
		public RateTemplateAdapter(final Context context, final List<RateTemplate> result) {
			data = result;
			this.inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getItemViewType(int position) {
			// The last row is to add a rate. The rest are rates.
			return position < getCount() - 1 ? 0 : 1;
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getCount() {
			// One extra row for the "add rate" option after the list
			return data == null ? 0 : data.size() + 1;
		}

		@Override
		public RateTemplate getItem(final int position) {
			// Valid only for template positions; getView calls it only for type 0 rows.
			return data.get(position);
		}

		@Override
		public long getItemId(final int position) {
			// The "add rate" row has no template, so -1 as for the list's header
			return position < data.size() ? data.get(position).getServerId() : -1;
		}

		public void setData(final List<RateTemplate> result) {
			// notifyDataSetChanged makes the list query getCount and getView again for the new
			// list.
			data = result;			
			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			Holder holder;
			RateTemplate rateTemplate = null;
			final int itemType = getItemViewType(position);

			if (itemType == 0) {
				// Rate template item.
				rateTemplate = getItem(position);
			} else {
				// The "add rate" option.
				rateTemplate = null;
			}
			
			// The list recycles views by view type, so the add row's text and listener are set
			// once at creation, while template rows get a new listener on every bind.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.layout_black_text, null);
	            holder = new Holder();
	            holder.text = (TextView) AppUtils.findView(convertView, R.id.text);
	            TypefaceUtils.applyFonts(inflater.getContext(), convertView);
	            convertView.setTag(holder);
	            if (itemType == 1) {
	            	final String name = getString(R.string.add_rate);
	            	holder.text.setText("+ " + name);
	            	convertView.setOnClickListener(new View.OnClickListener() {		
	            		@Override
	            		public void onClick(final View v) {
	            			final Intent addRate = new Intent(v.getContext(), EditRateTemplateActivity.class);
	            			addRate.putExtra("EditRateTemplateFragment.EXTRA_FINISH_AFTER_SAVE", true);
	            			// Passes this activity's property to the new template screen; it is
	            			// null when the caller sent only a template.
	            			addRate.putExtra("com.talranex.mobile.hosts.android.extras.PROPERTY", (Parcelable) mProperty);
	            			startActivity(addRate);
	            		}
	            	});
	            }
	        } else {
	            holder = (Holder) convertView.getTag();
	        }
	        
			if (itemType == 0) {
	            holder.text.setText(rateTemplate.getName());

	            // Final copy so the anonymous listener can capture the template for this row.
	            final RateTemplate rateTemplateTmp = rateTemplate;
	            convertView.setOnClickListener(new View.OnClickListener() {						
					@Override
					public void onClick(final View v) {
						final Intent data = new Intent();
						data.putExtra("com.talranex.mobile.hosts.android.extras.RATE_TEMPLATE", (Parcelable) rateTemplateTmp);
                        // The ranges go back with the template so the caller knows which dates the
                        // choice applies to.
                        if(dRanges != null)
                            data.putExtra(SelectRateActivity.EXTRA_DATE_RANGES, dRanges);
						setResult(RESULT_OK, data);
						finish();
					}
				});
			}
	        
			return convertView;
		}

	    private class Holder {
	        private TextView text;
	    }
		
	}

    /**
     * Parcelled as two longs of milliseconds, from then to; both dates must be non-null to be
     * written.
     */
    public static class DateRange implements Parcelable {
        private Date from;
        private Date to;

        public DateRange(Date from, Date to) {
            this.from = from;
            this.to = to;
        }
        public Date getFrom() { return this.from; }
        public Date getTo() { return this.to; }
        @Override
        public int describeContents() { return 0; }

        @Override
        public void writeToParcel(Parcel dest, int flags){
            // The write order must match the read order in the private constructor, from before
            // to.
            dest.writeLong(this.from.getTime());
            dest.writeLong(this.to.getTime());
        }

        public static final Parcelable.Creator<DateRange> CREATOR = new Parcelable.Creator<DateRange>() {
            @Override
            public final DateRange createFromParcel(final Parcel source) {
                // Delegates to the private Parcel constructor, which reads the two longs back in
                // the order they were written.
                return new DateRange(source);
            }

            @Override
            public final DateRange[] newArray(final int size) {
                return new DateRange[size];
            }
        };

        private DateRange(final Parcel source) {
            this.from = new Date(source.readLong());
            this.to = new Date(source.readLong());
        }
    }
}
