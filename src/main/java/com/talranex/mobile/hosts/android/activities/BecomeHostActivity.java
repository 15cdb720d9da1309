/*
 * Shows a screen whose button opens the URL from the become_host_button_url string resource in a
 * browser, and the up button closes the screen. onStart and onStop report the screen's visible
 * lifetime to EasyTracker as a matching start and stop pair.
 */
package com.talranex.mobile.hosts.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;

/**
 * Shows a button to go to the full site.
 * 
 */
public class BecomeHostActivity extends SherlockActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_become_host);
        TypefaceUtils.applyFonts(this, findViewById(android.R.id.content));

        // handle action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The click handler only forwards to gotoFullSite.
        final View full = findViewById(R.id.bh_gotoFullSite);
        full.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                gotoFullSite();
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    /**
     * Builds an ACTION_VIEW intent for the configured URL. Any failure, such as no installed app
     * being able to open it, is caught and shown as an alert that quotes the URL.
     */
    private void gotoFullSite() {
        // open the full site in a browser
        final Intent browserIntent;
        try {
            browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.become_host_button_url)));
            startActivity(browserIntent);
        } catch (Exception e) {
            AppUtils.showAlert(BecomeHostActivity.this, getString(R.string.error_cannot_open_url_title),
                    getString(R.string.error_cannot_open_url_message, getString(R.string.become_host_button_url)));
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean isHandled = true;
        // Home finishes the activity; other items are left to the superclass and its result is
        // returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                // We send the finish message
                finish();
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }
        return isHandled;
    }

}
