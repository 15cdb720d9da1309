/*
 * Handles a password-reset link opened in the app. The link's data URI must carry a numeric "id"
 * and a "token" query parameter. When both are present, the reset button sends the new and
 * confirmed passwords, the token, the id and an email saved in preferences under
 * "value_reset_email" to PasswordResetHelper. A missing token, or an id that does not parse, sends
 * the URI to the browser instead and closes this screen. A missing URI just closes it.
 */
package com.talranex.mobile.hosts.android.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.util.PasswordResetHelper;
import com.talranex.mobile.hosts.android.util.PrefsStore;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;

public class ResetPasswordActivity extends SherlockActivity {
	private String userName = null;
	/**
	 * Stays 0 until parsing succeeds. Any failure ends the activity before the listener that reads
	 * these fields is attached.
	 */
	private long userId = 0;
	private String token = null;
	
	/*
	 * Initialisation
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_reset_password);
		TypefaceUtils.applyFonts(this, findViewById(android.R.id.content));

		getSupportActionBar().setDisplayHomeAsUpEnabled(true); // Show the Up
																// button in the
																// action bar.

		final Activity activity = this;
		final Uri uri = getIntent().getData();
		
		// No return follows finish here; the method ends anyway because the else branch is
		// skipped.
		if(uri == null) {
			this.finish();
		} else {
			
			try {
				// Long.valueOf throws when "id" is absent or not a number, for example "abc". The
				// catch below then falls back to the browser.
				userId = Long.valueOf(uri.getQueryParameter("id")).longValue();
				token = uri.getQueryParameter("token");
				if(token != null) {
					userName = PrefsStore.getStringValue(this, "value_reset_email"); 
				} else {
					// Without a token the reset cannot be completed in the app, so the link opens
					// in the browser and this activity closes. The return keeps the reset listener
					// from being attached.
					PasswordResetHelper.openInBrowser(this, uri);
					this.finish();
					return;
				}
				
			} catch (Exception e) {
				// Any exception from parsing the query takes the same fallback as a missing token.
				PasswordResetHelper.openInBrowser(this, uri);
				this.finish();
				return;
			}

			findViewById(R.id.rp_reset).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							EditText newp = (EditText) findViewById(R.id.rp_password_new);
							EditText conf = (EditText) findViewById(R.id.rp_password_conf);
							
							// Both entries are read when the button is clicked, so the latest text
							// is sent, and the confirmation field itself is passed along as well.
							PasswordResetHelper.resetPassword(activity, conf, token, userName, userId, newp.getText().toString(), conf.getText().toString());
						}
					}
			);
		}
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
