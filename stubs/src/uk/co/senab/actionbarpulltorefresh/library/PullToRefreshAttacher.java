/*
 * Stand-in for ActionBar-PullToRefresh's PullToRefreshAttacher (uk.co.senab.actionbarpulltorefresh,
 * 0.7-0.9 API), a UI library that the registry does not serve. It is a stand-in, not the library: a
 * small working replacement with the members that the app calls. A downward pull on a refreshable
 * view that is scrolled to its top starts a refresh; while a pull or a refresh is under way, a
 * progress strip shows at the top of the activity's content.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.WeakHashMap;

public class PullToRefreshAttacher {
    /** The shortest pull, in dp, that starts a refresh; a quarter of a tall view's height is used instead. */
    private static final int MIN_PULL_DP = 48;

    /** Tells whether a refreshable view is scrolled to its top, so that a pull may start. */
    public abstract static class ViewDelegate {
        public abstract boolean isScrolledToTop(View view);
    }

    public interface OnRefreshListener {
        void onRefreshStarted(View view);
    }

    /** Shows the state of a pull and a refresh in the header view. */
    public abstract static class HeaderTransformer {
        protected ProgressBar progressBar;

        /**
         * Unlike the library, whose HeaderTransformer leaves these callbacks abstract for
         * subclasses, this stub's base class casts the header to a ProgressBar and drives it
         * itself.
         */
        public void onViewCreated(Activity activity, View headerView) {
            progressBar = (ProgressBar) headerView;
        }

        /** A pull has come the given fraction (0 to 1) of the way to a refresh. */
        public void onPulled(float fraction) {
            progressBar.setIndeterminate(false);
            progressBar.setProgress(Math.round(fraction * progressBar.getMax()));
        }

        public void onRefreshStarted() {
            progressBar.setIndeterminate(true);
        }

        public void onReset() {
            progressBar.setIndeterminate(false);
            progressBar.setProgress(0);
        }
    }

    public static class Options {
        /**
         * Only the transformer can be chosen here; the library's Options also set the header
         * layout, its animations and the pull distance.
         */
        public HeaderTransformer headerTransformer;
    }

    private static final class Refreshable {
        final ViewDelegate delegate;
        final OnRefreshListener listener;

        Refreshable(ViewDelegate delegate, OnRefreshListener listener) {
            this.delegate = delegate;
            this.listener = listener;
        }
    }

    /** Scrolled to the top when neither the view nor any visible view inside it can scroll up. */
    private static final ViewDelegate DEFAULT_DELEGATE = new ViewDelegate() {
        @Override
        public boolean isScrolledToTop(View view) {
            if (view.canScrollVertically(-1)) {
                return false;
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);
                    if (child.getVisibility() == View.VISIBLE && !isScrolledToTop(child)) {
                        return false;
                    }
                }
            }
            return true;
        }
    };

    private final Activity activity;
    private final HeaderTransformer headerTransformer;
    private final ProgressBar headerView;
    private final WeakHashMap<View, Refreshable> refreshables = new WeakHashMap<View, Refreshable>();
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            onTouchEvent(view, event);
            // The view handles the event as usual, but keeps the gesture even if it takes no
            // touches itself, so that a plain view such as a list's empty view can be pulled too.
            view.onTouchEvent(event);
            return true;
        }
    };

    private boolean refreshing;
    /** The view that the current gesture pulls, or null. */
    private View pullView;
    private boolean pulling;
    private float pullStartY;

    protected PullToRefreshAttacher(Activity activity, Options options) {
        this.activity = activity;
        HeaderTransformer transformer = options != null ? options.headerTransformer : null;
        headerTransformer = transformer != null ? transformer : new HeaderTransformer() {
        };
        // The header is a bare horizontal ProgressBar laid over the content view, not the
        // library's inflated header layout over the action bar.
        headerView = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        headerView.setMax(100);
        headerView.setVisibility(View.GONE);
        headerTransformer.onViewCreated(activity, headerView);
    }

    public void addRefreshableView(View view, OnRefreshListener listener) {
        addRefreshableView(view, DEFAULT_DELEGATE, listener);
    }

    public void addRefreshableView(View view, ViewDelegate delegate, OnRefreshListener listener) {
        refreshables.put(view, new Refreshable(delegate != null ? delegate : DEFAULT_DELEGATE, listener));
        // a PullToRefreshLayout passes on its touch events itself, those of its children included
        if (!(view instanceof PullToRefreshLayout)) {
            view.setOnTouchListener(touchListener);
        }
    }

    public void removeRefreshableView(View view) {
        if (refreshables.remove(view) != null && !(view instanceof PullToRefreshLayout)) {
            view.setOnTouchListener(null);
        }
        if (view == pullView) {
            endPull();
        }
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /** Shows or hides the refresh header; it calls no listener. */
    public void setRefreshing(boolean refreshing) {
        endPull();
        this.refreshing = refreshing;
        if (refreshing) {
            showHeader();
            headerTransformer.onRefreshStarted();
        } else {
            headerTransformer.onReset();
            headerView.setVisibility(View.GONE);
        }
    }

    public void setRefreshComplete() {
        setRefreshing(false);
    }

    /** Follows the touch events of a refreshable view. */
    void onTouchEvent(View view, MotionEvent event) {
        Refreshable refreshable = refreshables.get(view);
        if (refreshable == null || refreshing || (pullView != null && pullView != view)) {
            return;
        }
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                endPull();
                // fall through: a pull may start here
            case MotionEvent.ACTION_MOVE:
                if (!refreshable.delegate.isScrolledToTop(view)) {
                    endPull();
                } else if (!pulling) {
                    // a scrolling list may take over the gesture before this view sees its start
                    pullView = view;
                    pulling = true;
                    pullStartY = y;
                } else if (y < pullStartY) {
                    pullStartY = y;
                } else {
                    float distance = y - pullStartY;
                    float needed = Math.max(MIN_PULL_DP * view.getResources().getDisplayMetrics().density,
                            view.getHeight() / 4f);
                    if (distance > needed) {
                        setRefreshing(true);
                        refreshable.listener.onRefreshStarted(view);
                    } else {
                        showHeader();
                        headerTransformer.onPulled(distance / needed);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endPull();
                break;
            default:
                break;
        }
    }

    private void endPull() {
        if (pulling && !refreshing) {
            headerTransformer.onReset();
            headerView.setVisibility(View.GONE);
        }
        pulling = false;
        pullView = null;
    }

    /** Puts the header on top of the activity's content; setContentView removes it from there. */
    private void showHeader() {
        if (headerView.getParent() == null) {
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            if (content == null) {
                return;
            }
            content.addView(headerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
        headerView.bringToFront();
        headerView.setVisibility(View.VISIBLE);
    }
}
