/*
 * Stand-in for ActionBar-PullToRefresh's PullToRefreshLayout (uk.co.senab.actionbarpulltorefresh,
 * 0.7-0.9 API), a UI library that the registry does not serve. It is a stand-in, not the library: a
 * FrameLayout that, once given an attacher, makes itself refreshable and passes every touch event
 * that reaches it or its children on to the attacher.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class PullToRefreshLayout extends FrameLayout {
    private PullToRefreshAttacher attacher;

    public PullToRefreshLayout(Context context) {
        super(context);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPullToRefreshAttacher(PullToRefreshAttacher attacher,
            PullToRefreshAttacher.OnRefreshListener listener) {
        if (this.attacher != null) {
            this.attacher.removeRefreshableView(this);
        }
        this.attacher = attacher;
        if (attacher != null) {
            attacher.addRefreshableView(this, listener);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (attacher != null) {
            attacher.onTouchEvent(this, event);
        }
        // Children still get every event because this stub never intercepts, whereas the library's
        // layout intercepts the gesture once a pull begins.
        return super.dispatchTouchEvent(event);
    }
}
