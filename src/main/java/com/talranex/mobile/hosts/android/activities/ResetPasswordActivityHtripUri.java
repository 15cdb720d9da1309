/*
 * Handles a password-reset link in the same way as ResetPasswordActivity: it parses a numeric "id"
 * and a "token" from the intent's data URI. It then passes them, with the email saved under
 * "value_reset_email", to PasswordResetHelper when the reset button is pressed. A missing token,
 * or an unparseable id, opens the URI in the browser and closes the screen. A null URI closes it
 * with no further action.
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

public class ResetPasswordActivityHtripUri extends SherlockActivity {
	private String userName = null;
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
		
		// With no URI there is nothing to reset; the screen finishes and the else branch, with all
		// its setup, is skipped.
		if(uri == null) {
			this.finish();
		} else {
			
			try {
				// A missing or non-numeric "id" makes Long.valueOf throw, and the catch below
				// opens the link in the browser.
				userId = Long.valueOf(uri.getQueryParameter("id")).longValue();
				token = uri.getQueryParameter("token");
				// The token check is written as an early exit, so the stored email is only read
				// once a token exists.
				if(token == null) {
					PasswordResetHelper.openInBrowser(this, uri);
					this.finish();
					return;
				}
				userName = PrefsStore.getStringValue(this, "value_reset_email");
				
			} catch (Exception e) {
				// Every parse failure falls back to the browser and closes the activity, so the
				// listener below is only attached when the id and token are both valid.
				PasswordResetHelper.openInBrowser(this, uri);
				this.finish();
				return;
			}

			findViewById(R.id.rp_reset).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							EditText newp = (EditText) findViewById(R.id.rp_password_new);
							EditText conf = (EditText) findViewById(R.id.rp_password_conf);
							
							// The token, email and id captured in onCreate are sent together with
							// both password entries as they read at click time.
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
