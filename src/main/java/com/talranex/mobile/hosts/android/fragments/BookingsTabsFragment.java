/*
 * Hosts the bookings screen as three tabs: new, confirmed and expired (labelled rejected). Each
 * tab is a BookingsListFragment that gets its list category through its arguments. onCreateView
 * builds the tabs with unread-count badges and picks the starting tab from the arguments, the
 * saved choice or the unread counts. A local broadcast receiver is registered in onCreate and
 * removed in onDestroy. It refreshes the badges whenever the badge recount action is sent, for
 * example after an enquiry is accepted. Activity results are forwarded to the fragment of the
 * current tab.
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

public class BookingsTabsFragment extends SherlockFragment{

	private static final String TAG = BookingsTabsFragment.class.getName();
	/**
	 * Created in onCreateView and queried by onActivityResult for the visible tab's fragment.
	 */
	private TabManager tabManager;

	/**
	 * Set in onCreateView; the receiver checks it for null because a broadcast can arrive before
	 * the view exists.
	 */
	public TabHost tabHost;

	private BroadcastReceiver bookingsReceiver = null;
	private LocalBroadcastManager localBroadcastManager = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());

		bookingsReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(final Context context, final Intent intent) {

				// Tab indices 0, 1 and 2 match the order in which the tabs are added below: new,
				// confirmed, expired. Each badge count is re-read from the database on every
				// broadcast.
				if (tabHost != null) {
					final TabWidget tabWidget = tabHost.getTabWidget();
					if (tabWidget != null) {
						final TextView new_badge = (TextView) tabWidget.getChildTabViewAt(0).findViewById(R.id.tabBadgeCount);
						AppUtils.setBadgeCount(ConversationsDaoUtil.getUnreadNewBookings(), new_badge);

						final TextView conf_badge = (TextView) tabWidget.getChildTabViewAt(1).findViewById(R.id.tabBadgeCount);
						AppUtils.setBadgeCount(ConversationsDaoUtil.getUnreadConfirmedBookings(), conf_badge);

						final TextView exp_badge = (TextView) tabWidget.getChildTabViewAt(2).findViewById(R.id.tabBadgeCount);
						AppUtils.setBadgeCount(ConversationsDaoUtil.getUnreadExpiredBookings(), exp_badge);
					}
				}

			}
		};
		final IntentFilter filter = new IntentFilter();
		filter.addAction("com.talranex.mobile.hosts.android.action.BADGE_RECOUNT");

		// Registered here and unregistered in onDestroy, so the receiver lives for the whole
		// fragment lifetime, even while its view is gone.
		localBroadcastManager.registerReceiver(bookingsReceiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		localBroadcastManager.unregisterReceiver(bookingsReceiver);
		bookingsReceiver = null;
		localBroadcastManager = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.tab_host_bottom, container, false);
		this.tabHost = (TabHost) view.findViewById(android.R.id.tabhost);
		tabHost.setup();

		tabManager = new TabManager(getActivity(), tabHost, TAG, this);

		final String savedTabInfo = PrefsStore.getSelectedTab(getActivity(), TAG);

		String selectedTabTag = savedTabInfo;

		// An explicit tab request wins. If it names an unknown tag, the saved tab is used and the
		// unread-count rules below are skipped.
		if (getArguments() != null && getArguments().containsKey("com.talranex.mobile.hosts.android.extras.EXTRA_VIEW_TAB")) {
			final String requestedTabTag = getArguments().getString("com.talranex.mobile.hosts.android.extras.EXTRA_VIEW_TAB");
			// Use the requested tab only if it is valid, otherwise fall back to the saved tab
			selectedTabTag = ("bookings_new".equals(requestedTabTag)
					|| "bookings_conf".equals(requestedTabTag)
					|| "bookings_exp".equals(requestedTabTag)
					)? requestedTabTag : savedTabInfo;

			// Consume the requested tab id.
			getArguments().remove("com.talranex.mobile.hosts.android.extras.EXTRA_VIEW_TAB");
		}else{
			// Without a request, unread new bookings take priority over unread confirmed ones. For
			// example, 0 new and 3 confirmed unread selects bookings_conf. With none unread, the
			// saved tab stays.
			if (ConversationsDaoUtil.getUnreadNewBookings() > 0){
				selectedTabTag = "bookings_new";
			}else if(ConversationsDaoUtil.getUnreadConfirmedBookings() > 0){
				selectedTabTag = "bookings_conf";
			}
		}

		// A fresh Bundle for each tab, so each tab's arguments carry only its own category. The
		// tag strings given to newTabSpec are the ones the selection logic above and
		// setCurrentTabByTag depend on.
		Bundle bookingsBundle = new Bundle(1);
		bookingsBundle.putString("com.talranex.mobile.hosts.android.EXTRA_BOOKINGS_LIST_CATEGORY", ListLoadTask.ListCategory.NEW_BOOK.name());
		tabManager.addTab(
				tabHost.newTabSpec("bookings_new")
						.setIndicator(
								createTabIndicator(
										getString(R.string._new),
										ConversationsDaoUtil.getUnreadNewBookings()
								)
						),
				BookingsListFragment.class,
				bookingsBundle
		);

		bookingsBundle = new Bundle(1);
		bookingsBundle.putString("com.talranex.mobile.hosts.android.EXTRA_BOOKINGS_LIST_CATEGORY", ListLoadTask.ListCategory.CONF_BOOK.name());
		tabManager.addTab(
				tabHost.newTabSpec("bookings_conf")
						.setIndicator(
								createTabIndicator(
										getString(R.string.confirmed),
										ConversationsDaoUtil.getUnreadConfirmedBookings()
								)
						),
				BookingsListFragment.class,
				bookingsBundle
		);

		bookingsBundle = new Bundle(1);
		bookingsBundle.putString("com.talranex.mobile.hosts.android.EXTRA_BOOKINGS_LIST_CATEGORY", ListLoadTask.ListCategory.EXP_BOOK.name());
		tabManager.addTab(
				tabHost.newTabSpec("bookings_exp")
						.setIndicator(
								createTabIndicator(
										getString(R.string.rejected),
										ConversationsDaoUtil.getUnreadExpiredBookings()
								)
						),
				BookingsListFragment.class,
				bookingsBundle
		);

		// Null means there is no saved tab and no valid request; index 1 is the confirmed tab.
		if (selectedTabTag == null) {
			tabHost.setCurrentTab(1);
		} else {
			tabHost.setCurrentTabByTag(selectedTabTag);
		}

		TypefaceUtils.applyFonts(getActivity(), view);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reports a screen view every time the fragment starts, including when the user returns
		// from other screens.
		final EasyTracker easyTracker = EasyTracker.getTracker();
		easyTracker.sendView(getString(R.string.com_talranex_mobile_hosts_android_fragments_BookingsFragment));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards results to the visible tab's fragment; this fragment's own handling runs only
		// when no tab fragment is current.
		final Fragment fragment = tabManager.getCurrentFragment();
		if (fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private View createTabIndicator(final String textValue, final int count) {
		// Inflated without a parent because the tab host attaches the indicator. The badge uses
		// the same tabBadgeCount id that the receiver later looks up by tab index.
		final View view = LayoutInflater.from(getActivity()).inflate(R.layout.tab_inversed, null);
		TextView textView = (TextView) view.findViewById(R.id.tabsText);
		textView.setText(textValue);
		TextView badgeCounter = (TextView) view.findViewById(R.id.tabBadgeCount);
		AppUtils.setBadgeCount(count, badgeCounter);
		return view;
	}
}
