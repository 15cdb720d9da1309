/*
 * Creates in onCreate, after the superclass has run, a single PullToRefreshAttacher whose header
 * uses SherlockHeaderTransformer. The fragments of the activity reach it through the getter, so
 * they all share one pull-to-refresh header.
 */
package com.talranex.mobile.hosts.android.util.compat;

import android.os.Bundle;

import com.talranex.mobile.hosts.android.ui.SherlockHeaderTransformer;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher;

/**
 * Base of the activities that host support fragments. It holds the one pull-to-refresh attacher
 * that the screen's refreshable views share.
 */
public class HTFragmentActivity extends SherlockFragmentActivity {

    private PullToRefreshAttacher pullToRefreshAttacher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PullToRefreshAttacher.Options options = new PullToRefreshAttacher.Options();
        options.headerTransformer = new SherlockHeaderTransformer();
        pullToRefreshAttacher = PullToRefreshAttacher.get(this, options);
    }

    /**
     * Returns null until onCreate has run.
     */
    public PullToRefreshAttacher getPullToRefreshAttacher() {
        return pullToRefreshAttacher;
    }
}
