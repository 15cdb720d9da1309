package com.talranex.mobile.hosts.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.view.MenuItem;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.fragments.BookingFragment;
import com.talranex.mobile.hosts.android.representations.Conversation;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;
import com.talranex.mobile.hosts.android.util.compat.HTFragmentActivity;

/**
 * Hosts a single BookingFragment, which receives this activity's intent extras as its arguments.
 */
public class BookingDetailsActivity extends HTFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Conversation conversation = getIntent().getParcelableExtra("com.talranex.mobile.hosts.android.extras.CONVERSATION");
        // Enquiry states all start with ENQ
        setTitle(Conversation.getBookingStatus(conversation).name().startsWith("ENQ")
                ? R.string.enquiry : R.string.booking_details_title);
        setContentView(R.layout.fragment_container);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getWindow().setBackgroundDrawable(null);

        if (savedInstanceState == null) {
            final BookingFragment fragment = new BookingFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
        TypefaceUtils.applyFonts(this, findViewById(android.R.id.content));
    }

    /** The fragment's screens are started through this activity: their results go back to it. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
