/*
 * Provides one shared pull-to-refresh view delegate that reports every view as scrolled to the
 * top. As a result, the attacher never sees the view as scrolled away from the top.
 */
package com.talranex.mobile.hosts.android.ui;

import android.view.View;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public final class AlwaysTopDelegate extends PullToRefreshAttacher.ViewDelegate {
    /**
     * Created eagerly. The private constructor below makes this the only instance.
     */
    private static AlwaysTopDelegate instance = new AlwaysTopDelegate();

    /**
     * Returns the shared instance.
     */
    public static AlwaysTopDelegate getInstance() {
        return instance;
    }

    private AlwaysTopDelegate() {}

    /**
     * Always return true.
     */
    @Override
    public boolean isScrolledToTop(View view) {
        return true;
    }
}
