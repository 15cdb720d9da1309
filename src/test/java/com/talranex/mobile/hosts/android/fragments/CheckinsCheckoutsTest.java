/*
 * Drives CheckinsCheckoutsActivity under Robolectric over bookings that each test stores with days
 * counted from today in UTC, so the expected rows hold whatever day the tests run. setUp stores
 * property 1 and two bookings that must never be listed; each test adds its own through booking
 * and then calls open. The screen loads in AsyncTasks that run inline, and open idles the main
 * looper for half a second. rows and row read the list through its adapter, building each row view
 * afresh rather than using what is laid out on screen.
 */
package com.talranex.mobile.hosts.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.activities.CheckinsCheckoutsActivity;
import com.talranex.mobile.hosts.android.activities.MessageGuestActivity;
import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.representations.Booking;
import com.talranex.mobile.hosts.android.representations.Conversation;
import com.talranex.mobile.hosts.android.representations.Property;
import com.talranex.mobile.hosts.android.representations.TenantInfoSheet;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.DateFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.type.Value;
import org.msgpack.type.ValueFactory;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The check-ins and check-outs screen as the main menu opens it, over stored bookings. */
@RunWith(RobolectricTestRunner.class)
public class CheckinsCheckoutsTest {
    private Context context;
    private DatabaseHelper helper;
    private ActivityController<CheckinsCheckoutsActivity> controller;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        OpenHelperManager.setHelper(null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        final Property property = new Property(1);
        property.setName("Sea house");
        helper.getPropertiesDao().create(property);
        // Neither an ended stay nor one that is not accepted is listed
        booking(10, -5, -1, "accepted", "Old", null);
        // Guest user 52 gives the requested stay a conversation too, so it is left out for its
        // status alone.
        booking(11, 1, 3, "requested", "Asked", 52L);
    }

    @After
    public void tearDown() {
        // Only tests that have called open can end here, since this tears down the controller that
        // open sets.
        controller.pause().stop().destroy();
        OpenHelperManager.releaseHelper();
    }

    /** Stores an accepted or other booking of property 1 with its guest sheet and, if given, its conversation. */
    private void booking(final long id, final int inDays, final int outDays, final String status,
            final String guest, final Long guestUserId) throws Exception {
        // The booking map uses the server's field names; check-in and check-out are day offsets
        // turned into dates by day.
        final Map<String, Object> stay = new HashMap<String, Object>();
        stay.put("id", id);
        stay.put("created_at", "2020-01-01T00:00:00");
        stay.put("property_id", 1L);
        stay.put("check_in_date", day(inDays));
        stay.put("check_out_date", day(outDays));
        stay.put("number_of_guests", 2);
        stay.put("status", status);
        helper.getBookingsDao().create(new Booking(stay));
        final Map<String, Value> sheet = new HashMap<String, Value>();
        // The sheet's id is 100 plus the booking id, and its owner_id ties it to the booking;
        // every guest shares the last name Lee, which the expected rows append.
        sheet.put("id", ValueFactory.createIntegerValue(100 + id));
        sheet.put("created_at", ValueFactory.createRawValue("2020-01-01T00:00:00"));
        sheet.put("owner_id", ValueFactory.createIntegerValue(id));
        sheet.put("first_name", ValueFactory.createRawValue(guest));
        sheet.put("last_name", ValueFactory.createRawValue("Lee"));
        helper.getTenantInfoSheetsDao().create(new TenantInfoSheet(sheet, true));
        // Only a booking given a guest user gets a conversation, id 200 plus the booking id, with
        // that user; the message action relies on it.
        if (guestUserId != null) {
            final Map<String, Object> conv = new HashMap<String, Object>();
            conv.put("id", 200 + id);
            conv.put("created_at", "2020-01-01T00:00:00");
            conv.put("booking_id", id);
            conv.put("property_id", 1L);
            conv.put("with_user_id", guestUserId);
            conv.put("state", "booking_accepted");
            helper.getConversationsDao().create(new Conversation(conv));
        }
    }

    /** The day so many days from today (UTC), as the server writes it; 1000 is the 15th of June next year. */
    private static String day(final int fromToday) {
        // The calendar is cleared to midnight UTC before it is moved, so the offsets count whole
        // days.
        final Calendar cal = AppUtils.clearTime(AppUtils.getUtcCalendar());
        // 1000 is a marker rather than an offset: it picks a fixed day in the next year so the
        // next-year header can be tested.
        if (fromToday == 1000) {
            cal.set(cal.get(Calendar.YEAR) + 1, Calendar.JUNE, 15);
        } else {
            cal.add(Calendar.DAY_OF_YEAR, fromToday);
        }
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // The formatter gets a UTC calendar as well, so the local time zone cannot shift the
        // midnight instant onto the day before.
        format.setCalendar(AppUtils.getUtcCalendar());
        return format.format(cal.getTime());
    }

    /** The day as a row shows it: with its year when that is not this year. */
    private static String shown(final String date) {
        // Compares the first four characters with today's year; for another year the row adds a
        // space, an apostrophe and the year's last two digits, so a year ending in 31 gets " '31".
        final String year = date.substring(0, 4).equals(day(0).substring(0, 4)) ? "" : " '" + date.substring(2, 4);
        return DateFormatter.formatDayMonth(Locale.getDefault(), AppUtils.parseDate(date)) + year;
    }

    private Activity open() {
        controller = Robolectric.buildActivity(CheckinsCheckoutsActivity.class,
                new Intent(context, CheckinsCheckoutsActivity.class)).setup();
        // Half a second of looper time lets the list's load post its result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return controller.get();
    }

    private static String text(final View row, final int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The list's rows: each header's text, and each stay as "event day guest". */
    private static List<String> rows(final ListView list) {
        // getView is called with no view to reuse, so each row is built fresh from its adapter
        // item.
        final ListAdapter adapter = list.getAdapter();
        final List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            final View row = adapter.getView(i, null, list);
            // Header rows have a null item and are a bare TextView; stay rows are read from their
            // event, day and guest views.
            rows.add(adapter.getItem(i) == null ? ((TextView) row).getText().toString()
                    : text(row, R.id.checkin_event) + " " + text(row, R.id.checkin_day) + " " + text(row, R.id.checkin_guest));
        }
        return rows;
    }

    /**
     * Returns the first stay row whose guest text starts with the given name, skipping headers, or
     * null when none matches.
     */
    private static View row(final ListView list, final String guest) {
        final ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            final View row = adapter.getView(i, null, list);
            if (adapter.getItem(i) != null && text(row, R.id.checkin_guest).startsWith(guest)) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void comingStaysAreListedUnderTheirDateAsCheckinOrCheckout() throws Exception {
        booking(1, -2, 0, "accepted", "Ann", 50L);
        booking(2, 1, 4, "accepted", "Ben", 51L);
        booking(3, 1000, 1003, "accepted", "Cara", null);
        // Each date group gets a header and then its stay, in date order, with the expected days
        // built by the same day and shown helpers.
        final ListView list = (ListView) open().findViewById(R.id.checkins_list);
        // Ann arrived before today, so her check-out is shown; Cara comes next year
        assertEquals(Arrays.asList(
                "Today", "Check-out " + shown(day(0)) + " Ann Lee",
                "Tomorrow", "Check-in " + shown(day(1)) + " Ben Lee",
                "Next year", "Check-in " + shown(day(1000)) + " Cara Lee"),
                rows(list));
    }

    @Test
    public void messageActionOpensTheMessageScreenForThatGuest() throws Exception {
        booking(1, -2, 0, "accepted", "Ann", 50L);
        booking(2, 1, 4, "accepted", "Ben", 51L);
        booking(3, 2, 4, "accepted", "Cara", null);
        final Activity activity = open();
        final ListView list = (ListView) activity.findViewById(R.id.checkins_list);
        // The click starts the message screen with the guest's user id from the stay's
        // conversation, 51 for the second booking.
        row(list, "Ben").findViewById(R.id.checkin_message).performClick();
        final Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageGuestActivity.class.getName(), started.getComponent().getClassName());
        // 0 is the fallback when the extra is missing, so a wrong key fails here.
        assertEquals(51L, started.getLongExtra("com.talranex.mobile.hosts.android.extras.USER_ID", 0));
        // Without a conversation the guest cannot be messaged
        assertEquals(View.GONE, row(list, "Cara").findViewById(R.id.checkin_message).getVisibility());
    }

    @Test
    public void noneComingSaysSo() throws Exception {
        final Activity activity = open();
        final ListView list = (ListView) activity.findViewById(R.id.checkins_list);
        // Only the two stays from setUp exist and neither is listed, so the adapter is empty and
        // the list shows its empty view.
        assertEquals(0, list.getAdapter().getCount());
        assertSame(activity.findViewById(R.id.checkins_no_data), list.getEmptyView());
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
    }

    @Test
    public void aRotationKeepsOneListOfTheComingStays() throws Exception {
        booking(2, 1, 4, "accepted", "Ben", 51L);
        open();
        // recreate rebuilds the activity; one fragment in the container and a single copy of the
        // row show the restored fragment was not added a second time.
        final Activity activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.fragment_container)).getChildCount());
        assertEquals(Arrays.asList("Tomorrow", "Check-in " + shown(day(1)) + " Ben Lee"),
                rows((ListView) activity.findViewById(R.id.checkins_list)));
    }
}
