/*
 * Shows CancellationPolicyFragment in fragment_container with the launching intent's extras as
 * arguments. Unlike the screens built on HTFragmentActivity, it extends SherlockFragmentActivity
 * directly and sets no title of its own.
 */
package com.talranex.mobile.hosts.android.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.fragments.CancellationPolicyFragment;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;

/**
 * Activity to show the cancellation policies
 * 
 */
public class CancellationPolicyActivity extends SherlockFragmentActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setup view
        setContentView(R.layout.fragment_container);

        // handle action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Clears the window background drawable, leaving the content views to draw the whole
        // background.
        getWindow().setBackgroundDrawable(null);

        // Added only without saved state, since recreation restores the fragment and a second add
        // would duplicate it.
        if (savedInstanceState == null) {
            // create fragment
            final CancellationPolicyFragment cancellationPolicyFragment = new CancellationPolicyFragment();

            // pass the intent extras to the fragment
            cancellationPolicyFragment.setArguments(getIntent().getExtras());

            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, cancellationPolicyFragment).commit();
        }

        TypefaceUtils.applyFonts(CancellationPolicyActivity.this, findViewById(android.R.id.content));

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean isHandled = true;
        // Home finishes the activity; other items go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }
        return isHandled;
    }
}
