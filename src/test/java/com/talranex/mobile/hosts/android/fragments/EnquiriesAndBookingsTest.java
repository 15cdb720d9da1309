/*
 * Drives EnquiriesAndBookingsActivity under Robolectric over ListsSeed rows, reading the list
 * through BookingListAdapter's bookings and its fragment field. Each test calls open, which seeds
 * the database under a helper it takes and releases before the screen starts. setUp clears any
 * leftover helper and makes AsyncTasks run inline. Tests then feed in menu choices, dialog clicks,
 * results, sync broadcasts and touches. The main looper is idled, or polled through idleUntil,
 * until the list or the tab badges reflect them.
 */
package com.talranex.mobile.hosts.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.talranex.mobile.hosts.android.StandInTesting.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.activities.EnquiriesAndBookingsActivity;
import com.talranex.mobile.hosts.android.activities.RejectBookingActivity;
import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.database.SyncablesDaoUtil;
import com.talranex.mobile.hosts.android.representations.Booking;
import com.talranex.mobile.hosts.android.representations.Message;
import com.talranex.mobile.hosts.android.services.SyncDataService;
import com.talranex.mobile.hosts.android.ui.BookingListAdapter;
import com.talranex.mobile.hosts.android.ui.ListLoadTask.ListCategory;
import com.talranex.mobile.hosts.android.ui.ListsSeed;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The enquiries and bookings screen as the main menu and the push links open it. */
@RunWith(RobolectricTestRunner.class)
public class EnquiriesAndBookingsTest {
    private Context context;
    private ActivityController<EnquiriesAndBookingsActivity> controller;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        OpenHelperManager.setHelper(null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Only the controller is torn down here; open has already released the helper it took.
        controller.pause().stop().destroy();
    }

    /**
     * skippedStates goes to ListsSeed.seed so a test can leave states out of the seed; a given tab
     * name travels as the EXTRA_VIEW_TAB extra, as a push link passes it.
     */
    private Activity open(final String viewTab, final int... skippedStates) throws Exception {
        final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        ListsSeed.seed(context, helper, skippedStates);
        // Keeps this getHelper paired with a release before the activity is built.
        OpenHelperManager.releaseHelper();
        // Without a tab, as the main menu's tile starts it
        final Intent intent = new Intent(context, EnquiriesAndBookingsActivity.class);
        if (viewTab != null) {
            intent.putExtra("com.talranex.mobile.hosts.android.extras.EXTRA_VIEW_TAB", viewTab);
        }
        controller = Robolectric.buildActivity(EnquiriesAndBookingsActivity.class, intent).setup();
        settle();
        return controller.get();
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static ListView list(final Activity activity) {
        return (ListView) activity.findViewById(R.id.bookings_list);
    }

    private static List<Long> listed(final Activity activity) {
        // Compares the ids of the adapter's backing bookings through ListsSeed.ids rather than
        // reading laid-out views.
        return ListsSeed.ids(((BookingListAdapter) list(activity).getAdapter()).bookings);
    }

    /** The list row that shows the given text. */
    private static View rowNamed(final View view, final String name) {
        // Matches a TextView by its whole text, then climbs parents until the one whose parent is
        // the ListView, which is the row; the match must lie inside a ListView.
        if (view instanceof TextView && name.equals(((TextView) view).getText().toString())) {
            View row = view;
            while (!(row.getParent() instanceof ListView)) {
                row = (View) row.getParent();
            }
            return row;
        }
        // Searches children depth first and returns the first match, or null when none is found.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View found = rowNamed(((ViewGroup) view).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Ticks or unticks the property in the filter menu's dialog, then OK. */
    private static void tickInFilter(final Activity activity, final String property) {
        // Menu item 1 opens the filter dialog; clicking a property's row flips its tick before OK
        // applies it.
        shadowOf(activity).clickMenuItem(1);
        settle();
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        rowNamed(dialog.getWindow().getDecorView(), property).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void requestedTabWithoutItemsShowsItsEmptyView() throws Exception {
        final Activity activity = open("enquiries_exp", 10);
        final ListView list = list(activity);
        assertEquals(0, list.getAdapter().getCount());
        // Other enquiries lie ahead, so the list says there are none in this state yet
        assertSame(activity.findViewById(R.id.enq_denied_no_data), list.getEmptyView());
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
    }

    @Test
    public void filterLimitedToOnePropertyListsOnlyItsItems() throws Exception {
        final Activity activity = open("bookings_exp");
        // Default order puts the highest ids first; the 10x items belong to Sea house, as
        // unticking it shows.
        assertEquals(Arrays.asList(205L, 204L, 203L, 105L, 104L, 103L), listed(activity));
        // Untick the first property, leaving the second
        tickInFilter(activity, "Sea house");
        assertEquals(Arrays.asList(205L, 204L, 203L), listed(activity));
        // Ticking it again brings its items back
        tickInFilter(activity, "Sea house");
        assertEquals(Arrays.asList(205L, 204L, 203L, 105L, 104L, 103L), listed(activity));
    }

    @Test
    public void tileOpensTheEnquiriesWhoseTabsKeepTheirBadgesThroughARecount() throws Exception {
        final Activity activity = open(null);
        // The tile passes no tab, and the enquiries fragment is the one shown.
        final EnquiriesFragment enquiries = (EnquiriesFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag("enquiries");
        assertTrue(enquiries.isVisible());
        assertFalse(listed(activity).isEmpty());
        final TabWidget tabs = enquiries.tabHost.getTabWidget();
        final String[] labels = {"New", "Accepted", "Declined"};
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tabsText)).getText().toString());
        }
        final TextView badge = (TextView) tabs.getChildTabViewAt(0).findViewById(R.id.tabBadgeCount);
        // The New badge starts hidden, before any unread message points at a new enquiry.
        assertEquals(View.GONE, badge.getVisibility());
        final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            // As a sync ends with the guest's message on a new enquiry: its tab's badge counts it
            final Message message = helper.getMessagesDao().queryForId(5000L);
            // Moving message 5000 onto new enquiry 106 and saving it through updateWithoutSync, as
            // a sync does, prompts the recount the badge waits for.
            message.setRecipientConversationId(106);
            SyncablesDaoUtil.updateWithoutSync(helper.getMessagesDao(), Collections.singletonList(message), context, true);
            // idleUntil keeps idling until the condition holds, and its result must be true.
            assertTrue(idleUntil(() -> badge.getVisibility() == View.VISIBLE));
            assertEquals("1", badge.getText().toString());
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    @Test
    public void anotherSortingReordersTheList() throws Exception {
        final Activity activity = open("bookings_exp");
        // Menu item 2 opens the sort choices; item 1 of that list orders by nearest check-in, as
        // the expected list shows.
        shadowOf(activity).clickMenuItem(2);
        settle();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        settle();
        // Nearest check-in first
        assertEquals(Arrays.asList(103L, 104L, 105L, 203L, 204L, 205L), listed(activity));
    }

    @Test
    public void resultRemovesTheRowThatStartedTheScreen() throws Exception {
        final Activity activity = open("bookings_exp");
        final Intent reject = new Intent(activity, RejectBookingActivity.class);
        // With request code 2 and an OK result but no data, the list drops 203 and keeps the rest
        // in their order.
        activity.startActivityForResult(reject, 2);
        shadowOf(activity).receiveResult(reject, Activity.RESULT_OK, null);
        settle();
        assertEquals(Arrays.asList(205L, 204L, 105L, 104L, 103L), listed(activity));
    }

    @Test
    public void tabBadgesFollowTheRecount() throws Exception {
        open("bookings_conf");
        // Counts recount broadcasts so that each step waits for exactly one more.
        final int[] recounts = {0};
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context c, final Intent intent) {
                recounts[0]++;
            }
        }, new IntentFilter("com.talranex.mobile.hosts.android.action.BADGE_RECOUNT"));
        final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            // As a sync ends: the guest's unread message counts on the confirmed bookings tab
            SyncablesDaoUtil.updateWithoutSync(helper.getMessagesDao(), Collections.<Message>emptyList(), context, true);
            assertTrue(idleUntil(() -> recounts[0] == 1));
            final TabWidget tabs = ((BookingsTabsFragment) controller.get().getSupportFragmentManager()
                    .findFragmentByTag("bookings")).tabHost.getTabWidget();
            // Tab 1 holds the confirmed bookings; tab 0 has no unread message, so its badge stays
            // hidden.
            final TextView confirmed = (TextView) tabs.getChildTabViewAt(1).findViewById(R.id.tabBadgeCount);
            assertEquals(View.VISIBLE, confirmed.getVisibility());
            assertEquals("1", confirmed.getText().toString());
            assertEquals(View.GONE, tabs.getChildTabViewAt(0).findViewById(R.id.tabBadgeCount).getVisibility());
            // As its row is read: the badge goes
            final Message message = helper.getMessagesDao().queryForId(5000L);
            // Marking the message read and saving it the same way brings the second recount, after
            // which the confirmed badge hides.
            message.setUnread(false);
            SyncablesDaoUtil.updateWithoutSync(helper.getMessagesDao(), Collections.singletonList(message), context, true);
            assertTrue(idleUntil(() -> recounts[0] == 2));
            assertEquals(View.GONE, confirmed.getVisibility());
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    @Test
    public void pullingTheListDownStartsTheSync() throws Exception {
        final Activity activity = open("bookings_exp");
        final ListView list = list(activity);
        final int[] at = new int[2];
        list.getLocationInWindow(at);
        // The touch starts ten pixels below the list's top, in window coordinates, centred across
        // it.
        final float x = at[0] + list.getWidth() / 2f;
        final float y = at[1] + 10;
        final long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Four moves, each an eighth of the list height further and 20 ms apart, drag half the
        // list's height down; the sync start is checked without the finger lifting.
        for (int step = 1; step <= 4; step++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 20, MotionEvent.ACTION_MOVE, x,
                    y + step * list.getHeight() / 8f, 0));
        }
        // getNextStartedService takes the recorded start off the queue; with none, getComponent
        // below fails.
        final Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SyncDataService.class.getName(), sync.getComponent().getClassName());
    }

    /** The booking, as a sync that changed its status hands it on. */
    private Booking statusChanged(final long id) throws Exception {
        final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            // The status change stays in memory and the row is not updated, so the list learns of
            // it only through the broadcasts.
            final Booking booking = helper.getBookingsDao().queryForId(id);
            booking.setStatus("accepted");
            return booking;
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    @Test
    public void changesHandedOnWhileAwayAllReachTheListOnReturn() throws Exception {
        final Activity activity = open("bookings_new");
        assertEquals(Arrays.asList(201L, 101L), listed(activity));
        // Both changes arrive while the screen is paused, one through
        // AppUtils.broadcastPendingSyncable and one through the SYNCABLES extra of
        // ACTION_PENDING_SYNCABLE; after resume both rows must be gone, leaving the new bookings
        // tab empty.
        controller.pause();
        // A screen saves booking 1101, then a sync hands on booking 1201
        AppUtils.broadcastPendingSyncable(context, statusChanged(1101));
        final ArrayList<Booking> synced = new ArrayList<Booking>(Collections.singletonList(statusChanged(1201)));
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(SyncDataService.ACTION_PENDING_SYNCABLE)
                .putParcelableArrayListExtra("com.talranex.mobile.hosts.android.extras.SYNCABLES", synced));
        settle();
        controller.resume();
        settle();
        assertEquals(Collections.<Long>emptyList(), listed(activity));
    }

    @Test
    public void aCountStillRunningWhenTheListGoesFinishes() throws Exception {
        final BookingsListFragment list = (BookingsListFragment) ((BookingListAdapter) list(open("bookings_new"))
                .getAdapter()).fragment;
        // A count run to completion while the fragment is attached gives the value to expect.
        final Object counted = list.new FutureCountTask(ListCategory.NEW_BOOK).doInBackground(new Object[0]);
        final BookingsListFragment.FutureCountTask count = list.new FutureCountTask(ListCategory.NEW_BOOK);
        final FragmentManager manager = list.getFragmentManager();
        // Removing the fragment and running the pending transaction at once makes the second count
        // run on a detached fragment, which must still return the same result.
        manager.beginTransaction().remove(list).commit();
        manager.executePendingTransactions();
        assertEquals(counted, count.doInBackground(new Object[0]));
    }
}
