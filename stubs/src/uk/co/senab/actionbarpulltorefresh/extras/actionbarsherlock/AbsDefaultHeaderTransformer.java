/*
 * Stand-in for ActionBar-PullToRefresh's ActionBarSherlock extra AbsDefaultHeaderTransformer
 * (uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock, 0.7-0.9 API), a UI library that the
 * registry does not serve. It is a stand-in, not the library: the default header behaviour of the
 * library stand-in (a progress strip that fills while pulling and spins while refreshing), for
 * subclassing.
 */
package uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * Adds nothing to the stub's HeaderTransformer, unlike the library's version, which builds on its
 * default text-and-progress header.
 */
public abstract class AbsDefaultHeaderTransformer extends PullToRefreshAttacher.HeaderTransformer {
}
