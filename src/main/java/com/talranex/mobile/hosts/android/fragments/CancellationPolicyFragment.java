/*
 * Fills a vertical list with one row per cancellation policy read from the local database. The
 * fragment arguments choose between all stored rows and a single lookup by name. showPolicies runs
 * once when the view is built and again after every finished sync, and each run rebuilds the list
 * from scratch. The database helper is taken and released around each read.
 */
package com.talranex.mobile.hosts.android.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.database.CancellationPoliciesDaoUtil;
import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.representations.CancellationPolicy;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The guests' cancellation policies that the sync stores, each with its title and paragraphs, in
 * the language the server wrote them in for the user; with EXTRA_CANCELLATION_POLICY, only the
 * policy of that name. A finished sync shows them again.
 */
public class CancellationPolicyFragment extends BaseSyncFragment {

    /** The name of the one policy to show, such as "flexible". */
    public static final String EXTRA_CANCELLATION_POLICY = "com.talranex.mobile.hosts.android.extras.CANCELLATION_POLICY";

    private static final String TAG = CancellationPolicyFragment.class.getSimpleName();

    /**
     * Set in onCreateView; showPolicies writes into it, so it is only usable once the view has
     * been built.
     */
    private LinearLayout policiesView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.view_cancellation_policy, container, false);
        policiesView = (LinearLayout) view.findViewById(R.id.cancellation_policies);
        showPolicies(inflater);
        return view;
    }

    @Override
    protected final void onSyncFinished() {
        // The inflater given to onCreateView is not kept, so one is built from the activity.
        showPolicies(LayoutInflater.from(getActivity()));
    }

    private void showPolicies(final LayoutInflater inflater) {
        // Clearing first makes a reload replace the rows instead of adding a second copy of each.
        policiesView.removeAllViews();
        final List<CancellationPolicy> policies = new ArrayList<CancellationPolicy>();
        // Paired with releaseHelper in finally, so the helper reference is given back even when a
        // query throws.
        final DatabaseHelper databaseHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
        // With no arguments, or arguments without the extra, name stays null and every stored
        // policy is listed.
        final String name = getArguments() != null ? getArguments().getString(EXTRA_CANCELLATION_POLICY) : null;
        try {
            if (name == null) {
                policies.addAll(databaseHelper.getCancellationPoliciesDao().queryForAll());
            } else {
                final CancellationPolicy policy = CancellationPoliciesDaoUtil.getCancellationPolicy(
                        databaseHelper.getCancellationPoliciesDao(), name);
                // An unknown name adds nothing, so the list stays empty rather than showing a
                // blank row.
                if (policy != null) {
                    policies.add(policy);
                }
            }
        } catch (final SQLException e) {
            // nothing is listed
        } finally {
            OpenHelperManager.releaseHelper();
        }

        for (final CancellationPolicy policy : policies) {
            // attachToRoot is false so the row gets the list's layout params; it is added to the
            // list below, after its texts are set.
            final View row = inflater.inflate(R.layout.layout_cancellation_policy, policiesView, false);
            ((TextView) row.findViewById(R.id.policy_title)).setText(policy.getTitle());
            // With null paragraphs the text view keeps the layout's own text. Otherwise the
            // paragraphs are joined with a blank line between them: ["A", "B"] becomes "A\n\nB".
            if (policy.getParagraphs() != null) {
                ((TextView) row.findViewById(R.id.policy_text)).setText(TextUtils.join("\n\n", policy.getParagraphs()));
            }
            policiesView.addView(row);
        }
        // Runs after every row has been added, so the fonts reach the new rows too.
        TypefaceUtils.applyFonts(inflater.getContext(), policiesView);
    }
}
