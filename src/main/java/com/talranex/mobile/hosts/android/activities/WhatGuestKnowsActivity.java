/*
 * Hosts a WhatGuestKnowsFragment below an action bar with home-up enabled, passing the launching
 * intent's extras on as the fragment's arguments. The title switches to contact details when the
 * TIS extra key is present, and the home button closes the activity.
 */
package com.talranex.mobile.hosts.android.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.fragments.WhatGuestKnowsFragment;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;

public class WhatGuestKnowsActivity extends SherlockFragmentActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_container);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getWindow().setBackgroundDrawable(null);

		if(getIntent().getExtras().containsKey("com.talranex.mobile.hosts.android.extras.TIS")) {
			setTitle(getString(R.string.guest_contact_details));
		}
		else {
			setTitle(getString(R.string.what_the_guest_knows));
		}

		//Put fragment into activity, unless a recreated activity got it back
		if (savedInstanceState == null) {
			WhatGuestKnowsFragment fragment = new WhatGuestKnowsFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
		}
        TypefaceUtils.applyFonts(this, findViewById(android.R.id.content));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res;
		switch (item.getItemId()) {
		// Home simply finishes, returning to whatever activity lies below instead of starting a
		// parent.
		case android.R.id.home:
			finish();
			res = true;
			break;
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}
}
