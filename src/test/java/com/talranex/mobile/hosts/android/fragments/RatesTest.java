/*
 * Exercises rate templates and the date ranges (rates) that use them, end to end under
 * Robolectric. setUp starts StandIn through StandInTesting, logs the host in and runs one
 * SyncDataService pass, so the database holds properties 1 and 2 and templates 800 and 801. Tests
 * drive the editor screens, check the rows queued locally, run the sync the app asked for with
 * runStartedSync, and then read the StandIn store. Controllers from open() are destroyed in
 * tearDown before it waits for any running sync, releases the helper and stops StandIn. Dates are
 * built in UTC from the current month, so test periods lie ahead of today.
 */
package com.talranex.mobile.hosts.android.fragments;

import static com.talranex.mobile.hosts.android.StandInTesting.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.table.TableUtils;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.StandInTesting;
import com.talranex.mobile.hosts.android.activities.EditRateActivity;
import com.talranex.mobile.hosts.android.activities.EditRateTemplateActivity;
import com.talranex.mobile.hosts.android.activities.PropertyInfoActivity;
import com.talranex.mobile.hosts.android.activities.PropertyRatesActivity;
import com.talranex.mobile.hosts.android.activities.SelectRateActivity;
import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.database.RatesDaoUtil;
import com.talranex.mobile.hosts.android.representations.Country;
import com.talranex.mobile.hosts.android.representations.NewRateTemplate;
import com.talranex.mobile.hosts.android.representations.Property;
import com.talranex.mobile.hosts.android.representations.RateTemplate;
import com.talranex.mobile.hosts.android.services.SyncDataService;
import com.talranex.mobile.hosts.android.ui.RateTemplateAdapter;
import com.talranex.mobile.hosts.android.util.ApiClient;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.DateFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StandIn;

/**
 * The rates chain for the stand-in's seed host, after a first sync: a property's templates, a new
 * and an edited template, and the date ranges (rate periods) that use a template.
 */
@RunWith(RobolectricTestRunner.class)
public class RatesTest {
    /**
     * Extra keys the rates screens read; screen() and the tests put and read values under these
     * exact strings.
     */
    private static final String PROPERTY = "com.talranex.mobile.hosts.android.extras.PROPERTY";
    private static final String RATE_TEMPLATE = "com.talranex.mobile.hosts.android.extras.RATE_TEMPLATE";
    private static final String RATE = "com.talranex.mobile.hosts.android.extras.RATE";
    private static final String COUNTRY = "com.talranex.mobile.hosts.android.extras.COUNTRY";

    private Application app;
    private StandIn standIn;
    private DatabaseHelper db;
    /** The seed's Harbour View Flat, and its template "Standard" (800). */
    private Property flat;
    private RateTemplate standard;
    /**
     * Controllers in opening order; fragmentsAfterRotation takes the last one, and the rotation
     * test reaches earlier screens by index.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        OpenHelperManager.setHelper(null);
        // Runs AsyncTask work inline, so saves and loads started by a click are done when click()
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        standIn = StandInTesting.start(app);
        StandInTesting.logIn(app, standIn);
        db = OpenHelperManager.getHelper(app, DatabaseHelper.class);
        // One full sync fills the database; flat and standard are read after it and are null if it
        // brought no property 1 or template 800.
        sync(new Intent(app, SyncDataService.class));
        flat = db.getPropertiesDao().queryForId(1L);
        standard = db.getRateTemplatesDao().queryForId(800L);
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
        // Waits until no sync is running, so a sync a test left going does not use the helper
        // after it is released.
        idleUntil(() -> !SyncDataService.isRunning());
        OpenHelperManager.releaseHelper();
        ApiClient.setOverrideUrl(null);
        standIn.stop();
    }

    private void sync(Intent intent) throws Exception {
        // StandInTesting runs the service work for the intent; the idle then delivers results it
        // posted to the main thread, such as list refreshes.
        StandInTesting.runSync(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the sync that the app has asked for, as the system would start it. */
    private void runStartedSync() throws Exception {
        // Fails if the app never asked for a service start within idleUntil's limit;
        // getNextStartedService below takes that request, so a later call sees only newer ones.
        assertTrue(idleUntil(() -> shadowOf(app).peekNextStartedService() != null));
        sync(shadowOf(app).getNextStartedService());
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // Unlike PropertiesTest's open, the intent is used as given and must not be null.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private Intent screen(Class<?> type, Property property, RateTemplate template) {
        Intent intent = new Intent(app, type).putExtra(PROPERTY, (Parcelable) property);
        // A null template leaves RATE_TEMPLATE unset, which the editor takes as a new template, as
        // the new-template tests show.
        return template == null ? intent : intent.putExtra(RATE_TEMPLATE, (Parcelable) template);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // The idle runs handlers the click posted, such as dialogs, saves and screen changes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Types a price into the bulk field and confirms it, which fills the selected days. */
    private static void fill(Activity editor, String price) {
        TextView field = (TextView) editor.findViewById(R.id.rate_daily_price);
        field.setText(price);
        // Sends DONE as the keyboard would; the price goes to the days selected by the clicks
        // before this call.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private static void pickDate(FragmentActivity activity, int field, String tag, Calendar day) {
        // The field click shows a DialogFragment under the given tag; its picker is set, the
        // positive button pressed, and the idle delivers the chosen date to the field.
        click(activity, field);
        DatePickerDialog dialog = (DatePickerDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(tag)).getDialog();
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Midnight UTC of the given day of a month from now. */
    private static Calendar day(int monthsAhead, int date) {
        Calendar day = AppUtils.clearTime(AppUtils.createUtcCalendar());
        day.set(Calendar.DATE, 1);
        day.add(Calendar.MONTH, monthsAhead);
        // For example, day(2, 15) taken in March gives 15 May at 00:00 UTC.
        day.set(Calendar.DATE, date);
        return day;
    }

    private static List<String> rows(ListView list, int textId) {
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<String>();
        // getAdapter wraps any header views, so counting starts after them; in SelectRateActivity
        // one header sits at 0, and Standard, Winter and the add row follow.
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++) {
            rows.add(((TextView) adapter.getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return rows;
    }

    /** The template's date ranges as the editor lists them. */
    private static List<String> ranges(Activity editor) {
        ViewGroup usage = (ViewGroup) editor.findViewById(R.id.rate_usage);
        List<String> ranges = new ArrayList<String>();
        for (int i = 0; i < usage.getChildCount(); i++) {
            // Every child of rate_usage is read, including the last one, which the new-period test
            // clicks to add a range.
            ranges.add(((TextView) usage.getChildAt(i).findViewById(R.id.additional_text)).getText().toString());
        }
        return ranges;
    }

    private String range(Calendar start, Calendar end) {
        // Both days are formatted in the current user's locale and joined by " - ", the form the
        // editor lists; the pending suffix is added by the caller.
        return DateFormatter.formatDayMonthYear(AppUtils.getCurrentUser(app).getLocale(), start.getTime()) + " - "
                + DateFormatter.formatDayMonthYear(AppUtils.getCurrentUser(app).getLocale(), end.getTime());
    }

    private static Map<String, Object> fields(Object... pairs) {
        Map<String, Object> fields = new LinkedHashMap<String, Object>();
        // Keys and values alternate and insertion order is kept; an odd number of arguments throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            fields.put((String) pairs[i], pairs[i + 1]);
        }
        return fields;
    }

    private Map<String, Object> onServer(String table, String key, Object value) {
        // Returns the first row whose field equals value, or null. equals is type-strict, so a
        // Long id does not match an Integer in the row; callers dereference the result, so a
        // missing row fails with NullPointerException.
        for (Map<String, Object> row : standIn.store().changedSince(table, null)) {
            if (value.equals(row.get(key))) {
                return row;
            }
        }
        return null;
    }

    private static long id(Map<String, Object> row) {
        // Any Number is accepted, whatever numeric type the store keeps ids in.
        return ((Number) row.get("id")).longValue();
    }

    @Test
    public void aPropertysTemplatesAreListedAndAPullBringsTheServersNewOnes() throws Exception {
        PropertyRatesActivity activity = open(PropertyRatesActivity.class, screen(PropertyRatesActivity.class, flat, null));
        ListView list = (ListView) activity.findViewById(R.id.prop_rate_templates);
        assertEquals(Arrays.asList("Standard"), rows(list, R.id.rate_name));

        // The new template exists only in the StandIn store until a sync runs.
        standIn.store().create("rate_templates", fields("property_id", 1L, "name", "Winter", "currency_code", "GBP",
                "price_per_night", 90.0));
        View layout = activity.findViewById(R.id.ptr_layout);
        long now = SystemClock.uptimeMillis();
        // A down at y 10 then a move to y 2000 is a long pull on ptr_layout, which makes the app
        // ask for a sync; runStartedSync runs it.
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 2000, 0));
        runStartedSync();
        assertEquals(Arrays.asList("Standard", "Winter"), rows(list, R.id.rate_name));

        // Row 1 is Winter, after Standard at 0; the tap must start the editor with that template.
        list.getAdapter().getView(1, null, list).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditRateTemplateActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Winter", ((RateTemplate) started.getParcelableExtra(RATE_TEMPLATE)).getName());
    }

    @Test
    public void aDateCountEndingAfterCountsAreSwitchedOffIsDropped() {
        // Counts are switched on for the first getView and off before the idle, so a count that
        // arrives late must still leave rate_usage hidden.
        RateTemplateAdapter adapter = new RateTemplateAdapter(app, Arrays.asList(standard), null);
        ListView list = new ListView(app);
        adapter.setDatesCountEnabled(true);
        adapter.getView(0, null, list);
        adapter.setDatesCountEnabled(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, adapter.getView(0, null, list).findViewById(R.id.rate_usage).getVisibility());
    }

    @Test
    public void aNewTemplateWithWeekdayPricesIsQueuedSyncedAndFoundByItsCreationUuid() throws Exception {
        EditRateTemplateActivity editor = open(EditRateTemplateActivity.class, screen(EditRateTemplateActivity.class, flat, null));
        ((TextView) editor.findViewById(R.id.rate_name)).setText("Weekdays");
        // Yes turns on per-day prices; the five weekday holders are selected and filled with 90,
        // then Saturday and Sunday with 120.
        click(editor, R.id.rate_daily_yes);
        for (int day : new int[] { R.id.rate_daily_mon_holder, R.id.rate_daily_tue_holder, R.id.rate_daily_wed_holder,
                R.id.rate_daily_thu_holder, R.id.rate_daily_fri_holder }) {
            click(editor, day);
        }
        fill(editor, "90");
        click(editor, R.id.rate_daily_sat_holder);
        click(editor, R.id.rate_daily_sun_holder);
        fill(editor, "120");
        click(editor, R.id.rate_action_save);

        // Saving queues a NewRateTemplate locally; get(0) relies on it being the only queued row.
        NewRateTemplate queued = db.getNewRateTemplatesDao().queryForAll().get(0);
        // Friday still reads 90 after the second fill, so that fill reached only the weekend days.
        assertEquals(90, queued.getPricePerNightFriday());
        assertEquals(120, queued.getPricePerNightSunday());
        runStartedSync();
        Map<String, Object> stored = onServer("rate_templates", "name", "Weekdays");
        assertEquals(90L, stored.get("price_per_night_friday"));
        // A successful sync empties the queue, and the store holds Friday as the Long 90.
        assertEquals(0, db.getNewRateTemplatesDao().countOf());

        // Back from the sync, the editor shows the template the server made of it
        EditRateTemplateFragment fragment = (EditRateTemplateFragment) editor.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        // The fragment's rateTemplate is swapped for the synced template, whose server id is the
        // store row's id.
        assertNotNull(fragment.rateTemplate);
        assertEquals(id(stored), fragment.rateTemplate.getServerId());
        assertEquals("Weekdays", text(editor, R.id.rate_name));

        PropertyRatesActivity list = open(PropertyRatesActivity.class, screen(PropertyRatesActivity.class, flat, null));
        assertEquals(Arrays.asList("Standard", "Weekdays"),
                rows((ListView) list.findViewById(R.id.prop_rate_templates), R.id.rate_name));
    }

    @Test
    public void anEditedFridayPriceIsKeptAndReachesTheServer() throws Exception {
        // Seed property 2 and its template 801, whose Friday price is 170 and Thursday 140.
        Property cottage = db.getPropertiesDao().queryForId(2L);
        RateTemplate summer = db.getRateTemplatesDao().queryForId(801L);
        EditRateTemplateActivity editor = open(EditRateTemplateActivity.class, screen(EditRateTemplateActivity.class, cottage, summer));
        assertEquals("170", text(editor, R.id.rate_daily_fri));
        // Prices can only change after Edit is clicked.
        click(editor, R.id.rate_action_edit);
        click(editor, R.id.rate_daily_fri_holder);
        fill(editor, "185");
        click(editor, R.id.rate_action_save);
        runStartedSync();
        assertEquals(185L, standIn.store().get("rate_templates", 801).get("price_per_night_friday"));

        // The template is read again from the database, so the check is on the stored value;
        // Thursday still at 140 shows only Friday changed.
        EditRateTemplateActivity again = open(EditRateTemplateActivity.class,
                screen(EditRateTemplateActivity.class, cottage, db.getRateTemplatesDao().queryForId(801L)));
        assertEquals("185", text(again, R.id.rate_daily_fri));
        assertEquals("140", text(again, R.id.rate_daily_thu));
    }

    @Test
    public void aNewPeriodForNextMonthShowsInTheTemplatesDateRanges() throws Exception {
        EditRateTemplateActivity editor = open(EditRateTemplateActivity.class, screen(EditRateTemplateActivity.class, flat, standard));
        ViewGroup usage = (ViewGroup) editor.findViewById(R.id.rate_usage);
        // The last child of rate_usage is the entry that adds a range; it starts EditRateActivity
        // for a result.
        usage.getChildAt(usage.getChildCount() - 1).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(editor).getNextStartedActivityForResult();
        EditRateActivity dates = open(EditRateActivity.class, asked.intent);
        // The 1st to the 8th of next month, midnight UTC.
        Calendar start = day(1, 1);
        Calendar end = day(1, 8);
        pickDate(dates, R.id.rate_from_day, "rate_start", start);
        pickDate(dates, R.id.rate_to_day, "rate_end", end);
        click(dates, R.id.rate_action_save);
        // Saving a valid range finishes the dates screen.
        assertTrue(dates.isFinishing());

        // The result carries no data. The editor then lists the range with the pending suffix
        // until the sync has run, and plain once it has.
        shadowOf(editor).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertTrue(idleUntil(() -> ranges(editor).contains(range(start, end) + " (" + app.getString(R.string.pending) + ")")));
        runStartedSync();
        assertTrue(ranges(editor).contains(range(start, end)));
        // The store keeps start_date in formatUtcDateTime form, so the lookup value is formatted
        // the same way.
        assertEquals(800L, onServer("rates", "start_date", AppUtils.formatUtcDateTime(start.getTime())).get("rate_template_id"));
    }

    /** Puts a template "Winter" and a period of "Standard" on the server and syncs; returns their ids. */
    private long[] winterAndAPeriod(Calendar start, Calendar end) throws Exception {
        long winter = id(standIn.store().create("rate_templates", fields("property_id", 1L, "name", "Winter",
                "currency_code", "GBP", "price_per_night", 90.0)));
        long period = id(standIn.store().create("rates", fields("property_id", 1L, "rate_template_id", 800L,
                "rate_template_name", "Standard", "currency_code", "GBP", "price_per_night", 120.0,
                "start_date", AppUtils.formatUtcDateTime(start.getTime()), "end_date", AppUtils.formatUtcDateTime(end.getTime()))));
        // The sync copies both new rows into the database; openPeriod reads the period from there.
        sync(new Intent(app, SyncDataService.class));
        return new long[] { winter, period };
    }

    private EditRateActivity openPeriod(long period) throws Exception {
        // The period must already be local, so winterAndAPeriod runs first; otherwise queryForId
        // gives null as the RATE extra.
        return open(EditRateActivity.class, screen(EditRateActivity.class, flat, standard)
                .putExtra(RATE, (Parcelable) db.getRatesDao().queryForId(period)));
    }

    @Test
    public void shorteningAPeriodAsksForARateForTheFreedDaysAndSendsBoth() throws Exception {
        // A period from the 1st to the 15th two months ahead is cut back to end on the 10th.
        Calendar newEnd = day(2, 10);
        long[] ids = winterAndAPeriod(day(2, 1), day(2, 15));
        EditRateActivity dates = openPeriod(ids[1]);
        pickDate(dates, R.id.rate_to_day, "rate_end", newEnd);
        click(dates, R.id.rate_action_save);
        ShadowActivity.IntentForResult asked = shadowOf(dates).getNextStartedActivityForResult();
        // Request code 1 is used for this case; the rotation test delivers code 2 for a
        // replacement choice.
        assertEquals(1, asked.requestCode);

        SelectRateActivity select = open(SelectRateActivity.class, asked.intent);
        ListView list = (ListView) select.findViewById(R.id.select_rate);
        // Row 2 is Winter: header 0, Standard 1, Winter 2.
        list.getAdapter().getView(2, null, list).performClick();
        shadowOf(dates).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        runStartedSync();
        String freed = AppUtils.formatUtcDateTime(newEnd.getTime());
        assertEquals(freed, standIn.store().get("rates", ids[1]).get("end_date"));
        // The shortened period now ends at newEnd, and Winter's new period starts at that same
        // instant.
        assertEquals(freed, onServer("rates", "rate_template_id", ids[0]).get("start_date"));
    }

    @Test
    public void deletingAPeriodAsksForAReplacementAndAppliesIt() throws Exception {
        Calendar start = day(2, 1);
        long[] ids = winterAndAPeriod(start, day(2, 15));
        long winter = ids[0];
        long period = ids[1];
        EditRateActivity dates = openPeriod(period);
        click(dates, R.id.rate_action_delete);
        // Confirming the delete dialog is what leads to the replacement choice.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult asked = shadowOf(dates).getNextStartedActivityForResult();
        assertEquals(SelectRateActivity.class.getName(), asked.intent.getComponent().getClassName());

        SelectRateActivity select = open(SelectRateActivity.class, asked.intent);
        ListView list = (ListView) select.findViewById(R.id.select_rate);
        assertEquals(Arrays.asList("Standard", "Winter", "+ " + app.getString(R.string.add_rate)), rows(list, R.id.text));
        // Row 3 is the add-rate row; it starts a new-template editor with no template, and the
        // list screen stays open.
        list.getAdapter().getView(3, null, list).performClick();
        Intent add = shadowOf(select).getNextStartedActivity();
        assertEquals(EditRateTemplateActivity.class.getName(), add.getComponent().getClassName());
        assertNull(add.getParcelableExtra(RATE_TEMPLATE));
        list.getAdapter().getView(2, null, list).performClick();
        assertTrue(select.isFinishing());

        shadowOf(dates).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        assertTrue(dates.isFinishing());
        // The period is gone from the database before the sync runs.
        assertNull(db.getRatesDao().queryForId(period));
        runStartedSync();
        assertEquals(start.getTime(),
                RatesDaoUtil.getFutureRatesForRateTemplate(db.getRatesDao(), winter, start.getTime()).get(0).getStartDate());
        assertEquals(AppUtils.formatUtcDateTime(start.getTime()), onServer("rates", "rate_template_id", winter).get("start_date"));
        // After the sync, Winter covers the old start day both locally and in the store, and the
        // deleted period is gone from the store.
        assertEquals(winter, RatesDaoUtil.getRateForProperty(db.getRatesDao(), 1, start.getTime()).getRateTemplateId());
        assertNull(standIn.store().get("rates", period));
    }

    @Test
    public void anEmptyNameOrANegativePriceMarksItsFieldAndSavesNothing() throws Exception {
        EditRateTemplateActivity editor = open(EditRateTemplateActivity.class, screen(EditRateTemplateActivity.class, flat, null));
        ((TextView) editor.findViewById(R.id.rate_per_night)).setText("100");
        click(editor, R.id.rate_action_save);
        assertTrue(editor.findViewById(R.id.rate_name_label).isSelected());

        ((TextView) editor.findViewById(R.id.rate_name)).setText("Cheap");
        ((TextView) editor.findViewById(R.id.rate_per_night)).setText("-40");
        click(editor, R.id.rate_action_save);
        // Once the name is filled, its mark is cleared, and the negative price marks the amount
        // label instead.
        assertFalse(editor.findViewById(R.id.rate_name_label).isSelected());
        assertTrue(editor.findViewById(R.id.rate_amount_label).isSelected());
        // Neither failed save queues a row or starts a sync.
        assertEquals(0, db.getNewRateTemplatesDao().countOf());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    /** Recreates the last opened screen, as a rotation does, and counts the fragments in its container. */
    private int fragmentsAfterRotation() {
        // recreate() keeps the same controller, so the index stays valid and get() gives the new
        // activity.
        ActivityController<?> controller = controllers.get(controllers.size() - 1);
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        return ((ViewGroup) controller.get().findViewById(R.id.fragment_container)).getChildCount();
    }

    @Test
    public void aRotationKeepsOneFragmentOnEachRatesScreenAndItStillAnswers() throws Exception {
        open(PropertyRatesActivity.class, screen(PropertyRatesActivity.class, flat, null));
        assertEquals(1, fragmentsAfterRotation());

        open(EditRateTemplateActivity.class, screen(EditRateTemplateActivity.class, flat, standard));
        assertEquals(1, fragmentsAfterRotation());
        // Index 1 is the editor opened second; back on it must finish the screen.
        Activity editor = controllers.get(1).get();
        editor.onBackPressed();
        assertTrue(editor.isFinishing());

        open(EditRateActivity.class, screen(EditRateActivity.class, flat, standard));
        assertEquals(1, fragmentsAfterRotation());
        EditRateActivity dates = (EditRateActivity) controllers.get(2).get();
        // A cancelled replacement choice reaches the restored fragment, which closes the screen
        dates.onActivityResult(2, Activity.RESULT_CANCELED, null);
        assertTrue(dates.isFinishing());
    }

    @Test
    public void upOnANewTemplateIsReportedHandledAndClosesTheScreen() {
        EditRateTemplateActivity editor = open(EditRateTemplateActivity.class, screen(EditRateTemplateActivity.class, flat, null));
        // clickMenuItem returns whether the menu item was handled.
        assertTrue(shadowOf(editor).clickMenuItem(android.R.id.home));
        assertTrue(editor.isFinishing());
    }

    /** A keyboard or accessibility click asks the list for the row's id, the add-rate row's too. */
    @Test
    public void theAddRateRowHasAnIdThoughNoTemplate() {
        SelectRateActivity select = open(SelectRateActivity.class, screen(SelectRateActivity.class, flat, standard));
        ListView list = (ListView) select.findViewById(R.id.select_rate);
        // Position 1 is Standard, after the header at 0; the add-rate row at the end gives -1.
        assertEquals(800L, list.getItemIdAtPosition(1));
        assertEquals(-1L, list.getItemIdAtPosition(list.getCount() - 1));
    }

    @Test
    public void theCardsRatesAndAddRateButtonsHandOnTheLoadedCountry() throws Exception {
        PropertyInfoActivity card = open(PropertyInfoActivity.class, screen(PropertyInfoActivity.class, flat, null));
        click(card, R.id.view_rates);
        // The card hands on the Country it loaded for flat, both to the rates list and to the
        // add-rate screen.
        assertEquals("United Kingdom", ((Country) shadowOf(card).getNextStartedActivity().getParcelableExtra(COUNTRY)).getName());
        click(card, R.id.add_rate);
        assertEquals("United Kingdom", ((Country) shadowOf(card).getNextStartedActivity().getParcelableExtra(COUNTRY)).getName());
    }

    @Test
    public void theRatesScreenWithoutAPropertyCloses() throws Exception {
        // Without a PROPERTY extra, the screen is already finishing right after setup.
        assertTrue(open(PropertyRatesActivity.class, screen(PropertyRatesActivity.class, null, null)).isFinishing());
    }

    @Test
    public void aNewTemplateThatCannotBeStoredStaysEditableAndSavesOnRetry() throws Exception {
        EditRateTemplateActivity editor = open(EditRateTemplateActivity.class, screen(EditRateTemplateActivity.class, flat, null));
        ((TextView) editor.findViewById(R.id.rate_name)).setText("Autumn");
        ((TextView) editor.findViewById(R.id.rate_per_night)).setText("95");
        // With the table dropped, the insert fails; the fields must stay editable, the save/cancel
        // bar visible, and no sync may start.
        TableUtils.dropTable(db.getConnectionSource(), NewRateTemplate.class, false);
        click(editor, R.id.rate_action_save);
        assertTrue(editor.findViewById(R.id.rate_name).isEnabled());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.rate_action_save_cancel).getVisibility());
        assertNull(shadowOf(app).peekNextStartedService());

        // With the table back, the same still-open editor saves, and the sync carries the template
        // to the store.
        TableUtils.createTable(db.getConnectionSource(), NewRateTemplate.class);
        click(editor, R.id.rate_action_save);
        runStartedSync();
        assertNotNull(onServer("rate_templates", "name", "Autumn"));
    }

    @Test
    public void anEditWhoseSyncFailsGivesTheEditButtonBack() throws Exception {
        EditRateTemplateActivity editor = open(EditRateTemplateActivity.class, screen(EditRateTemplateActivity.class, flat, standard));
        click(editor, R.id.rate_action_edit);
        // Advancing the looper clock one second runs delayed posts, after which the Edit button is
        // hidden.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.GONE, editor.findViewById(R.id.rate_action_edit).getVisibility());
        ((TextView) editor.findViewById(R.id.rate_per_night)).setText("85");
        click(editor, R.id.rate_action_save);
        // StandIn is stopped before the sync runs, so the upload fails and the Edit button must
        // return.
        standIn.stop();
        runStartedSync();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.rate_action_edit).getVisibility());
    }

    @Test
    public void movingAPeriodToALaterMonthAsksForARateForTheOldDaysOnly() throws Exception {
        Calendar oldEnd = day(2, 15);
        long[] ids = winterAndAPeriod(day(2, 1), oldEnd);
        EditRateActivity dates = openPeriod(ids[1]);
        pickDate(dates, R.id.rate_from_day, "rate_start", day(3, 1));
        pickDate(dates, R.id.rate_to_day, "rate_end", day(3, 8));
        click(dates, R.id.rate_action_save);
        ShadowActivity.IntentForResult asked = shadowOf(dates).getNextStartedActivityForResult();
        // EXTRA_END1 carries the old end, the 15th two months ahead: only the old days need a
        // rate, not the new month.
        assertEquals(oldEnd.getTimeInMillis(), asked.intent.getLongExtra("EditRateFragment.EXTRA_END1", 0));

        SelectRateActivity select = open(SelectRateActivity.class, asked.intent);
        ListView list = (ListView) select.findViewById(R.id.select_rate);
        list.getAdapter().getView(2, null, list).performClick();
        shadowOf(dates).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        runStartedSync();
        // Winter's new period ends where the old one did.
        assertEquals(AppUtils.formatUtcDateTime(oldEnd.getTime()), onServer("rates", "rate_template_id", ids[0]).get("end_date"));
    }
}
