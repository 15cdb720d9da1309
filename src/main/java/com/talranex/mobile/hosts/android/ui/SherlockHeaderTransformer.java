/*
 * A subclass that keeps the library's default ActionBarSherlock pull-to-refresh header behaviour
 * unchanged.
 */
package com.talranex.mobile.hosts.android.ui;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.AbsDefaultHeaderTransformer;

public final class SherlockHeaderTransformer extends AbsDefaultHeaderTransformer {
}
