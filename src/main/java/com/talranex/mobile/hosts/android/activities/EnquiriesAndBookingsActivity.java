package com.talranex.mobile.hosts.android.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TabHost;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.TabManager;
import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.database.SyncablesDaoUtil;
import com.talranex.mobile.hosts.android.fragments.BookingsTabsFragment;
import com.talranex.mobile.hosts.android.fragments.EnquiriesFragment;
import com.talranex.mobile.hosts.android.representations.Property;
import com.talranex.mobile.hosts.android.ui.ListLoadTask.SortOrder;
import com.talranex.mobile.hosts.android.ui.PropertiesDataAdapter;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.PrefsStore;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;
import com.talranex.mobile.hosts.android.util.compat.HTFragmentActivity;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The enquiries and bookings screen: one tab per section, whose tag is also the section's mode
 * name in PrefsStore. EXTRA_VIEW_TAB ("enquiries_new", "bookings_conf"...) picks the section by its
 * prefix, and the section picks its list. The menu sets the properties filter and the sorting.
 */
public class EnquiriesAndBookingsActivity extends HTFragmentActivity {

    private static final String TAG = EnquiriesAndBookingsActivity.class.getName();

    private static final String EXTRA_VIEW_TAB = "com.talranex.mobile.hosts.android.extras.EXTRA_VIEW_TAB";

    private static final int MENU_FILTER = 1;

    private static final int MENU_SORT = 2;

    private TabHost tabHost;

    private TabManager tabManager;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Must come before the window decor is built. The lists turn the spinner on while loading.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setTitle(R.string.enquiries_bookings_title);
        setContentView(R.layout.activity_enquiries_and_bookings);
        setSupportProgressBarIndeterminateVisibility(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();
        // Read before addTab, which selects and stores the first tab
        String section = PrefsStore.getSelectedTab(this, TAG);
        tabManager = new TabManager(this, tabHost, TAG);

        final Bundle extras = getIntent().getExtras();
        final String viewTab = extras != null ? extras.getString(EXTRA_VIEW_TAB) : null;
        if (viewTab != null) {
            section = viewTab.startsWith("bookings") ? "bookings" : "enquiries";
        }
        // Each section gets its own copy, as each consumes the requested tab
        tabManager.addTab(tabHost.newTabSpec("enquiries").setIndicator(getString(R.string.enquiries_bookings_tab_enquiries)),
                EnquiriesFragment.class, extras != null ? new Bundle(extras) : null);
        tabManager.addTab(tabHost.newTabSpec("bookings").setIndicator(getString(R.string.enquiries_bookings_tab_bookings)),
                BookingsTabsFragment.class, extras != null ? new Bundle(extras) : null);
        if (section != null) {
            tabHost.setCurrentTabByTag(section);
        }

        TypefaceUtils.applyFonts(this, findViewById(android.R.id.content));
    }

    /**
     * The lists start their screens from this activity with the row's position as request code,
     * so results are handed on to the section shown, which hands them to its list.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final Fragment section = tabManager.getCurrentFragment();
        // Requests that a fragment made itself carry its index in the upper bits and were
        // delivered above
        if (section != null && (requestCode & 0xffff0000) == 0) {
            section.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        menu.add(Menu.NONE, MENU_FILTER, Menu.NONE, R.string.enquiries_bookings_filter)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, MENU_SORT, Menu.NONE, R.string.enquiries_bookings_sort)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case MENU_FILTER:
                showPropertiesFilter(tabHost.getCurrentTabTag());
                return true;
            case MENU_SORT:
                showSorting();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The host's properties with ticks, under their bedroom headers. OK stores the ticked ones for
     * the section and reloads its lists.
     */
    private void showPropertiesFilter(final String mode) {
        final Context context = getApplicationContext();
        final List<Property> properties = new ArrayList<Property>();
        final DatabaseHelper databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        try {
            final long userId = AppUtils.getCurrentUser(this).getServerId();
            for (final Property property : SyncablesDaoUtil.getAll(databaseHelper.getPropertiesDao())) {
                if (property.getUserId() == userId) {
                    properties.add(property);
                }
            }
        } catch (final SQLException e) {
            // an empty list is shown
        } finally {
            OpenHelperManager.releaseHelper();
        }
        // A header spans consecutive rows, so equal bedroom counts must be neighbours
        Collections.sort(properties, new Comparator<Property>() {
            @Override
            public int compare(final Property lhs, final Property rhs) {
                return lhs.getNumberOfProperBedrooms() - rhs.getNumberOfProperBedrooms();
            }
        });

        final PropertiesDataAdapter adapter = new PropertiesDataAdapter(this);
        adapter.setProperties(properties);
        adapter.setTickedIds(PrefsStore.getSelectedProperties(context, mode));
        final StickyListHeadersListView list = (StickyListHeadersListView) getLayoutInflater()
                .inflate(R.layout.activity_enquiries_and_bookings_filter, null);
        list.setAdapter(adapter);

        new AlertDialog.Builder(this)
                .setTitle(R.string.enquiries_bookings_filter)
                .setView(list)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        PrefsStore.setSelectedProperties(context, mode, adapter.getTickedProperties());
                        final Intent intent = new Intent("com.talranex.mobile.hosts.android.action.PROPERTIES_FILTER_ALTERED");
                        intent.putExtra("com.talranex.mobile.hosts.android.extras.PROPERTIES_FILTER_NAME", mode);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                })
                .show();
    }

    /**
     * Every open list re-sorts on the broadcast, so the choice is stored for both sections.
     */
    private void showSorting() {
        final Context context = getApplicationContext();
        final SortOrder[] orders = SortOrder.values();
        final String[] labels = new String[orders.length];
        for (int i = 0; i < orders.length; i++) {
            labels[i] = getString(orders[i].labelId);
        }
        final int current = PrefsStore.getSelectedSorting(context, tabHost.getCurrentTabTag()).ordinal();

        new AlertDialog.Builder(this)
                .setTitle(R.string.enquiries_bookings_sort)
                .setSingleChoiceItems(labels, current, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        PrefsStore.setSelectedSorting(context, "enquiries", orders[which]);
                        PrefsStore.setSelectedSorting(context, "bookings", orders[which]);
                        final Intent intent = new Intent("com.talranex.mobile.hosts.android.action.CONVERSATION_SORTING_ALTERED");
                        intent.putExtra("com.talranex.mobile.hosts.android.extras.CONVERSATION_SORTING", orders[which]);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                })
                .show();
    }
}
