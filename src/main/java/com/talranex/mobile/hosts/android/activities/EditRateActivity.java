/*
 * Hosts EditRateFragment in fragment_container and titles the screen with the name of the rate
 * template passed as an intent extra. It keeps a reference to the fragment so activity results can
 * be forwarded to it. The reference is set on both paths of onCreate: a fresh fragment on first
 * start, or the one the fragment manager restored.
 */
package com.talranex.mobile.hosts.android.activities;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.fragments.EditRateFragment;
import com.talranex.mobile.hosts.android.representations.RateTemplate;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;
import com.talranex.mobile.hosts.android.util.compat.HTFragmentActivity;

/**
 * The edit rate activity.
 */
public class EditRateActivity extends HTFragmentActivity {

    /**
     * Static logging tag.
     */
    @SuppressWarnings("unused")
    private static final String TAG = EditRateActivity.class.getSimpleName();

    /**
     * The edit rate fragment.
     */
    private EditRateFragment editRateFragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setup view
        setContentView(R.layout.fragment_container);

        // handle action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // remove the window background
        getWindow().setBackgroundDrawable(null);

        final Intent intent = getIntent();

        // set actionbar title
        final RateTemplate rateTemplate = intent.getParcelableExtra("com.talranex.mobile.hosts.android.extras.RATE_TEMPLATE");
        // Without the RATE_TEMPLATE extra the title is left empty.
        if (rateTemplate != null) {
            setTitle(rateTemplate.getName());
        } else {
            setTitle("");
        }

        if (savedInstanceState == null) {
            // create fragment
            editRateFragment = new EditRateFragment();

            // pass the intent extras to the fragment
            editRateFragment.setArguments(intent.getExtras());

            // Intent extras, including the rate template, reach the fragment as its arguments.
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, editRateFragment).commit();
        } else {
            // A recreated activity gets its fragment back from the fragment manager
            editRateFragment = (EditRateFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }

        TypefaceUtils.applyFonts(this, findViewById(android.R.id.content));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean isHandled = true;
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

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Every result is handed to the fragment, whatever its request code, and super is not
        // called. This relies on editRateFragment having been set in onCreate.
        editRateFragment.onActivityResult(requestCode, resultCode, data);
    }

}
