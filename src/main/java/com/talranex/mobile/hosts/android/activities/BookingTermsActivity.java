/*
 * Shows BookingTermsFragment in the single fragment_container under the booking terms title,
 * passing the launching intent's extras as its arguments.
 */
package com.talranex.mobile.hosts.android.activities;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.fragments.BookingTermsFragment;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;
import com.talranex.mobile.hosts.android.util.compat.HTFragmentActivity;

/**
 * Booking terms and conditions activity.
 */
public class BookingTermsActivity extends HTFragmentActivity {

    /**
     * Static logging tag.
     */
    private static final String TAG = BookingTermsActivity.class.getSimpleName();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.help_section_booking_terms);
        setContentView(R.layout.fragment_container);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment is added only when there is no saved state. A recreated activity already
        // gets it back from the fragment manager, and a second add would duplicate it.
        if (savedInstanceState == null) {
            final BookingTermsFragment bookingTermsFragment = new BookingTermsFragment();
            bookingTermsFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, bookingTermsFragment).commit();
        }
        TypefaceUtils.applyFonts(this, findViewById(android.R.id.content));

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean isHandled = true;
        // The action bar's home item closes the screen; everything else falls through to the
        // superclass.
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
