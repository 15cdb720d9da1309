/*
 * Shows the host cancellation policy screen with a button that opens the policy page in another
 * app. onCreateView builds the page URL from a string resource and the current user's locale
 * language, and onViewCreated wires the button. As a BaseSyncFragment it still receives sync
 * broadcasts, but its onSyncFinished does nothing.
 */
package com.talranex.mobile.hosts.android.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;

public class HostCancellationPolicyFragment extends BaseSyncFragment {

	private static final String TAG = HostCancellationPolicyFragment.class.getSimpleName();

	private String hostCancellationUrl = null;

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// apply the typeface hierarchy for all TextViews
		LinearLayout v = (LinearLayout) inflater.inflate(R.layout.view_host_cancellation_policy, container, false);
		TypefaceUtils.applyFonts(inflater.getContext(), v);
		// The URL is rebuilt each time the view is created, so it follows the user's current
		// language. getCurrentUser must return a user with a locale at this point.
		hostCancellationUrl = getString(R.string.help_section_host_cancellation_policy_url,
				AppUtils.getCurrentUser(getActivity()).getLocale().getLanguage());
		return v;
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final Button hostCancellationBtn = (Button) view.findViewById(R.id.hostCancellationBtn);
		hostCancellationBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// The URL field set in onCreateView is read when the button is clicked.
				Intent intent = AppUtils.createViewIntent(hostCancellationUrl);
				Context context = getActivity();
				// getActivity returns null once the fragment is detached, so a late click does
				// nothing.
				if (context != null) {
					try {
						context.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						AppUtils.showAlert(context, getString(R.string.error_cannot_open_url_title),
								getString(R.string.error_cannot_open_url_message, hostCancellationUrl));
					}
				}
			}
		});
	}

	/**
	 * BaseSyncFragment requires this hook; a finished sync needs no action here.
	 */
	@Override
	protected final void onSyncFinished() {
	}

}
