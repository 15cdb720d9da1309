/*
 * Presents PropertyInfoFragment, the property details screen, in a container activity. The
 * launching intent's extras go straight to the fragment as arguments, so callers put the property
 * data the fragment needs into the intent. Up finishes the activity.
 */
package com.talranex.mobile.hosts.android.activities;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.fragments.PropertyInfoFragment;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;
import com.talranex.mobile.hosts.android.util.compat.HTFragmentActivity;

public class PropertyInfoActivity extends HTFragmentActivity {


	private static final String TAG = PropertyInfoActivity.class
			.getSimpleName();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.opportunities_property_details);
		setContentView(R.layout.fragment_container);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); // Show the Up button in the action bar.
		getWindow().setBackgroundDrawable(null);
		
		// The guard stops a second fragment being added on top of the one the fragment manager
		// restores after recreation.
		if (savedInstanceState == null) {
			PropertyInfoFragment pi = new PropertyInfoFragment();
			pi.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, pi).commit();
		}
		// Fonts are applied to the view tree that sits under the content view once the layout is
		// set.
		TypefaceUtils.applyFonts(this,this.findViewById(android.R.id.content));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up returns to the previous screen by finishing; any other menu item goes to the
			// superclass.
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
