/*
 * Shows FaqFragment in the single fragment_container, hands it the launching intent's extras as
 * arguments, and closes when the action bar's home button is pressed.
 */
package com.talranex.mobile.hosts.android.activities;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.fragments.FaqFragment;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;
import com.talranex.mobile.hosts.android.util.compat.HTFragmentActivity;

/**
 * App FAQs activity
 * This activity is loading another Java class called FaqFragment into the UI.
 */

public class AppFaqsActivity extends HTFragmentActivity {

    /**
     * Static logging tag.
     */
    private static final String TAG = AppFaqsActivity.class.getSimpleName();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.help_section_app_faqs);
        setContentView(R.layout.fragment_container);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Only on a fresh start: after recreation the fragment manager restores the fragment, and
        // adding another would stack a second copy.
        if (savedInstanceState == null) {
            final FaqFragment faqFragment = new FaqFragment();
            faqFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, faqFragment).commit();
        }

        // Fonts are applied after setContentView so the inflated views exist to be styled.
        TypefaceUtils.applyFonts(this, findViewById(android.R.id.content));

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean isHandled = true;
        // Home finishes this activity; any other item goes to the superclass, whose result is
        // returned.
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
