/*
 * Shows one fragment per TabHost tab inside the R.id.realtabcontent container. It uses the
 * activity's support fragment manager, or a parent fragment's child manager when one is given.
 * addTab records each tab's fragment class and arguments, and it detaches any fragment already
 * restored under the tab's tag, so only the selected tab stays attached. The TabHost calls back
 * onTabChanged, which swaps the fragments, runs the transaction at once, saves the selected tag
 * through PrefsStore under storageKey, and then tells tabChangeListener.
 */
package com.talranex.mobile.hosts.android;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TabHost;

import com.talranex.mobile.hosts.android.util.PrefsStore;

import java.util.HashMap;

/**
 * Utility to use multiple fragments on a single activity, one for each tab of a TabHost.
 */
public final class TabManager implements TabHost.OnTabChangeListener {

    /**
     * Per-tab record keyed by tag; fragment stays null until a restored fragment is found in
     * addTab or one is instantiated in onTabChanged.
     */
    static final class TabInfo {
        final String tag;
        final Class<?> fragmentClass;
        final Bundle arguments;
        Fragment fragment;

        TabInfo(final String tag, final Class<?> fragmentClass, final Bundle arguments) {
            this.tag = tag;
            this.fragmentClass = fragmentClass;
            this.arguments = arguments;
        }
    }

    /**
     * Gives each tab an empty zero-sized view as its TabHost content, since what the user sees is
     * the fragment placed in the container.
     */
    static class DummyTabFactory implements TabHost.TabContentFactory {
        private final Context context;

        public DummyTabFactory(final Context context) {
            this.context = context;
        }

        @Override
        public View createTabContent(final String tag) {
            final View view = new View(this.context);
            view.setMinimumWidth(0);
            view.setMinimumHeight(0);
            return view;
        }
    }

    private final FragmentActivity activity;
    private final int containerId;
    private final HashMap<String, TabInfo> tabInfos = new HashMap<String, TabInfo>();
    private final TabHost tabHost;
    private final String storageKey;
    private final Fragment parentFragment;

    /**
     * Tab whose fragment is attached now; null until the first tab change.
     */
    TabInfo currentTab;

    public TabHost.OnTabChangeListener tabChangeListener = null;

    public TabManager(final FragmentActivity activity, final TabHost tabHost, final String storageKey) {
        this(activity, tabHost, storageKey, null);
    }

    public TabManager(final FragmentActivity activity, final TabHost tabHost, final String storageKey, final Fragment parentFragment) {
        this.activity = activity;
        this.tabHost = tabHost;
        containerId = R.id.realtabcontent;
        this.tabHost.setOnTabChangedListener(this);
        // Without a key the activity's class name is used, so the selected tabs of different
        // activities are stored under different keys.
        this.storageKey = (storageKey != null) ? storageKey : activity.getClass().getName();
        this.parentFragment = parentFragment;
    }

    public void addTab(final TabHost.TabSpec tabSpec, final Class<?> fragmentClass, final Bundle arguments) {
        tabSpec.setContent(new DummyTabFactory(activity));
        final String tag = tabSpec.getTag();

        final TabInfo info = new TabInfo(tag, fragmentClass, arguments);

        if (parentFragment == null) {
            // Check to see if we already have a fragment for this tab, probably from a previously saved state.
            info.fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        } else {
            info.fragment = parentFragment.getChildFragmentManager().findFragmentByTag(tag);
        }

        // A fragment left attached from a saved state would show next to the selected one, so it
        // is detached here and reattached in onTabChanged when its tab is chosen.
        if (info.fragment != null && !info.fragment.isDetached()) {
            final FragmentTransaction ft;
            if (parentFragment == null) {
                ft = activity.getSupportFragmentManager().beginTransaction();
            } else {
                ft = parentFragment.getChildFragmentManager().beginTransaction();
            }

            ft.detach(info.fragment);
            ft.commit();
        }

        // The info must be in tabInfos before tabHost.addTab, because the TabHost can select the
        // first added tab at once and call onTabChanged with this tag.
        tabInfos.put(tag, info);
        tabHost.addTab(tabSpec);
    }

    public Fragment getCurrentFragment() {
        return (currentTab != null) ? currentTab.fragment : null;
    }

    @Override
    public void onTabChanged(final String tag) {
        final TabInfo newTab = tabInfos.get(tag);
        // Reselecting the current tab does nothing, since TabInfo objects are compared by
        // reference.
        if (currentTab != newTab) {
            final FragmentTransaction ft;
            if (parentFragment == null) {
                ft = activity.getSupportFragmentManager().beginTransaction();
            } else {
                ft = parentFragment.getChildFragmentManager().beginTransaction();
            }

            if (currentTab != null && currentTab.fragment != null) {
                ft.detach(currentTab.fragment);
            }

            if (newTab != null) {
                // A fragment with a tag was added before and only detached, so it is reattached;
                // otherwise a new instance is made from the class name and arguments and added
                // under the tab's tag.
                if (newTab.fragment != null && newTab.fragment.getTag() != null) {
                    ft.attach(newTab.fragment);
                } else {
                    newTab.fragment = Fragment.instantiate(activity, newTab.fragmentClass.getName(), newTab.arguments);
                    ft.add(containerId, newTab.fragment, newTab.tag);
                }
            }

            currentTab = newTab;
            // Allowing state loss keeps a tab change after the state was saved from throwing.
            // Pending transactions then run at once, so the new fragment is in place before
            // getCurrentFragment or the listener sees it.
            ft.commitAllowingStateLoss();
            if (parentFragment == null) {
                activity.getSupportFragmentManager().executePendingTransactions();
            } else {
                parentFragment.getChildFragmentManager().executePendingTransactions();
            }

            if (storageKey != null) {
                PrefsStore.setSelectedTab(activity, storageKey, newTab.tag);
            }

            if (tabChangeListener != null) {
                tabChangeListener.onTabChanged(newTab.tag);
            }
        }
    }

}
