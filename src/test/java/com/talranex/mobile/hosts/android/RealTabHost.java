package com.talranex.mobile.hosts.android;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow selects no tab and keeps the tab indicators out of the
 * TabWidget: this empty one, named in robolectric.properties, runs the real TabHost in every run.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
