package com.talranex.mobile.hosts.android.activities;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.fragments.AlternativeOfferFragment;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;
import com.talranex.mobile.hosts.android.util.compat.HTFragmentActivity;

/**
 * Alternative offer activity.
 */
public class AlternativeOfferActivity extends HTFragmentActivity {

    /**
     * Static logging tag.
     */
    private static final String TAG = AlternativeOfferActivity.class.getSimpleName();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The fragment_container layout hosts exactly one fragment, added below unless a recreated
        // activity got it back.
        super.onCreate(savedInstanceState);

        // setup view
        setTitle(R.string.alternative_offer);
        setContentView(R.layout.fragment_container);

        // handle action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // remove the window background
        getWindow().setBackgroundDrawable(null);

        if (savedInstanceState == null) {
            // create fragment
            final AlternativeOfferFragment alternativeOfferFragment = new AlternativeOfferFragment();

            // pass the intent extras to the fragment
            alternativeOfferFragment.setArguments(getIntent().getExtras());

            // The fragment receives the launching intent's extras unchanged as its arguments.
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, alternativeOfferFragment).commit();
        }

        // The commit is asynchronous, so at this point only the container layout's views exist for
        // font application.
        TypefaceUtils.applyFonts(AlternativeOfferActivity.this, findViewById(android.R.id.content));

    }

    /**
     * Up finishes this activity instead of navigating to a parent. Every other item is left to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean isHandled = true;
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
