/*
 * Loads each list category from the rows ListsSeed stores and checks which conversations appear
 * and in what order. AsyncTasks run on the calling thread, so execute() finishes the background
 * work at once. load() then idles the main looper so the posted result reaches the adapter's
 * bookings list. The second test calls doInBackground directly after giving back the helper, to
 * show that a load still returns its rows once that helper is released.
 */
package com.talranex.mobile.hosts.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.fragments.BookingsListFragment;
import com.talranex.mobile.hosts.android.representations.BookingUIData;
import com.talranex.mobile.hosts.android.ui.ListLoadTask.ListCategory;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class ListLoadTaskTest {
    private Context context;
    private DatabaseHelper helper;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Clears any helper left set earlier, so getHelper builds one for this test's application.
        OpenHelperManager.setHelper(null);
        helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        ListsSeed.seed(context, helper);
        // The task runs at once; its result is posted to the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        OpenHelperManager.releaseHelper();
    }

    private List<BookingUIData> load(final ListCategory category) {
        // A new adapter on every call, so each category's rows are read on their own.
        final BookingListAdapter adapter = new BookingListAdapter(context, 0, 0, 0, 0, Locale.US,
                new AtomicBoolean(true), helper);
        new ListLoadTask(new ListView(context), new BookingsListFragment(), adapter,
                new AtomicBoolean(true), category).execute();
        // Runs the posted result, which fills adapter.bookings.
        shadowOf(Looper.getMainLooper()).idle();
        return adapter.bookings;
    }

    @Test
    public void eachCategoryListsExactlyItsStatesNewestFirst() {
        // Ids follow ListsSeed: state k of property p is conversation p*100+k, and property 2's
        // conversations are received later, so they come first. Archived 111 is also
        // booking_requested, yet it is absent.
        assertEquals(Arrays.asList(201L, 101L), ListsSeed.ids(load(ListCategory.NEW_BOOK)));
        // The guest's unanswered message is a row of its own, the newest
        final List<BookingUIData> confirmed = load(ListCategory.CONF_BOOK);
        assertEquals(Arrays.asList(102L, 202L, 102L), ListsSeed.ids(confirmed));
        assertTrue(confirmed.get(0).isMessage());
        // States 3 to 5 of both properties, newest first.
        assertEquals(Arrays.asList(205L, 204L, 203L, 105L, 104L, 103L), ListsSeed.ids(load(ListCategory.EXP_BOOK)));
        final List<BookingUIData> fresh = load(ListCategory.NEW_ENQ);
        assertEquals(Arrays.asList(207L, 206L, 107L, 106L), ListsSeed.ids(fresh));
        // An express enquiry is answered through its booking
        assertNotNull(fresh.get(0).getBooking());
        assertEquals(Arrays.asList(209L, 208L, 109L, 108L), ListsSeed.ids(load(ListCategory.CONF_ENQ)));
        assertEquals(Arrays.asList(210L, 110L), ListsSeed.ids(load(ListCategory.DENIED_ENQ)));
    }

    /** Leaving the list at once releases the fragment's helper while its load still runs. */
    @Test
    public void aLoadStillRunningWhenTheListReleasesItsHelperFinishes() {
        final BookingListAdapter adapter = new BookingListAdapter(context, 0, 0, 0, 0, Locale.US,
                new AtomicBoolean(true), helper);
        final ListLoadTask task = new ListLoadTask(new ListView(context), new BookingsListFragment(), adapter,
                new AtomicBoolean(true), ListCategory.NEW_BOOK);
        // Gives back the helper this test holds before the task reads, as leaving the list would.
        OpenHelperManager.releaseHelper();
        // Called directly so the load runs now, on this thread, after the release.
        final List<BookingUIData> rows = task.doInBackground();
        // Taken again so that tearDown's release stays balanced.
        helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        assertEquals(Arrays.asList(201L, 101L), ListsSeed.ids(rows));
    }
}
