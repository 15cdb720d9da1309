/*
 * Shows a screen for users who have no account, with a button that opens a web address from a
 * string resource. onCreate inflates the layout, applies fonts and wires the button to
 * gotoFullSite. onStart and onStop report the screen's visibility to the analytics tracker, and
 * the Up button just finishes the activity.
 */
package com.talranex.mobile.hosts.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;

public class NoAccountActivity extends SherlockActivity {

	/*
	 * Initialisation
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_no_account);
		// Fonts are applied after setContentView, because the content view only holds the layout's
		// views once it has been inflated.
		TypefaceUtils.applyFonts(this, findViewById(android.R.id.content));

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		findViewById(R.id.na_gotoFullSite).setOnClickListener(new View.OnClickListener(){
				@Override
                public void onClick(View v) {
					gotoFullSite();
                }
		});
	}

	/*
	 * on Start of this activity
	 */
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	/*
	 * on Stop of this activity
	 */
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * The address is read from a string resource and sent as an ACTION_VIEW intent. Any exception,
	 * such as no installed app being able to open the link, becomes an alert that names the
	 * address, so the activity does not crash.
	 */
	private void gotoFullSite() {
		 try {
			startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.no_account_button_url))));
        } catch (Exception e) {
             AppUtils.showAlert(this, getString(R.string.error_cannot_open_url_title),
            		 getString(R.string.error_cannot_open_url_message, getString(R.string.no_account_button_url)));
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up closes this screen instead of going to a parent activity; any other item goes to the
		// superclass.
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
