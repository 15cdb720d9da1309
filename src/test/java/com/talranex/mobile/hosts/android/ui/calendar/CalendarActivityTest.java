/*
 * Drives CalendarActivity under Robolectric with native graphics, seeding the ORMLite database
 * through DatabaseHelper and then checking drawn pixel colours and stored rows. Each test stores
 * properties, bookings or unavailabilities and opens the activity, usually through start. It then
 * acts through touch, which scrolls a day's week to the top with week and sends a down/up pair at
 * that day's column centre. pixel renders the same week row into a bitmap and samples one lane.
 * Loading, drawing and saving finish later, so assertions poll through waitFor, which keeps idling
 * the main looper through pump.
 */
package com.talranex.mobile.hosts.android.ui.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.StandInTesting;
import com.talranex.mobile.hosts.android.activities.EditRateTemplateActivity;
import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.database.PropertiesDaoUtil;
import com.talranex.mobile.hosts.android.representations.Booking;
import com.talranex.mobile.hosts.android.representations.NewRate;
import com.talranex.mobile.hosts.android.representations.NewUnavailability;
import com.talranex.mobile.hosts.android.representations.Property;
import com.talranex.mobile.hosts.android.representations.RateTemplate;
import com.talranex.mobile.hosts.android.representations.Unavailability;
import com.talranex.mobile.hosts.android.services.SyncDataService;
import com.talranex.mobile.hosts.android.ui.PropertiesDataAdapter;
import com.talranex.mobile.hosts.android.util.ApiClient;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.PrefsStore;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarActivityTest {
    /**
     * Extra key under which start passes the property, and under which the rate editor's intent is
     * expected to carry it.
     */
    private static final String PROPERTY = "com.talranex.mobile.hosts.android.extras.PROPERTY";

    private DatabaseHelper helper;
    /**
     * Set by start or by tests that build the activity without extras; tearDown only tears it down
     * when one was built.
     */
    private ActivityController<CalendarActivity> controller;
    /** Julian day of the first of next month (UTC). */
    private int next;

    @Before
    public void setUp() {
        // The helper is taken per test and released in tearDown, and published properties and
        // prefs are cleared so every test starts with no properties.
        helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
        PropertiesDaoUtil.cleanPublishedProperties();
        PrefsStore.reset();
        // toEpochDay counts days from 1970-01-01, whose Julian day number is 2440588, so the sum
        // is a Julian day; starting from next month makes every test day depend on the current
        // month only through this offset.
        next = (int) LocalDate.now(ZoneOffset.UTC).withDayOfMonth(1).plusMonths(1).toEpochDay() + 2440588;
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The activity is taken through its lifecycle before the helper is released, so it
            // does not outlive the database.
            controller.pause().stop().destroy();
        }
        OpenHelperManager.releaseHelper();
    }

    @Test
    public void showsBookedAndUnavailableDaysOfAProperty() throws Exception {
        // The booking's check-out day is exclusive, so days +9 to +11 draw solid and +12 draws
        // free; likewise the unavailability covers +2 to +4, leaving +5 free.
        Property property = storeProperty(10, "Sea view");
        storeBooking(10, next + 9, next + 12);
        Unavailability unavailability = new Unavailability(500);
        unavailability.setPropertyId(10);
        unavailability.setStartDate(date(next + 2));
        unavailability.setEndDate(date(next + 5));
        helper.getUnavailabilitiesDao().create(unavailability);

        CalendarActivity activity = start(property);
        int solid = activity.getResources().getColor(R.color.prop0_book_solid);
        // Rows load asynchronously, so the first booked pixel is awaited; with one property it is
        // lane 0 of 1.
        waitFor(() -> pixel(activity, next + 9, 0, 1) == solid);
        assertEquals(solid, pixel(activity, next + 11, 0, 1));
        // The check-out day gives the reference free colour, compared with the day before check-in
        // and the day the unavailability ends.
        int free = pixel(activity, next + 12, 0, 1);
        assertEquals(free, pixel(activity, next + 8, 0, 1));
        assertEquals(free, pixel(activity, next + 5, 0, 1));
        int unavailable = pixel(activity, next + 2, 0, 1);
        assertNotEquals(free, unavailable);
        assertNotEquals(solid, unavailable);
        assertEquals(unavailable, pixel(activity, next + 4, 0, 1));
    }

    @Test
    public void twoTouchesMarkDaysUnavailableThenAvailableAgain() throws Exception {
        CalendarActivity activity = start(storeProperty(10, "Sea view"));
        // Sampled before any touch to serve as the free colour.
        int free = pixel(activity, next + 14, 0, 1);

        // The first touch picks the start day and the second the last day; the stored end is the
        // day after, so +14 and +16 give +14 to +17.
        touch(activity, next + 14);
        touch(activity, next + 16);
        waitFor(() -> helper.getNewUnavailabilitiesDao().countOf() == 1);
        NewUnavailability stored = helper.getNewUnavailabilitiesDao().queryForAll().get(0);
        assertEquals(10, stored.getPropertyId());
        assertEquals(date(next + 14), stored.getStartDate());
        assertEquals(date(next + 17), stored.getEndDate());
        // Saving a mark must also request a SyncDataService start.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        assertEquals(SyncDataService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertNotEquals(free, pixel(activity, next + 15, 0, 1));

        // Touching the same range again removes the pending row and brings back the free colour.
        touch(activity, next + 14);
        touch(activity, next + 16);
        waitFor(() -> helper.getNewUnavailabilitiesDao().countOf() == 0);
        waitFor(() -> pixel(activity, next + 15, 0, 1) == free);
    }

    @Test
    public void freeingTheDaysWhereTwoUnavailabilitiesMeetCutsBoth() throws Exception {
        // Two unavailabilities meet at +5: the first covers +2 to +5 and the second +5 to +8.
        for (int i = 0; i < 2; i++) {
            Unavailability unavailability = new Unavailability(500 + i);
            unavailability.setPropertyId(10);
            unavailability.setStartDate(date(next + 2 + 3 * i));
            unavailability.setEndDate(date(next + 5 + 3 * i));
            helper.getUnavailabilitiesDao().create(unavailability);
        }
        CalendarActivity activity = start(storeProperty(10, "Sea view"));

        // Freeing +4 to +5 (stored end +6) cuts across both, so both stored rows go and two new
        // pieces remain, +2 to +4 and +6 to +8.
        touch(activity, next + 4);
        touch(activity, next + 5);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        assertEquals(0, helper.getUnavailabilitiesDao().countOf());
        // Ordering by startDate puts the left piece first, so index 0 holds the end at +4 and
        // index 1 the start at +6.
        List<NewUnavailability> pieces = helper.getNewUnavailabilitiesDao().queryBuilder().orderBy("startDate", true).query();
        assertEquals(2, pieces.size());
        assertEquals(date(next + 4), pieces.get(0).getEndDate());
        assertEquals(date(next + 6), pieces.get(1).getStartDate());
    }

    @Test
    public void marksAreSyncedToTheStandInAndUndone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandIn standIn = StandInTesting.start(app);
        try {
            StandInTesting.logIn(app, standIn);
            sync(new Intent(app, SyncDataService.class));
            CalendarActivity activity = start(helper.getPropertiesDao().queryForId(1L));
            touch(activity, next + 14);
            touch(activity, next + 16);
            sync(startedSync());
            List<Map<String, Object>> held = standIn.store().changedSince("unavailabilities", null);
            // Only rows for property 1 starting on +14 are kept, since the store may hold other
            // changed unavailabilities.
            held.removeIf(row -> ((Number) row.get("property_id")).longValue() != 1
                    || !AppUtils.formatUtcDateTime(date(next + 14)).equals(row.get("start_date")));
            assertEquals(1, held.size());
            assertEquals(AppUtils.formatUtcDateTime(date(next + 17)), held.get(0).get("end_date"));
            long id = ((Number) held.get(0).get("id")).longValue();
            assertNotNull(helper.getUnavailabilitiesDao().queryForId(id));

            touch(activity, next + 14);
            touch(activity, next + 16);
            sync(startedSync());
            assertNull(standIn.store().get("unavailabilities", id));
        } finally {
            // The service must stop before the user and host override are cleared, so it cannot
            // run on with them gone; later tests then start logged out on the default host.
            StandInTesting.idleUntil(() -> !SyncDataService.isRunning());
            AppUtils.setCurrentUser(app, null);
            ApiClient.setOverrideUrl(null);
            standIn.stop();
        }
    }

    @Test
    public void twoChosenPropertiesShowInTheirPegColours() throws Exception {
        storeProperty(10, "Sea view");
        storeProperty(11, "Hill house");
        storeBooking(10, next + 9, next + 12);
        storeBooking(11, next + 9, next + 12);
        // Built without a property extra, so the activity picks properties on its own; at first
        // only the first one is drawn, in lane 0 of 1.
        controller = Robolectric.buildActivity(CalendarActivity.class).setup();
        CalendarActivity activity = controller.get();
        int blue = activity.getResources().getColor(R.color.prop0_book_solid);
        int red = activity.getResources().getColor(R.color.prop1_book_solid);
        waitFor(() -> pixel(activity, next + 9, 0, 1) == blue);

        activity.findViewById(R.id.calendar_choose_properties).performClick();
        ListView choices = (ListView) activity.findViewById(R.id.calendar_panel_list);
        // The chooser rows are only laid out after the looper runs.
        pump();
        choices.getChildAt(1).performClick();
        // A press on the shade closes the panel, after which two lanes are drawn: the first in its
        // prop0 colour, the second in prop1.
        activity.findViewById(R.id.calendar_shade).dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 5, 5));
        assertEquals(View.GONE, activity.findViewById(R.id.calendar_panel).getVisibility());
        waitFor(() -> pixel(activity, next + 10, 1, 2) == red);
        assertEquals(blue, pixel(activity, next + 10, 0, 2));
    }

    @Test
    public void chooserDrawsTicksPastItsPegsAndANewSelectionFreesTheOldSlots() throws Exception {
        // Six properties, ids 10 to 15.
        for (long id = 10; id < 16; id++) {
            storeProperty(id, "Home " + id);
        }
        controller = Robolectric.buildActivity(CalendarActivity.class).setup();
        CalendarActivity activity = controller.get();
        activity.findViewById(R.id.calendar_choose_properties).performClick();
        ListView choices = (ListView) activity.findViewById(R.id.calendar_panel_list);
        PropertiesDataAdapter chooser = (PropertiesDataAdapter) choices.getAdapter();
        // Every property ticked, then six ticked for four pegs: each row draws
        chooser.setTickedIds(null);
        chooser.getView(0, null, choices);
        chooser.setTickedIds(Arrays.asList(10L, 11L, 12L, 13L, 14L, 15L));
        for (int i = 0; i < chooser.getCount(); i++) {
            chooser.getView(i, null, choices);
        }
        // Ticked again from one property, a tap on another takes the next peg
        chooser.setTickedIds(Arrays.asList(14L));
        int row = 0;
        // Rows are searched for id 15 rather than assumed to follow insertion order.
        while (chooser.properties.get(row).getServerId() != 15L) {
            row++;
        }
        chooser.getView(row, null, choices).performClick();
        // The order of ticked properties is the peg order, so the newly tapped 15 follows the
        // already ticked 14.
        List<Property> ordered = chooser.getOrderedTickedProperties();
        assertEquals(14L, ordered.get(0).getServerId());
        assertEquals(15L, ordered.get(1).getServerId());
    }

    @Test
    public void newRateFromTheEditorIsSetOnTheTouchedDays() throws Exception {
        CalendarActivity activity = start(storeProperty(10, "Sea view"));
        Map<String, Object> fields = new HashMap<String, Object>();
        // A rate template with id 77 and creation uuid "uuid-77" is stored before the editor
        // returns, so the activity can find it by that uuid.
        fields.put("id", 77L);
        fields.put("property_id", 10L);
        fields.put("name", "Summer");
        fields.put("price_per_night", 120.0);
        fields.put("currency_code", "EUR");
        fields.put("creation_uuid", "uuid-77");
        helper.getRateTemplatesDao().create(new RateTemplate(fields));

        activity.findViewById(R.id.calendar_rates).performClick();
        activity.findViewById(R.id.calendar_add_rate).performClick();
        ShadowActivity.IntentForResult editor = shadowOf(activity).getNextStartedActivityForResult();
        // The add button opens EditRateTemplateActivity for a result with request code 1, passing
        // the shown property.
        assertEquals(1, editor.requestCode);
        assertEquals(EditRateTemplateActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals(10, ((Property) editor.intent.getParcelableExtra(PROPERTY)).getServerId());
        shadowOf(activity).receiveResult(editor.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.talranex.mobile.hosts.android.extras.CREATION_UUID", "uuid-77"));
        // A visible hint shows that the returned uuid was matched to a stored template and the
        // calendar now waits for days to set it on.
        waitFor(() -> activity.findViewById(R.id.calendar_hint).getVisibility() == View.VISIBLE);

        touch(activity, next + 20);
        touch(activity, next + 21);
        // Touching +20 and +21 stores one NewRate for template 77 whose end is the day after the
        // last touched, +22.
        waitFor(() -> helper.getNewRatesDao().countOf() == 1);
        List<NewRate> rates = helper.getNewRatesDao().queryForAll();
        assertEquals(77, rates.get(0).getRateTemplateId());
        assertEquals(date(next + 20), rates.get(0).getStartDate());
        assertEquals(date(next + 22), rates.get(0).getEndDate());
    }

    private CalendarActivity start(Property property) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CalendarActivity.class);
        // Property is cast to Parcelable because the extra carries it as a parcel.
        intent.putExtra(PROPERTY, (Parcelable) property);
        controller = Robolectric.buildActivity(CalendarActivity.class, intent).setup();
        CalendarActivity activity = controller.get();
        ListView list = (ListView) activity.findViewById(R.id.calendar_list);
        // An empty shownSlots means the week adapter has not yet given properties their lanes, so
        // pixels and touches would miss them.
        waitFor(() -> ((WeekAdapter) list.getAdapter()).shownSlots.length > 0);
        return activity;
    }

    private static void sync(Intent intent) throws Exception {
        // The given intent is run through StandInTesting, then the looper is idled so results
        // posted to the main thread take effect.
        StandInTesting.runSync(intent);
        pump();
    }

    /** The last sync that the app asked for, as the system would start it. */
    private static Intent startedSync() throws Exception {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent intent = null;
        // Every queued service start is drained and only the last is kept, so older starts cannot
        // leak into later checks.
        while (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        return intent;
    }

    private Property storeProperty(long id, String name) throws Exception {
        Property property = new Property(id);
        property.setName(name);
        // Marked published, the kind setUp clears with cleanPublishedProperties.
        property.setPublished(true);
        helper.getPropertiesDao().create(property);
        return property;
    }

    private void storeBooking(long propertyId, int checkIn, int checkOut) throws Exception {
        Map<String, Object> fields = new HashMap<String, Object>();
        // Id is the property id times 100 plus the check-in day modulo 100: property 10 and 11
        // with the same check-in get ids 100 apart, so they never collide.
        fields.put("id", propertyId * 100 + checkIn % 100);
        fields.put("property_id", propertyId);
        fields.put("status", "accepted");
        Booking booking = new Booking(fields);
        booking.setCheckInDate(date(checkIn));
        booking.setCheckOutDate(date(checkOut));
        helper.getBookingsDao().create(booking);
    }

    private static Date date(int julianDay) {
        // Uses the adapter's own conversion, so stored dates match the dates the app compares
        // against.
        return new Date(WeekAdapter.toMillis(julianDay));
    }

    /** Scrolls the day's week to the top of the list and returns its row. */
    private static SimpleWeekView week(CalendarActivity activity, int julianDay) {
        ListView list = (ListView) activity.findViewById(R.id.calendar_list);
        // Item 0 is the first Julian day of the top row, and each row starts 7 days later; if item
        // 0 were next - 30, day next + 9 gives (39) / 7 = row 5.
        int position = (julianDay - (Integer) list.getAdapter().getItem(0)) / 7;
        list.setSelection(position);
        pump();
        SimpleWeekView week = (SimpleWeekView) list.getChildAt(0);
        // Fails if setSelection did not actually bring the expected week to the top.
        assertEquals(list.getAdapter().getItem(position), week.getFirstJulianDay());
        return week;
    }

    /** The colour near the top left corner of a property's lane on a day. */
    private static int pixel(CalendarActivity activity, int julianDay, int lane, int lanes) {
        SimpleWeekView week = week(activity, julianDay);
        Bitmap bitmap = Bitmap.createBitmap(week.getWidth(), week.getHeight(), Bitmap.Config.ARGB_8888);
        week.draw(new Canvas(bitmap));
        // Lanes split the height below the day labels evenly; with 2 lanes, lane 1 starts halfway
        // down. The 4-pixel offsets keep the sample inside the cell, off its edges.
        float laneHeight = (week.getHeight() - CalendarDimens.dayLabelHeight) / (float) lanes;
        return bitmap.getPixel((int) ((julianDay - week.getFirstJulianDay()) * week.getWidth() / 7f) + 4,
                (int) (CalendarDimens.dayLabelHeight + lane * laneHeight) + 4);
    }

    private static void touch(CalendarActivity activity, int julianDay) {
        SimpleWeekView week = week(activity, julianDay);
        ListView list = (ListView) activity.findViewById(R.id.calendar_list);
        // x is the centre of the day's column; y uses the row's top inside the list, because the
        // events go to the list, not to the week view.
        float x = (julianDay - week.getFirstJulianDay() + 0.5f) * week.getWidth() / 7f;
        float y = week.getTop() + week.getHeight() / 2f;
        list.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
        list.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x, y));
        pump();
    }

    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Both the down and event times are now; metaState 0 means no modifier keys.
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    private static void pump() {
        // Advances the main looper clock by 50 ms, running tasks due in that time, including
        // delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls for up to 10 seconds of wall time; each round sleeps 20 ms for background threads,
        // then pumps the looper, and fails with "timed out" once the time has passed.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            pump();
        }
    }
}
