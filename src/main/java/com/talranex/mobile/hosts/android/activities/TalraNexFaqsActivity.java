/*
 * Shows FAQs in a FaqFragment2 placed in a fragment container under the tag "webview", with the
 * window progress feature requested and an up button that finishes the activity. The back key is
 * passed on only when that fragment's allowsRefresh returns true; otherwise pressing back does
 * nothing on this screen.
 */
package com.talranex.mobile.hosts.android.activities;

import android.os.Bundle;
import android.view.Window;

import com.actionbarsherlock.view.MenuItem;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.fragments.FaqFragment2;
import com.talranex.mobile.hosts.android.util.compat.HTFragmentActivity;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;

public class TalraNexFaqsActivity extends HTFragmentActivity {

    @SuppressWarnings("unused")
    private static final String TAG = TalraNexFaqsActivity.class.getSimpleName();
    /**
     * The fragment is added under this tag in onCreate and looked up by it again in onBackPressed.
     */
    private static final String FRAGMENT_TAG = "webview";
    
    /** {@inheritDoc} */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this comes ahead of
        // super.onCreate and setContentView.
        this.getWindow().requestFeature(Window.FEATURE_PROGRESS);

        super.onCreate(savedInstanceState);

        setTitle(R.string.help_section_talranex_faqs);
        setContentView(R.layout.fragment_container);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment is added only on first creation; after recreation it is restored under the
        // same tag.
        if (savedInstanceState == null) {
            FaqFragment2 fragment = new FaqFragment2();
            fragment.setArguments(getIntent().getExtras());

            getSupportFragmentManager().beginTransaction().add(
                    R.id.fragment_container, fragment, FRAGMENT_TAG).commit();
        }

        TypefaceUtils.applyFonts(this, findViewById(android.R.id.content));
    }

    /** {@inheritDoc} */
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
            }
        }
        return ret;
    }

    /**
     * The cast expects a FaqFragment2 under FRAGMENT_TAG, which onCreate always adds;
     * super.onBackPressed runs only when allowsRefresh is true.
     */
    @Override public void onBackPressed()
    {
        //noinspection SimplifiableIfStatement
        if ( ((FaqFragment2)getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG)).allowsRefresh() )
            super.onBackPressed();
    }
}
