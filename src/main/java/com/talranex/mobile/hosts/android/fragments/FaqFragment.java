/*
 * Shows the FAQ screen: onCreateView inflates the FAQ scroll view and applies the app's fonts to
 * it.
 */
package com.talranex.mobile.hosts.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;

public class FaqFragment extends BaseSyncFragment {

  private static final String logTag = FaqFragment.class.getSimpleName();

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
      final Bundle savedInstanceState) {

    final ScrollView layout = (ScrollView) inflater
        .inflate(R.layout.view_app_faq, container, false);

    TypefaceUtils.applyFonts(inflater.getContext(), layout);

    return layout;
  }

  /**
   * The FAQ content comes only from the layout resource, so a finished sync triggers no refresh.
   */
  @Override
  protected final void onSyncFinished() {
    // do nothing
  }
}
