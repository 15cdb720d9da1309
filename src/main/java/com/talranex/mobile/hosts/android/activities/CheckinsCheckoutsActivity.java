package com.talranex.mobile.hosts.android.activities;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.fragments.CheckinsCheckoutsFragment;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;
import com.talranex.mobile.hosts.android.util.compat.HTFragmentActivity;

/**
 * Container activity for CheckinsCheckoutsFragment, opened from the main menu and from the
 * opportunities screen without extras.
 */
public class CheckinsCheckoutsActivity extends HTFragmentActivity {

	private static final String TAG = CheckinsCheckoutsActivity.class
			.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.checkins_title);
		setContentView(R.layout.fragment_container);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); // Show the Up button in the action bar.
		getWindow().setBackgroundDrawable(null);

		if (savedInstanceState == null) {
			CheckinsCheckoutsFragment cf = new CheckinsCheckoutsFragment();
			cf.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction()
				.add(R.id.fragment_container, cf).commit();
		}
		TypefaceUtils.applyFonts(this,this.findViewById(android.R.id.content));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
