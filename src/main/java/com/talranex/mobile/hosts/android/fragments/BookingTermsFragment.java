/*
 * Shows the booking terms screen. The view is inflated with the app fonts applied. Its one button
 * opens the help-section terms URL in another app through a view intent, and shows an alert naming
 * the URL if nothing can open it.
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

public class BookingTermsFragment extends BaseSyncFragment{

	private static final String TAG = BookingTermsFragment.class.getSimpleName();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final LinearLayout view = (LinearLayout) inflater.inflate(R.layout.view_booking_terms, container, false);
		TypefaceUtils.applyFonts(inflater.getContext(), view);
		return view;
	}

	/**
	 * Nothing on this screen reacts to a finished sync, so the hook is left empty.
	 */
	@Override
	protected final void onSyncFinished() {
	
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		final Button bookingTermsBtn = (Button) view.findViewById(R.id.bookingTermsBtn);
		bookingTermsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Context context = getActivity();
				final String url = getString(R.string.help_section_booking_terms_url);
				final Intent intent = AppUtils.createViewIntent(url);
				// getActivity() returns null once the fragment is detached, so a late click does
				// nothing.
				if (context != null) {
					try {
						context.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						AppUtils.showAlert(context, getString(R.string.error_cannot_open_url_title),
								getString(R.string.error_cannot_open_url_message, url));
					}
				}
			}
		});
	}
}
