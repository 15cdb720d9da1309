/*
 * Shows the host cancellation policy. It places a HostCancellationPolicyFragment, given the
 * launching Intent's extras as arguments, into a plain fragment container under a titled action
 * bar whose up button closes the screen.
 */
package com.talranex.mobile.hosts.android.activities;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.fragments.HostCancellationPolicyFragment;
import com.talranex.mobile.hosts.android.util.compat.HTFragmentActivity;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;

public class HostCancellationPolicyActivity extends HTFragmentActivity {

    @SuppressWarnings("unused")
    private static final String TAG = HostCancellationPolicyActivity.class.getSimpleName();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.help_section_host_cancellation_policy);
        setContentView(R.layout.fragment_container);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the existing one, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            HostCancellationPolicyFragment fragment = new HostCancellationPolicyFragment();
            fragment.setArguments(getIntent().getExtras());

            getSupportFragmentManager().beginTransaction().add(
                    R.id.fragment_container, fragment).commit();
        }

        TypefaceUtils.applyFonts(this, findViewById(android.R.id.content));
    }


    /**
     * Up finishes the activity and returns true; other items go to the superclass, whose result is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       boolean ret = true;
        switch(item.getItemId()) {
            case android.R.id.home: {
                finish();
                break;
            }
            default: {
                ret = super.onOptionsItemSelected(item);
                break;
            }
        }
        return ret;
    }
}
