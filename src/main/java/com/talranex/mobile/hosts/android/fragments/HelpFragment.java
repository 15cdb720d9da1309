/*
 * Shows the help screen with two entries, each opening a FAQ activity, and always hides the
 * layout's host server section. onStart reports the screen to analytics.
 */
package com.talranex.mobile.hosts.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.activities.AppFaqsActivity;
import com.talranex.mobile.hosts.android.activities.TalraNexFaqsActivity;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;

/**
 * Displays useful information for the user.
 */
public class HelpFragment extends SherlockFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// apply the typeface hierarchy for all TextViews
		LinearLayout v = (LinearLayout) inflater.inflate(R.layout.view_help, container, false);
		TypefaceUtils.applyFonts(inflater.getContext(), v);

		// Each click starts its activity with a plain explicit intent that carries no extras.
		v.findViewById(R.id.app_faqs).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				Intent i = new Intent(getActivity(), AppFaqsActivity.class);
				getActivity().startActivity(i);
			}
		});
		v.findViewById(R.id.talranex_faqs).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				Intent i = new Intent(getActivity(), TalraNexFaqsActivity.class);
				getActivity().startActivity(i);
			}
		});
		// The host server section is hidden every time the view is created.
		v.findViewById(R.id.host_server_holder).setVisibility(View.GONE);

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getTracker().sendView(getString(R.string.com_talranex_mobile_hosts_android_fragments_HelpFragment));
	}
}
