/*
 * Hosts EditRateTemplateFragment, titled as adding a rate when no RATE_TEMPLATE extra is given and
 * as viewing one otherwise. Menu items and the back key go to the fragment first. When a child
 * screen returns RESULT_OK for request code 1, the fragment's FutureRatesLoader is restarted for
 * the template. If that result also carries a template and a date range, the user is asked to set
 * the rate up for the formatted range or ranges. The activity reads and replaces the fragment's
 * rateTemplate, usageTask and usageCallback fields directly.
 */
package com.talranex.mobile.hosts.android.activities;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.fragments.EditRateTemplateFragment;
import com.talranex.mobile.hosts.android.representations.RateTemplate;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.DateFormatter;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;
import com.talranex.mobile.hosts.android.util.async.FutureRatesLoader;
import com.talranex.mobile.hosts.android.util.compat.HTFragmentActivity;

import java.util.Date;
import java.util.Locale;

/**
 * Edit rate template activity
 */
public class EditRateTemplateActivity extends HTFragmentActivity {

    /**
     * Static logging tag.
     */
    @SuppressWarnings("unused")
    private static final String TAG = EditRateTemplateActivity.class.getSimpleName();

    /**
     * The edit rate template fragment.
     */
    private EditRateTemplateFragment editRateTemplateFragment;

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

        // Only whether the extra is present matters for the title.
        if (intent.getParcelableExtra("com.talranex.mobile.hosts.android.extras.RATE_TEMPLATE") == null) {
            setTitle(getString(R.string.add_rate));
        } else {
            setTitle(getString(R.string.view_rate));
        }

        if (savedInstanceState == null) {
            // create fragment
            editRateTemplateFragment = new EditRateTemplateFragment();

            // pass the intent extras to the fragment
            editRateTemplateFragment.setArguments(intent.getExtras());

            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, editRateTemplateFragment).commit();
        } else {
            // A recreated activity gets its fragment back from the fragment manager
            editRateTemplateFragment = (EditRateTemplateFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }

        TypefaceUtils.applyFonts(this, findViewById(android.R.id.content));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean isHandled;
        // The fragment gets the item first; only when it returns false does home finish the
        // activity or the superclass handle it.
        if (!editRateTemplateFragment.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    isHandled = true;
                    break;
                default:
                    isHandled = super.onOptionsItemSelected(item);
                    break;
            }
        } else {
            isHandled = true;
        }
        return isHandled;
    }

    @Override
    public void onBackPressed() {
        // While allowsRefresh() is true the back key is swallowed and the activity stays open.
        if (!editRateTemplateFragment.allowsRefresh()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Any other request code or result is ignored, and super is not called.
        if ((requestCode == 1) && (resultCode == RESULT_OK)) {
            // Usage map update: restart the loader of the template's rates.
            if (editRateTemplateFragment.rateTemplate != null) {
                // A loader still running is detached and cancelled before a new one takes its
                // place in usageTask.
                if (editRateTemplateFragment.usageTask != null) {
                    editRateTemplateFragment.usageTask.detachListener();
                    editRateTemplateFragment.usageTask.cancel(true);
                }
                // The new loader is given the fragment's activity, its usageCallback and the
                // template's server id.
                editRateTemplateFragment.usageTask = AppUtils.executeAsyncTask(
                        new FutureRatesLoader(editRateTemplateFragment.getActivity(),
                                editRateTemplateFragment.usageCallback,
                                editRateTemplateFragment.rateTemplate.getServerId(), 500L), new Void[0]);
            }

            // Check if we have to plug the started rate.
            if (data != null) {
                // -1 marks a missing extra, so any time from 0 upward counts as a start date.
                final long startDateTime = data.getLongExtra("EditRateFragment.EXTRA_START1", -1);
                final RateTemplate rateTemplate = data.getParcelableExtra("com.talranex.mobile.hosts.android.extras.RATE_TEMPLATE");
                if ((rateTemplate != null) && (startDateTime > -1)) {
                    final Date startDate = new Date(startDateTime);

                    // If we have an end date for the first part of the range.
                    final long endDateTime = data.getLongExtra("EditRateFragment.EXTRA_END1", -1);
                    // The prompt needs both ends of the first range; with only a start date
                    // nothing is shown.
                    if (endDateTime > -1) {
                        // Dates are formatted in the current user's locale.
                        final Locale locale = AppUtils.getCurrentUser(this).getLocale();
                        final Date endDate = new Date(endDateTime);
                        Date startDate2 = null;
                        Date endDate2 = null;

                        String secondary = "";

                        // Check if we have a second range.
                        final long secondaryStartDateTime = data.getLongExtra("EditRateFragment.EXTRA_START2", -1);
                        // EXTRA_END2 is read only once EXTRA_START2 is present.
                        if (secondaryStartDateTime > -1) {
                            startDate2 = new Date(secondaryStartDateTime);
                            final long secondaryEndDateTime = data.getLongExtra("EditRateFragment.EXTRA_END2", -1);
                            if (secondaryEndDateTime > -1) {
                                endDate2 = new Date(secondaryEndDateTime);
                            }
                        }

                        // The second range is appended only when both its ends are present. For
                        // example, with START2 but no END2, secondary stays empty and only "start
                        // - end" is shown.
                        if ((startDate2 != null) && (endDate2 != null)) {
                            secondary =
                                    " & " + DateFormatter.formatDayMonthYear(locale, startDate2) + " - "
                                            + DateFormatter.formatDayMonthYear(locale, endDate2);
                        }

                        // Prompt the user to set up the rate.
                        AppUtils.showAlert(EditRateTemplateActivity.this, getString(R.string.edit_rate_plug_title),
                                getString(R.string.edit_rate_plug_confirm, rateTemplate.getName(),
                                        DateFormatter.formatDayMonthYear(locale, startDate) + " - "
                                                + DateFormatter.formatDayMonthYear(locale, endDate) + secondary));
                    }
                }

            }
        }
    }
}
