/*
 * An EditText that lets one registered listener see key events before the input method does. When
 * the listener returns true, the event is consumed. Otherwise, or when no listener is set, the
 * event goes to the view's normal dispatchKeyEvent.
 */
package com.talranex.mobile.hosts.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class HTEditText extends EditText{
    private OnKeyPreImeListener keyPreImeListener;

    public HTEditText(Context context) {
        super(context);
    }

    public HTEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HTEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyPreImeListener != null) {
            if (keyPreImeListener.handleKeyPreIme(keyCode, event)) {
                // Returning true consumes the event, so it does not reach the input method.
                return true;
            } else {
                return super.dispatchKeyEvent(event);
            }
        }
        else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Passing null removes the listener, so every event takes the plain dispatch path again.
     */
    public void setOnKeyPreImeListener(OnKeyPreImeListener onKeyPreImeListener) {
        keyPreImeListener = onKeyPreImeListener;
    }

    public interface OnKeyPreImeListener {
        public boolean handleKeyPreIme(int keyCode, KeyEvent event);
    }
}
