/*
 * Hosts three enquiry tabs (new, accepted and declined), each a BookingsListFragment given its
 * list category through arguments, and keeps each tab's unread badge current. Badge counts come
 * from ConversationsDaoUtil when the tabs are built and again on every badge recount broadcast.
 * That broadcast is handled by a receiver that lives from onCreate to onDestroy. The start tab
 * comes from an argument, from unread counts or from the stored choice. Activity results are
 * passed on to the current tab's fragment.
 */
package com.talranex.mobile.hosts.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.TabManager;
import com.talranex.mobile.hosts.android.database.ConversationsDaoUtil;
import com.talranex.mobile.hosts.android.ui.ListLoadTask;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.PrefsStore;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;

public class EnquiriesFragment extends SherlockFragment {
	private static final String CLASS_TAG = EnquiriesFragment.class.getName();
	private BroadcastReceiver badgeReceiver = null;
	private LocalBroadcastManager broadcastManager = null;
	public TabHost tabHost;
	private TabManager tabManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());
		// The receiver is registered in onCreate, so it can fire before onCreateView or after the
		// view is gone; hence the null checks.
		badgeReceiver = new BroadcastReceiver() {

			@Override
			public final void onReceive(Context context, Intent intent) {
				if (tabHost != null) {
					TabWidget tabWidget = tabHost.getTabWidget();
					if (tabWidget != null) {
						// Tab indexes 0, 1 and 2 follow the order in which onCreateView adds the
						// tabs. Changing that order or the number of tabs means changing these
						// indexes too.
						AppUtils.setBadgeCount(ConversationsDaoUtil.getUnreadNewEnquiries(),
								(TextView) tabWidget.getChildTabViewAt(0).findViewById(R.id.tabBadgeCount));
						AppUtils.setBadgeCount(ConversationsDaoUtil.getUnreadConfirmedEnquiries(),
								(TextView) tabWidget.getChildTabViewAt(1).findViewById(R.id.tabBadgeCount));
						AppUtils.setBadgeCount(ConversationsDaoUtil.getUnreadDeniedEnquiries(),
								(TextView) tabWidget.getChildTabViewAt(2).findViewById(R.id.tabBadgeCount));
					}
				}
			}
		};
		IntentFilter badgeFilter = new IntentFilter();
		badgeFilter.addAction("com.talranex.mobile.hosts.android.action.BADGE_RECOUNT");
		broadcastManager.registerReceiver(badgeReceiver, badgeFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		broadcastManager.unregisterReceiver(badgeReceiver);
		badgeReceiver = null;
		broadcastManager = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.tab_host_bottom, container, false);
		tabHost = (TabHost) v.findViewById(android.R.id.tabhost);
		tabHost.setup();
		tabManager = new TabManager(getActivity(), tabHost, CLASS_TAG, this);
		// The stored tab is the default; an argument or unread counts may override it below.
		String selectedTab = PrefsStore.getSelectedTab(getActivity(), CLASS_TAG);
		if (getArguments() != null && getArguments().containsKey("com.talranex.mobile.hosts.android.extras.EXTRA_VIEW_TAB")) {
			String target = getArguments().getString("com.talranex.mobile.hosts.android.extras.EXTRA_VIEW_TAB");
			// Only the three known tab tags are accepted; any other value keeps the stored tab.
			if ("enquiries_new".equals(target) || "enquiries_conf".equals(target) || "enquiries_exp".equals(target)) {
				selectedTab = target;
			}
			// The argument is removed once used, so a recreated view does not jump back to that
			// tab.
			getArguments().remove("com.talranex.mobile.hosts.android.extras.EXTRA_VIEW_TAB");
		} else if (ConversationsDaoUtil.getUnreadNewEnquiries() > 0) {
			selectedTab = "enquiries_new";
		} else if (ConversationsDaoUtil.getUnreadConfirmedEnquiries() > 0) {
			selectedTab = "enquiries_conf";
		}
		// Each tab gets its own one-entry Bundle holding its list category name.
		Bundle args = new Bundle(1);
		args.putString("com.talranex.mobile.hosts.android.EXTRA_BOOKINGS_LIST_CATEGORY", ListLoadTask.ListCategory.NEW_ENQ.name());
		tabManager.addTab(tabHost.newTabSpec("enquiries_new")
				.setIndicator(createTabIndicator(getString(R.string._new), ConversationsDaoUtil.getUnreadNewEnquiries())), BookingsListFragment.class, args);
		args = new Bundle(1);
		args.putString("com.talranex.mobile.hosts.android.EXTRA_BOOKINGS_LIST_CATEGORY", ListLoadTask.ListCategory.CONF_ENQ.name());
		tabManager.addTab(tabHost.newTabSpec("enquiries_conf")
				.setIndicator(createTabIndicator(getString(R.string.accepted), ConversationsDaoUtil.getUnreadConfirmedEnquiries())), BookingsListFragment.class, args);
		args = new Bundle(1);
		args.putString("com.talranex.mobile.hosts.android.EXTRA_BOOKINGS_LIST_CATEGORY", ListLoadTask.ListCategory.DENIED_ENQ.name());
		tabManager.addTab(tabHost.newTabSpec("enquiries_exp")
				.setIndicator(createTabIndicator(getString(R.string.declined), ConversationsDaoUtil.getUnreadDeniedEnquiries())), BookingsListFragment.class, args);
		// When there is no stored or chosen tab, index 1, the accepted tab, is shown.
		if (selectedTab == null) {
			tabHost.setCurrentTab(1);
		} else {
			tabHost.setCurrentTabByTag(selectedTab);
		}
		// apply the typeface hierarchy for all TextViews
		TypefaceUtils.applyFonts(inflater.getContext(), v);
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getTracker().sendView(getString(R.string.com_talranex_mobile_hosts_android_fragments_EnquiriesFragment));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go to the current tab's fragment. When no tab fragment exists, the default
		// handling runs.
		Fragment currFragment = tabManager.getCurrentFragment();
		if (currFragment != null) {
			currFragment.onActivityResult(requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private View createTabIndicator(String tabname, int badge) {
		// Inflated without a parent, because the TabHost adds it as the tab indicator.
		View tabIndicator = LayoutInflater.from(getActivity()).inflate(R.layout.tab_inversed, null);
		TextView tabText = (TextView) tabIndicator.findViewById(R.id.tabsText);
		tabText.setText(tabname);
		AppUtils.setBadgeCount(badge, (TextView) tabIndicator.findViewById(R.id.tabBadgeCount));
		return tabIndicator;
	}
}
