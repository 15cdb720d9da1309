package com.talranex.mobile.hosts.android.activities;

import android.os.Bundle;
import android.widget.TabHost;

import com.actionbarsherlock.view.MenuItem;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.TabManager;
import com.talranex.mobile.hosts.android.fragments.HelpFragment;
import com.talranex.mobile.hosts.android.fragments.SettingsFragment;
import com.talranex.mobile.hosts.android.util.PrefsStore;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;
import com.talranex.mobile.hosts.android.util.compat.HTFragmentActivity;

/**
 * The main menu's help tile: two tabs, the help links (HelpFragment) and the settings
 * (SettingsFragment). The tab last shown is shown again.
 */
public class HelpSettingsActivity extends HTFragmentActivity {

    private static final String TAG = HelpSettingsActivity.class.getName();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.help_settings_title);
        setContentView(R.layout.tab_host_bottom);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();
        // Read before addTab, which selects and stores the first tab
        final String tab = PrefsStore.getSelectedTab(this, TAG);
        final TabManager tabManager = new TabManager(this, tabHost, TAG);
        tabManager.addTab(tabHost.newTabSpec("help").setIndicator(getString(R.string.help_settings_tab_help)),
                HelpFragment.class, null);
        tabManager.addTab(tabHost.newTabSpec("settings").setIndicator(getString(R.string.settings)),
                SettingsFragment.class, null);
        if (tab != null) {
            tabHost.setCurrentTabByTag(tab);
        }

        TypefaceUtils.applyFonts(this, findViewById(android.R.id.content));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
