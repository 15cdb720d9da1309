/*
 * Shows one property's photo, name and address, with buttons that lead to its calendar, its rates
 * and a new rate. The property comes from the fragment arguments and is drawn by showProperty,
 * which also starts a background load of the property's country. That country is cached in a
 * field, and its listener fills in the address line once it arrives. After a sync, onSyncFinished
 * drops the cached country and reloads the property by server id; its listener runs showProperty
 * again, which reloads the country as well. Each loader is detached and cancelled before it is
 * replaced, so only the latest request updates the view.
 */
package com.talranex.mobile.hosts.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.activities.EditRateTemplateActivity;
import com.talranex.mobile.hosts.android.activities.PropertyRatesActivity;
import com.talranex.mobile.hosts.android.representations.Country;
import com.talranex.mobile.hosts.android.representations.Property;
import com.talranex.mobile.hosts.android.ui.calendar.CalendarActivity;
import com.talranex.mobile.hosts.android.util.ApiClient;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.ExtNetworkImageView;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;
import com.talranex.mobile.hosts.android.util.async.AsyncTaskCallbacks.AsyncTaskListener;
import com.talranex.mobile.hosts.android.util.async.CountryLoader;
import com.talranex.mobile.hosts.android.util.async.PropertyLoader;

import java.text.NumberFormat;

public class PropertyInfoFragment extends BaseSyncFragment {
	
	private static final String TAG = PropertyInfoFragment.class.getSimpleName();

	private Property property = null;
	private Country country = null;
	
	private PropertyLoader propertyTask = null;
	private CountryLoader countryTask = null;

	private ImageLoader imageLoader;
	private NumberFormat numberFormat;
	
	private PropertyLoadListener propertyListener = new PropertyLoadListener();
	private CountryLoadListener countryListener = new CountryLoadListener();
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		
		final LinearLayout v = (LinearLayout) inflater.inflate(R.layout.view_property_info, container, false);
		
		// Built before showProperty runs, because showProperty hands it to the image view along
		// with the photo URL.
		imageLoader = new ImageLoader(ApiClient.getRequestQueue(getActivity()), AppUtils.getBitmapCache());
		numberFormat = NumberFormat.getInstance(AppUtils.getCurrentUser(getActivity()).getLocale());
		
		// A missing property reads as null, and showProperty then finishes the host activity
		// instead of drawing anything.
		Property p = getArguments().getParcelable("com.talranex.mobile.hosts.android.extras.PROPERTY");
		showProperty(v, p);
		
		TypefaceUtils.applyFonts(inflater.getContext(), v);

		return v;
	}

	/**
	 * Receives the property reloaded after a sync and draws it again; if the fragment has no view
	 * by then, showProperty finishes the activity instead.
	 */
	private final class PropertyLoadListener implements AsyncTaskListener {
		
		@Override
		public void onAsyncTaskCompleted(Object result) {
			Property p = (Property) result;
			showProperty(getView(), p);
		}

		@Override
		public void onAsyncTaskCancelled(Object result) {
		}
	}
	
	private final class CountryLoadListener implements AsyncTaskListener {
		
		@Override
		public void onAsyncTaskCompleted(Object result) {
			Country c = (Country) result;
			// Kept for the rates and add-rate buttons, and so showProperty loads it only once.
			country = c;
			bindAddress(getView(), property, c);
		}

		@Override
		public void onAsyncTaskCancelled(Object result) {
		}
	}

	/**
	 * Draws p into v, or into the fragment's view when v is null, and finishes the activity when
	 * there is no view or no property. The property is kept in a field that the click handlers
	 * read only when they fire, so a later reload reaches them without new listeners.
	 */
	private void showProperty(View v, final Property p) {
		if ( v == null ) v = getView();
		if ( v == null || p == null ) {
			Activity a = getActivity();
			if ( a != null ) {
				a.finish();
			}
			return;
		}
		
		property = p;
		
		// A cached country is reused; otherwise any pending country load is detached and cancelled
		// before a new one starts for this property's country id.
		if ( country == null ) {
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

		// Runs with whatever country is cached, possibly null, so the city alone shows until the
		// country listener binds the full line.
		bindAddress(v, property, country);

		v.findViewById(R.id.view_cal).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(view.getContext(), CalendarActivity.class);
				i.putExtra("com.talranex.mobile.hosts.android.extras.PROPERTY", (Parcelable) property);
				startActivity(i);
			}
		});
		
		v.findViewById(R.id.view_rates).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				Intent i = new Intent( view.getContext(), PropertyRatesActivity.class );
				i.putExtra("com.talranex.mobile.hosts.android.extras.PROPERTY", (Parcelable) property);
				i.putExtra("com.talranex.mobile.hosts.android.extras.COUNTRY", (Parcelable) country );
				startActivity(i);
			}
		});
		
		// The add-rate button is shown only to users whose properties are not managed externally;
		// for everyone else it is removed from the layout.
		if (!AppUtils.getCurrentUser(getActivity()).arePropertiesManagedExternally())
		{
			v.findViewById(R.id.add_rate).setVisibility(View.VISIBLE);
			v.findViewById(R.id.add_rate).setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent i = new Intent(view.getContext(), EditRateTemplateActivity.class);
					i.putExtra("com.talranex.mobile.hosts.android.extras.PROPERTY", (Parcelable) property);
					i.putExtra("com.talranex.mobile.hosts.android.extras.COUNTRY", (Parcelable) country);
					startActivity(i);
				}
			});
		}
		else
			v.findViewById( R.id.add_rate).setVisibility(View.GONE);
	}

	/**
	 * Chooses the address text from city and country. Both give the combined string resource, so a
	 * city of " Porto " gives "Porto" and the country name. A city alone gives the trimmed city, a
	 * country alone gives its name, and neither hides the line.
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
		// Cleared so that the showProperty call made by the reloaded property's listener fetches
		// the country again.
		country = null;

		if ( propertyTask != null ) {
			propertyTask.detachListener();
			propertyTask.cancel(true);
		}
		propertyTask = AppUtils.executeAsyncTask(new PropertyLoader(getActivity(), propertyListener),
			property.getServerId());
	}
}
