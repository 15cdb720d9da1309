package com.talranex.mobile.hosts.android;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** The real TabHost.TabSpec, beside RealTabHost. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
