package com.talranex.mobile.hosts.android.activities;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.fragments.RejectEnquiryFragment;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;
import com.talranex.mobile.hosts.android.util.compat.HTFragmentActivity;

/**
 * Container for RejectEnquiryFragment. The intent extras are passed through as its arguments.
 */
public class RejectEnquiryActivity extends HTFragmentActivity {

	private static final String TAG = RejectEnquiryActivity.class
			.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.enquiry);
		setContentView(R.layout.fragment_container);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); // Show the Up
																// button in the
																// action bar.
		getWindow().setBackgroundDrawable(null);

		if (savedInstanceState == null) {
			RejectEnquiryFragment rf = new RejectEnquiryFragment();
			rf.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, rf).commit();
		}
		// Runs before the fragment commit executes, so only the activity's own views are styled.
		TypefaceUtils.applyFonts(this,this.findViewById(android.R.id.content));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up closes this screen without going to a parent.
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
