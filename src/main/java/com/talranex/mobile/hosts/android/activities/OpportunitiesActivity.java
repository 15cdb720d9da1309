/*
 * Wraps OpportunitiesFragment in a full-screen container activity and forwards the launching
 * intent's extras to it as fragment arguments. The activity only sets the title, the Up button and
 * the window background. Up finishes the activity and every other menu item goes to the
 * superclass.
 */
package com.talranex.mobile.hosts.android.activities;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.fragments.OpportunitiesFragment;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;
import com.talranex.mobile.hosts.android.util.compat.HTFragmentActivity;

public class OpportunitiesActivity extends HTFragmentActivity{


	private static final String TAG = PropertiesActivity.class
			.getSimpleName();
	
	public OpportunitiesActivity() {
		super();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.opportunities_all);
		setContentView(R.layout.fragment_container);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); // Show the Up button in the action bar.
		// With no window background, only the layout and fragment backgrounds are drawn.
		getWindow().setBackgroundDrawable(null);

		// Only the first creation adds the fragment. After a configuration change the fragment
		// manager restores it, so adding it again here would duplicate it.
		if (savedInstanceState == null) {
			OpportunitiesFragment oppFragment = new OpportunitiesFragment();
			oppFragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, oppFragment).commit();
		}
		TypefaceUtils.applyFonts(this,this.findViewById(android.R.id.content));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up simply closes this activity and returns to whatever screen launched it.
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
