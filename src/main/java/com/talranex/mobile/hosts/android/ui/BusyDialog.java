/*
 * A modal spinner the user cannot dismiss; the no-title feature is requested before
 * setContentView, as Android requires window features before content.
 */
package com.talranex.mobile.hosts.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * Modal spinner shown while a request runs. The user cannot cancel it; the request's listeners
 * dismiss it.
 */
public final class BusyDialog extends Dialog {

    public BusyDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(activity));
        setCancelable(false);
    }
}
