/*
 * Shows PropertiesFragment inside a single container, under the properties title, with an Up
 * button. The intent extras that started the activity become the fragment's arguments without
 * change. Back navigation needs no special handling: Up finishes the activity.
 */
package com.talranex.mobile.hosts.android.activities;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.fragments.PropertiesFragment;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;
import com.talranex.mobile.hosts.android.util.compat.HTFragmentActivity;

public class PropertiesActivity extends HTFragmentActivity {


	private static final String TAG = PropertiesActivity.class
			.getSimpleName();
	
	public PropertiesActivity() {
		super();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.properties_opportunities);
		setContentView(R.layout.fragment_container);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); // Show the Up button in the action bar.
		// The window background is removed, so the contained layout supplies everything that is
		// drawn.
		getWindow().setBackgroundDrawable(null);

		// savedInstanceState is non-null only when the activity is recreated, and then the
		// restored fragment is already present. Adding another here would place a duplicate over
		// it.
		if (savedInstanceState == null) {
			PropertiesFragment propFragment = new PropertiesFragment();
			propFragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, propFragment).commit();
		}
		TypefaceUtils.applyFonts(this,this.findViewById(android.R.id.content));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Finishing on Up returns to the caller and does not start a parent activity.
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
