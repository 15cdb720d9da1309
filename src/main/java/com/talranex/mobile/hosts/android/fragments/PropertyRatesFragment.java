/*
 * Shows a property's photo, name and address above a pull-to-refresh list of its rate templates.
 * The property, and its country if one is given, come from the arguments. showProperty draws them
 * and loads the country in the background only when none was passed, while the rate templates load
 * separately by the property's server id. After a sync, onSyncFinished reloads both the property
 * and the templates. The reloaded property is drawn with no country, so the country is fetched
 * again. Every loader is detached and cancelled before it is replaced, so only the newest result
 * of each kind reaches the view.
 */
package com.talranex.mobile.hosts.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.representations.Country;
import com.talranex.mobile.hosts.android.representations.Property;
import com.talranex.mobile.hosts.android.ui.RateTemplateAdapter;
import com.talranex.mobile.hosts.android.util.ApiClient;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.ExtNetworkImageView;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;
import com.talranex.mobile.hosts.android.util.async.AsyncTaskCallbacks.AsyncTaskListener;
import com.talranex.mobile.hosts.android.util.async.CountryLoader;
import com.talranex.mobile.hosts.android.util.async.PropertyLoader;
import com.talranex.mobile.hosts.android.util.async.RateTemplatesLoader;

import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class PropertyRatesFragment extends BaseSyncFragment {

	private static final String TAG = PropertyRatesFragment.class.getSimpleName();

	private Property property = null;
	
	private PropertyLoader propertyTask = null;
	private RateTemplatesLoader rateTemplatesTask = null;
	private CountryLoader countryTask = null;

	private ImageLoader imageLoader;
	
	private PropertyLoadListener propertyListener = new PropertyLoadListener();
	private RatesLoadListener ratesListener = new RatesLoadListener();
	private CountryLoadListener countryListener = new CountryLoadListener();

	private RateTemplateAdapter rateTemplateAdapter;
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		
		final LinearLayout v = (LinearLayout) inflater.inflate(R.layout.view_property_rates, container, false);
		
		imageLoader = new ImageLoader(ApiClient.getRequestQueue(getActivity()), AppUtils.getBitmapCache());
		
		Property p = getArguments().getParcelable("com.talranex.mobile.hosts.android.extras.PROPERTY");
		Country c = getArguments().getParcelable("com.talranex.mobile.hosts.android.extras.COUNTRY");
		showProperty(v, p, c);
		// Without a property showProperty has finished the activity, and there is nothing to load.
		if ( property != null ) {
			loadRateTemplates();
		}

		attachRefreshable((PullToRefreshLayout) v.findViewById(R.id.ptr_layout), new View[0]);
		
		TypefaceUtils.applyFonts(inflater.getContext(), v);

		return v;
	}

	private final class PropertyLoadListener implements AsyncTaskListener {
		
		@Override
		public void onAsyncTaskCompleted(Object result) {
			Property p = (Property) result;
			// No country is passed here, so showProperty starts a fresh country load for the
			// reloaded property.
			showProperty(getView(), p, null);
		}

		@Override
		public void onAsyncTaskCancelled(Object result) {
		}
	}

	private final class CountryLoadListener implements AsyncTaskListener {
		
		@Override
		public void onAsyncTaskCompleted(Object result) {
			Country c = (Country) result;
			// The country is not kept in a field, so its only effect is to update the current
			// property's address line.
			bindAddress(getView(), property, c);
		}

		@Override
		public void onAsyncTaskCancelled(Object result) {
		}
	}

	private final class RatesLoadListener implements AsyncTaskListener {

		@Override
		public void onAsyncTaskCancelled(Object result) {
		}

		@Override
		public void onAsyncTaskCompleted(Object result) {
			List rateTemplates = (List) result;
			
			View v = getView();
			// A null list, or a fragment that has lost its view, leaves the list as it is.
			if ( v == null || rateTemplates == null ) {
				return;
			}
			// The first result builds the adapter: selection is turned off, date counts are turned
			// on, the property is attached under the property extra key and the black filter row
			// layout is chosen. Only then is the adapter set on the list, and notifyDataSetChanged
			// runs only when a value actually changed.
			if (rateTemplateAdapter == null) {
				
				ListView lv = (ListView) AppUtils.findView(v, R.id.prop_rate_templates);

				rateTemplateAdapter = new RateTemplateAdapter(getActivity(), rateTemplates, null);
				if (rateTemplateAdapter.selectionEnabled) {
					rateTemplateAdapter.selectionEnabled = false;
					rateTemplateAdapter.notifyDataSetChanged();
				}
				rateTemplateAdapter.setDatesCountEnabled(true);
				rateTemplateAdapter.putExtra(property, "com.talranex.mobile.hosts.android.extras.PROPERTY");
				if (rateTemplateAdapter.itemLayoutId != R.layout.layout_rate_in_filter_black) {
					rateTemplateAdapter.itemLayoutId = R.layout.layout_rate_in_filter_black;
					rateTemplateAdapter.notifyDataSetChanged();
				}
				lv.setAdapter(rateTemplateAdapter);
			} else {
				// Later results reuse the adapter: the property is attached again in case a sync
				// reloaded it, and the templates are replaced while date counts are off, then date
				// counts are switched back on.
				rateTemplateAdapter.setDatesCountEnabled(false);
				rateTemplateAdapter.putExtra(property, "com.talranex.mobile.hosts.android.extras.PROPERTY");
				rateTemplateAdapter.setTemplates(rateTemplates);
				rateTemplateAdapter.setDatesCountEnabled(true);
			}
		}
	}

	/**
	 * Draws p into v, or into the fragment's view when v is null, and finishes the activity when
	 * either is missing. The country is a parameter rather than a field: a null c starts a country
	 * load and leaves only the city showing until its listener runs.
	 */
	private void showProperty(View v, final Property p, Country c) {
		if ( v == null ) v = getView();
		if ( v == null || p == null ) {
			Activity a = getActivity();
			if ( a != null ) {
				a.finish();
			}
			return;
		}
		
		property = p;
		
		if ( c == null ) {
			long id = property.getCountryId();
			if ( countryTask != null ) {
				countryTask.detachListener();
				countryTask.cancel(true);
			}
			countryTask = AppUtils.executeAsyncTask(new CountryLoader(getActivity(), countryListener), id);
		}

		// Image
		ExtNetworkImageView imageView = (ExtNetworkImageView) v.findViewById(R.id.prop_image);
		imageView.setResourceScaleType( ImageView.ScaleType.CENTER_INSIDE );
		imageView.setDefaultImageResId( R.drawable.question_mark );
		imageView.setImageUrl( property.getDefaultPhotoSmall(), imageLoader );
		
		// Name
		TextView tv = (TextView) v.findViewById(R.id.prop_name);
		tv.setText( property.getName() );

		bindAddress(v, property, c);
	}

	/**
	 * Both city and country give the combined string resource with the trimmed city, a city alone
	 * gives the trimmed city, a country alone gives its name, and neither hides the line.
	 */
	private void bindAddress(View v, Property p, Country c) {
		final String city = p.getCity();
		TextView addr = (TextView) AppUtils.findView(v, R.id.prop_address);
		// Shown again here, since a country that arrives later fills a field hidden before.
		addr.setVisibility(View.VISIBLE);
		if ( c != null && city != null ) {
			addr.setText(getString(R.string.property_city_country, city.trim(), c.getName()));
		} else if ( c == null ) {
			if ( city == null ) {
				addr.setVisibility(View.GONE);
			} else {
				addr.setText(city.trim());
			}
		} else {
			addr.setText(c.getName());
		}
	}

	@Override
	protected final void onSyncFinished() {
		// The property load and the template load run independently, so either may finish first;
		// the adapter takes whatever property the field holds when the templates arrive.
		if ( propertyTask != null ) {
			propertyTask.detachListener();
			propertyTask.cancel(true);
		}
		propertyTask = AppUtils.executeAsyncTask(new PropertyLoader(getActivity(), propertyListener), property.getServerId());

		loadRateTemplates();
	}

	/**
	 * Detaches and cancels any pending template load, then starts a new one for the server id of
	 * the property that showProperty has already stored.
	 */
	private void loadRateTemplates() {
		if ( rateTemplatesTask != null ) {
			rateTemplatesTask.detachListener();
			rateTemplatesTask.cancel(true);
		}
		rateTemplatesTask = AppUtils.executeAsyncTask(new RateTemplatesLoader(getActivity(), ratesListener, property.getServerId()));
	}
}
