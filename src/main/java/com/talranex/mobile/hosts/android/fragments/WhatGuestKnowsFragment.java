/*
 * Fills one contact-details layout in one of two modes, chosen by whether the arguments carry the
 * TIS extra. With it, the screen shows the guest's name, phone, email and address from the tenant
 * info sheet, makes phone and email tappable, and can list the guest's languages. Without it, the
 * screen shows the signed-in host's own details and, if given, the property address. onStart runs
 * the same test to send one of two analytics screen views, so the two checks must stay in step.
 * The arguments must never be null.
 */
package com.talranex.mobile.hosts.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.representations.AppUser;
import com.talranex.mobile.hosts.android.representations.Property;
import com.talranex.mobile.hosts.android.representations.TenantInfoSheet;
import com.talranex.mobile.hosts.android.representations.User;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;

public class WhatGuestKnowsFragment extends SherlockFragment {
  
  private static final String logTag = WhatGuestKnowsFragment.class.getSimpleName();
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.view_what_guest_knows, container, false);
    TypefaceUtils.applyFonts(inflater.getContext(), layout);

    if (getArguments().containsKey("com.talranex.mobile.hosts.android.extras.TIS")) {
      TenantInfoSheet tis = (TenantInfoSheet) getArguments().getParcelable("com.talranex.mobile.hosts.android.extras.TIS");
      
      final TextView knowName = (TextView) layout.findViewById(R.id.know_name);
      knowName.setText(tis.getDisplayedName(true));
      
      final TextView knowTel = (TextView) layout.findViewById(R.id.know_tel);
      // A null phone shows as empty text, but the contact action still receives the raw value.
      knowTel.setText(tis.getMobilePhone() != null ? tis.getMobilePhone() : "");
      AppUtils.setupContactAction(knowTel, tis.getDisplayedName(false), tis.getMobilePhone());
      knowTel.setTextColor(getResources().getColor(R.color.ht_light_blue));
      
      final TextView knowEmail = (TextView) layout.findViewById(R.id.know_email);
      knowEmail.setText(tis.getEmail() != null ? tis.getEmail() : "");
      // The email action is set only when an email is present, while the link colour below is
      // applied either way.
      if (tis.getEmail() != null) {
        AppUtils.setupEmailAction(knowEmail, new String[] { tis.getEmail() });
      }
      knowEmail.setTextColor(getResources().getColor(R.color.ht_light_blue));
      
      final TextView knowAddressHeader = (TextView) layout.findViewById(R.id.address_header);
      // Only this mode replaces the address header text; the host mode keeps the header text from
      // the layout.
      knowAddressHeader.setText(getString(R.string.guest_address));
      final TextView knowAddress = (TextView) layout.findViewById(R.id.know_address);
      knowAddress.setText(tis.getFullAddress());

      // Read with get rather than getParcelable. Without it, the languages view keeps its layout
      // text.
      User user = (User) getArguments().get("com.talranex.mobile.hosts.android.extras.USER");
      if (user != null) {
        final TextView knowLanguages = (TextView) layout.findViewById(R.id.know_langs);
        // The guest's languages are given in the current app user's locale, so a current user must
        // exist here.
        knowLanguages.setText(user.getSpokenLangs(AppUtils.getCurrentUser(getActivity()).getLocale()));
      }
    } else {
      // In this mode the address comes from the property and stays as in the layout when no
      // property is passed.
      Property property = (Property) getArguments().getParcelable("com.talranex.mobile.hosts.android.extras.PROPERTY");
      AppUser user = AppUtils.getCurrentUser(getActivity());

      final TextView knowName = (TextView) layout.findViewById(R.id.know_name);
      knowName.setText(user.getFullName());
      final TextView knowTel = (TextView) layout.findViewById(R.id.know_tel);
      knowTel.setText(user.getPhone() != null ? user.getPhone() : "");
      final TextView knowEmail = (TextView) layout.findViewById(R.id.know_email);
      knowEmail.setText(user.getEmail());

      if (property != null) {
        final TextView knowAddress = (TextView) layout.findViewById(R.id.know_address);
        knowAddress.setText(property.getFullAddress());
      }

      final TextView knowLanguages = (TextView) layout.findViewById(R.id.know_langs);
      // The no-argument overload is used here, unlike the locale-based call in the guest mode.
      knowLanguages.setText(user.getSpokenLangs());
    }
    return layout;
  }

  @Override
  public void onStart() {
    super.onStart();
    // This must be the same test as in onCreateView, so that the screen view sent matches the mode
    // that was shown.
    if (getArguments().containsKey("com.talranex.mobile.hosts.android.extras.TIS")) {
      EasyTracker.getTracker().sendView(getString(R.string.com_talranex_mobile_hosts_android_fragments_WhatGuestKnowsFragment_guest));
    } else {
      EasyTracker.getTracker().sendView(getString(R.string.com_talranex_mobile_hosts_android_fragments_WhatGuestKnowsFragment_host));
    }
  }
}
