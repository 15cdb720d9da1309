/*
 * Hosts PropertyRatesFragment in a container activity titled with the rates string. The extras the
 * activity was started with are passed to the fragment as its arguments, so the data the fragment
 * reads comes from the caller's intent. Up finishes the activity.
 */
package com.talranex.mobile.hosts.android.activities;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.fragments.PropertyRatesFragment;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;
import com.talranex.mobile.hosts.android.util.compat.HTFragmentActivity;

public class PropertyRatesActivity extends HTFragmentActivity {


	private static final String TAG = PropertyRatesActivity.class
			.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.rates_title);
		setContentView(R.layout.fragment_container);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); // Show the Up button in the action bar.
		getWindow().setBackgroundDrawable(null);

		// The fragment is created only on a fresh start. On recreation, the instance the fragment
		// manager restores is reused and no duplicate is added.
		if (savedInstanceState == null) {
			PropertyRatesFragment rf = new PropertyRatesFragment();
			rf.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction()
				.add(R.id.fragment_container, rf).commit();
		}
		TypefaceUtils.applyFonts(this,this.findViewById(android.R.id.content));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up ends this activity and does not navigate to a declared parent.
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
