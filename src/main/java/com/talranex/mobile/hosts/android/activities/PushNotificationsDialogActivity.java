/*
 * Shows a push notification as a dialog on top of whatever is on screen. The static startActivity
 * packs the timestamp, title, message and a URL into an intent that uses FLAG_ACTIVITY_NEW_TASK,
 * so it can be called from a context that is not an activity. onCreate unpacks the same values and
 * passes them to a NotificationDialogFragment under the argument keys "uri", "message", "title"
 * and "timestamp".
 */
package com.talranex.mobile.hosts.android.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.fragments.NotificationDialogFragment;

public class PushNotificationsDialogActivity extends SherlockFragmentActivity {

	private static final String TAG = PropertiesActivity.class
			.getSimpleName();
    /**
     * These extra keys are shared by startActivity and onCreate, so both sides must use the same
     * constants.
     */
    public final static String EXTRA_DIALOG_MESSAGE = "EXTRA_DIALOG_MESSAGE";
    public final static String EXTRA_DIALOG_TITLE = "EXTRA_DIALOG_TITLE";
    public final static String EXTRA_TIMESTAMP = "EXTRA_TIMESTAMP";
  
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_container);
		
		String dialogTitle = getIntent().getStringExtra(EXTRA_DIALOG_TITLE);
		String dialogMessage = getIntent().getStringExtra(EXTRA_DIALOG_MESSAGE);
		// A missing timestamp extra is read as 0.
		long timestamp =  getIntent().getLongExtra(EXTRA_TIMESTAMP, 0);
		// The URL is carried as the intent's data rather than as an extra, so it is read back with
		// getData.
		String url = getIntent().getData().toString();
		
		// A recreated activity gets its dialog back from the fragment manager
		if (savedInstanceState == null) {
			NotificationDialogFragment dialogFragment = new NotificationDialogFragment();
			Bundle args = new Bundle();
			args.putString("uri", url);
			args.putString("message", dialogMessage);
			args.putString("title", dialogTitle);
			args.putLong("timestamp", timestamp );
			dialogFragment.setArguments(args);
			// The dialog is registered in the fragment manager under the tag "dialog".
			dialogFragment.show(getSupportFragmentManager(), "dialog");
		}
	}
    
    public static void startActivity(final Context context, final long timestamp, final String title, final String message, final String url) {
        final Intent dialogIntent = new Intent(context, PushNotificationsDialogActivity.class);
        // NEW_TASK is required when the context passed in is not an activity, for example a
        // service or a broadcast receiver.
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        // HTML entities are decoded first, so "a=1&amp;b=2" is parsed as "a=1&b=2".
        dialogIntent.setData(Uri.parse(Html.fromHtml(url).toString()));
        dialogIntent.putExtra(EXTRA_DIALOG_TITLE, title);
        dialogIntent.putExtra(EXTRA_DIALOG_MESSAGE, message);
        dialogIntent.putExtra(EXTRA_TIMESTAMP, timestamp);
        
        // The title, message and timestamp travel as extras under the constants above, and
        // onCreate reads them back under the same constants.
        context.startActivity(dialogIntent);
    }
}
