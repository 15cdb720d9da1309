/*
 * Stand-in for ActionBar-PullToRefresh's ActionBarSherlock extra PullToRefreshAttacher
 * (uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock, 0.7-0.9 API), a UI library that the
 * registry does not serve. It is a stand-in, not the library: the factory for an attacher on an
 * ActionBarSherlock activity; the work is done by the library stand-in that it extends.
 */
package uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock;

import android.app.Activity;

public class PullToRefreshAttacher extends uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher {

    public static PullToRefreshAttacher get(Activity activity) {
        return get(activity, new Options());
    }

    /** Creates an attacher for the activity; options.headerTransformer may be null. */
    public static PullToRefreshAttacher get(Activity activity, Options options) {
        // With no transformer set, this stub uses the bare progress-bar transformer, where the
        // library's Sherlock attacher defaults to an AbsDefaultHeaderTransformer.
        return new PullToRefreshAttacher(activity, options);
    }

    protected PullToRefreshAttacher(Activity activity, Options options) {
        super(activity, options);
    }
}
