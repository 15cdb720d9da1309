/*
 * The list is filled by PublishedPropertiesLoader, which reports to the fragment itself as its
 * AsyncTaskListener. Each new load first detaches and cancels the previous one. The adapter runs
 * in single mode with the fragment as its tick listener, so a tap arrives in
 * onSingleModePropertyTicked and opens the property card. onDestroy detaches the running loader,
 * so a result arriving later is not delivered to this fragment.
 */
package com.talranex.mobile.hosts.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.activities.OpportunitiesActivity;
import com.talranex.mobile.hosts.android.activities.PropertyInfoActivity;
import com.talranex.mobile.hosts.android.representations.Property;
import com.talranex.mobile.hosts.android.ui.PropertiesDataAdapter;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;
import com.talranex.mobile.hosts.android.util.async.AsyncTaskCallbacks.AsyncTaskListener;
import com.talranex.mobile.hosts.android.util.async.PublishedPropertiesLoader;

import java.util.List;

/**
 * The host's published properties under sticky headers by bedroom count, with the way to the
 * opportunities dashboard above them. A tap on a property opens its card in PropertyInfoActivity.
 * Each sync reloads the list.
 */
public class PropertiesFragment extends BaseSyncFragment
		implements PropertiesDataAdapter.PropertyTickListener, AsyncTaskListener<List<Property>> {

	private static final String TAG = PropertiesFragment.class.getSimpleName();

	private PropertiesDataAdapter adapter;
	private PublishedPropertiesLoader propertiesTask = null;

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

		final View v = inflater.inflate(R.layout.view_properties, container, false);

		// Single mode: rows carry no ticks, and a tap reaches onSingleModePropertyTicked.
		adapter = new PropertiesDataAdapter(getActivity());
		adapter.setSingleMode(true);
		// The adapter calls back through this field, so it must be set before any row can be
		// tapped.
		adapter.listener = this;
		((ListView) v.findViewById(R.id.properties_list)).setAdapter(adapter);

		v.findViewById(R.id.properties_opportunities).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(view.getContext(), OpportunitiesActivity.class));
			}
		});
		loadProperties();

		TypefaceUtils.applyFonts(inflater.getContext(), v);

		return v;
	}

	@Override
	protected final void onSyncFinished() {
		loadProperties();
	}

	private void loadProperties() {
		// The listener is detached before cancelling, so a load that finishes anyway cannot
		// overwrite the newer list.
		if ( propertiesTask != null ) {
			propertiesTask.detachListener();
			propertiesTask.cancel(true);
		}
		// The loader takes no parameters, hence the empty Void array.
		propertiesTask = AppUtils.executeAsyncTask(new PublishedPropertiesLoader(getActivity(), this), new Void[0]);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only detached, not cancelled: the task may finish, but its result goes nowhere.
		if ( propertiesTask != null ) {
			propertiesTask.detachListener();
		}
	}

	@Override
	public void onAsyncTaskCompleted(List<Property> result) {
		// Each result replaces the adapter's whole list.
		adapter.setProperties(result);
	}

	@Override
	public void onAsyncTaskCancelled(List<Property> result) {
	}

	@Override
	public void onSingleModePropertyTicked(Property property, int order) {
		Intent i = new Intent(getActivity(), PropertyInfoActivity.class);
		// The property is passed as a Parcelable extra, so PropertyInfoActivity works on a
		// parceled copy.
		i.putExtra("com.talranex.mobile.hosts.android.extras.PROPERTY", (Parcelable) property);
		startActivity(i);
	}

	@Override
	public void onTickedPropertiesUpdated(List<Property> tickedProperties) {
		// Never called in single mode.
	}
}
