/*
 * Runs the calendar screen. onCreate builds a WeekAdapter over WEEKS weeks and fills the shown
 * slots, either from the PROPERTY extra or from the ticked properties. showProperties then
 * rebuilds the legend and calls reload. reload copies the shown properties and has EventLoader
 * read each one's unavailabilities, bookings and rates into per-day state and price arrays through
 * loadDays, which WeekAdapter hands to SimpleWeekView for drawing. Day taps come back through
 * onDayTouched, which sends changes to the DAO utilities, and a finished sync broadcast calls
 * reload again. editSlot, firstTouchDay and paintTemplate together hold the pending two-touch
 * edit.
 */
package com.talranex.mobile.hosts.android.ui.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Time;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.database.BookingsDaoUtil;
import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.database.NewRatesDaoUtil;
import com.talranex.mobile.hosts.android.database.NewUnavailabilitiesDaoUtil;
import com.talranex.mobile.hosts.android.database.PropertiesDaoUtil;
import com.talranex.mobile.hosts.android.database.RatesDaoUtil;
import com.talranex.mobile.hosts.android.database.UnavailabilitiesDaoUtil;
import com.talranex.mobile.hosts.android.database.VirtualUnavailabilitiesDaoUtil;
import com.talranex.mobile.hosts.android.representations.Booking;
import com.talranex.mobile.hosts.android.representations.NewRate;
import com.talranex.mobile.hosts.android.representations.NewUnavailability;
import com.talranex.mobile.hosts.android.representations.Property;
import com.talranex.mobile.hosts.android.representations.Rate;
import com.talranex.mobile.hosts.android.representations.RateTemplate;
import com.talranex.mobile.hosts.android.representations.Unavailability;
import com.talranex.mobile.hosts.android.representations.VirtualUnavailability;
import com.talranex.mobile.hosts.android.services.SyncDataService;
import com.talranex.mobile.hosts.android.ui.PropertiesDataAdapter;
import com.talranex.mobile.hosts.android.ui.RateTemplateAdapter;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.PrefsStore;
import com.talranex.mobile.hosts.android.util.async.AsyncTaskCallbacks;
import com.talranex.mobile.hosts.android.util.async.RateTemplatesLoader;
import com.talranex.mobile.hosts.android.util.compat.HTActivity;

import java.sql.SQLException;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The calendar: a list of weeks that shows, for up to four chosen properties in their peg colours,
 * the booked days, the unavailable days and each day's rate. Touching one day and then another
 * marks that range unavailable, or available when the first day was unavailable, for the property
 * in bold in the legend. Once a rate is picked in the rates panel, the next two touches set that
 * rate instead. Started with a PROPERTY extra, it shows that property alone.
 */
public class CalendarActivity extends HTActivity implements RateTemplateAdapter.RateSelectionListener,
        PropertiesDataAdapter.PropertyTickListener {
    static final String TAG = CalendarActivity.class.getSimpleName();

    private static final String EXTRA_PROPERTY = "com.talranex.mobile.hosts.android.extras.PROPERTY";
    private static final String EXTRA_CREATION_UUID = "com.talranex.mobile.hosts.android.extras.CREATION_UUID";
    private static final String SYNC_ACTION_PROGRESS_REPORT = "com.talranex.mobile.hosts.android.SYNC_ACTION_PROGRESS_REPORT";
    private static final String EXTRA_SYNC_PROGRESS = "com.talranex.mobile.hosts.android.EXTRA_SYNC_PROGRESS";
    /**
     * The PrefsStore mode that keeps the chosen properties.
     */
    private static final String SELECTION_MODE = "calendar";
    /**
     * 106 weeks of rows, starting with the current month; getDayCount turns this into 742 days,
     * and reload sizes every state and price array to that.
     */
    private static final int WEEKS = 106;

    private EventLoader eventLoader;
    private WeekAdapter weekAdapter;
    private PropertiesDataAdapter propertiesAdapter;
    private RateTemplateAdapter rateAdapter;
    private LinearLayout legend;
    private TextView hint;
    private View panel;
    private View shade;
    private View headerShade;
    private View addRate;
    private ListView panelList;
    /**
     * The shown properties by peg slot; a slot may be empty.
     */
    private final Property[] shown = new Property[WeekAdapter.PEG_COLORS.length];
    /**
     * The slot of the property that the touches change.
     */
    private int editSlot;
    /**
     * The Julian day of the first touch of a pending pair, or -1 when the next touch starts a new
     * pair.
     */
    private int firstTouchDay = -1;
    /**
     * The rate that the next two touches set, or null when they mark availability.
     */
    private RateTemplate paintTemplate;

    /**
     * Registered in onCreate and unregistered in onDestroy, so reloads from syncs happen only
     * while the activity exists.
     */
    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PROGRESS_FINISHED comes once a sync, or a local change waiting for one, is stored.
            if (intent.getIntExtra(EXTRA_SYNC_PROGRESS, 0) == SyncDataService.PROGRESS_FINISHED) {
                reload();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Must run before any SimpleWeekView is measured, because rows read their height and text
        // sizes from CalendarDimens' static fields.
        CalendarDimens.init(this);
        // The loader's thread is started here and stopped in onDestroy; every reload queues its
        // work on it.
        eventLoader = new EventLoader(this);
        eventLoader.startBackgroundThread();

        legend = (LinearLayout) findViewById(R.id.calendar_legend);
        hint = (TextView) findViewById(R.id.calendar_hint);
        panel = findViewById(R.id.calendar_panel);
        panelList = (ListView) findViewById(R.id.calendar_panel_list);
        addRate = findViewById(R.id.calendar_add_rate);
        // While a panel is open, these shades cover the calendar and its header: a touch on
        // either closes the panel.
        shade = findViewById(R.id.calendar_shade);
        shade.setOnTouchListener(new FirstTouchListener(this));
        headerShade = findViewById(R.id.calendar_header_shade);
        headerShade.setOnTouchListener(new SecondTouchListener(this));
        // Starts with no templates; openRates fills it through loadRateTemplates each time the
        // rates panel opens.
        rateAdapter = new RateTemplateAdapter(this, null, this);
        findViewById(R.id.calendar_rates).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openRates();
            }
        });

        // The list starts with the week of the month's first day; weeks start on the day that
        // AppUtils' calendar gives, counted from Sunday as 0, like (julianDay + 1) % 7.
        Time time = new Time(Time.TIMEZONE_UTC);
        // Offset 0 gives today's Julian day in UTC, matching the UTC Time that setJulianDay then
        // fills with month and monthDay.
        int today = Time.getJulianDay(System.currentTimeMillis(), 0);
        time.setJulianDay(today);
        // If today is the 17th, monthDay is 17 and firstOfMonth is today minus 16.
        int firstOfMonth = today - time.monthDay + 1;
        int firstWeekDay = AppUtils.createUtcCalendar().getFirstDayOfWeek();
        // firstOfMonth is a large positive Julian day, so the modulo term is always 0 to 6 and the
        // first row begins on the month's first day or up to six days before it.
        weekAdapter = new WeekAdapter(this, firstOfMonth - (firstOfMonth + 1 - firstWeekDay + 7) % 7, WEEKS);
        ((ListView) findViewById(R.id.calendar_list)).setAdapter(weekAdapter);
        addWeekdayLabels(firstWeekDay);

        // With a property extra, that property alone fills slot 0, the chooser is hidden and no
        // selection is read or saved.
        Property property = getIntent().getParcelableExtra(EXTRA_PROPERTY);
        View choose = findViewById(R.id.calendar_choose_properties);
        if (property != null) {
            setTitle(property.getName());
            shown[0] = property;
            choose.setVisibility(View.GONE);
            showProperties();
        } else {
            setTitle(R.string.calendar_title);
            choose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    panelList.setAdapter(propertiesAdapter);
                    addRate.setVisibility(View.GONE);
                    showPanel(true);
                }
            });
            // loadProperties ends by calling onTickedPropertiesUpdated, which fills the slots and
            // calls showProperties.
            loadProperties();
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, new IntentFilter(SYNC_ACTION_PROGRESS_REPORT));
    }

    @Override
    protected void onDestroy() {
        // Unregistering before stopping the loader means no broadcast can call reload after the
        // loader's thread is stopped.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
        eventLoader.stopBackgroundThread();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The rate template editor that EditRateTemplateClickListener starts answers with the creation
     * uuid of the new template; once the templates are loaded again, it is picked for the next
     * two touches.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Templates are loaded per property, so a result is used only while a property sits in the
        // edit slot.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null && shown[editSlot] != null) {
            loadRateTemplates(shown[editSlot], data.getStringExtra(EXTRA_CREATION_UUID));
        }
    }

    void onCalendarTouched() {
        showPanel(false);
    }

    /**
     * The first touch marks a day, the second one changes the days from there to the touched one.
     */
    void onDayTouched(int julianDay) {
        // With no property in the edit slot, taps do nothing.
        Property property = shown[editSlot];
        if (property == null) {
            return;
        }
        // A first touch only records and highlights the day; nothing is stored until the second
        // touch.
        if (firstTouchDay < 0) {
            firstTouchDay = julianDay;
            weekAdapter.setSelectedDay(julianDay);
            return;
        }
        // The order of the touches does not matter and both ends count: touches on day 20 and then
        // day 17 give days 17 to 20, four days.
        int from = Math.min(firstTouchDay, julianDay);
        int to = Math.max(firstTouchDay, julianDay);
        Set<Long> days = new HashSet<Long>();
        // In rate mode every day in the range is sent, booked ones included, and the adapter's
        // prices are not changed here; new prices show after a later reload, such as the one the
        // sync receiver triggers.
        if (paintTemplate != null) {
            for (int day = from; day <= to; day++) {
                days.add(WeekAdapter.toMillis(day));
            }
            RatesDaoUtil.storeAndSyncChanges(days, property.getServerId(), paintTemplate, getApplicationContext());
            // Clearing the template, the adapter's selection and the hint makes the next pair mark
            // availability again.
            paintTemplate = null;
            rateAdapter.clearSelection();
            hint.setVisibility(View.GONE);
        } else {
            // storeAndSyncChanges flips each day that it gets, so only the days that are not yet
            // in the wanted state go; booked days stay as they are.
            byte changing = weekAdapter.getState(editSlot, firstTouchDay) == WeekAdapter.FREE ? WeekAdapter.FREE : WeekAdapter.UNAVAILABLE;
            // The state to set is the opposite of the state being changed. A booked first day
            // gives changing UNAVAILABLE, so the pair then frees the range.
            byte changed = changing == WeekAdapter.FREE ? WeekAdapter.UNAVAILABLE : WeekAdapter.FREE;
            // Example: the first touch is on a free day 10, the second is on day 12, and day 11 is
            // already unavailable. Then only days 10 and 12 are sent and set to UNAVAILABLE.
            for (int day = from; day <= to; day++) {
                if (weekAdapter.getState(editSlot, day) == changing) {
                    days.add(WeekAdapter.toMillis(day));
                    // Setting the state locally lets the rows show the change at once; setState
                    // does not notify, so the redraw comes from setSelectedDay(-1) below.
                    weekAdapter.setState(editSlot, day, changed);
                }
            }
            // A range that was all booked or already in the wanted state sends nothing.
            if (!days.isEmpty()) {
                UnavailabilitiesDaoUtil.storeAndSyncChanges(days, property.getServerId(), getApplicationContext());
            }
        }
        // Both resets are needed so the next touch starts a new pair and the highlight goes away.
        firstTouchDay = -1;
        weekAdapter.setSelectedDay(-1);
    }

    @Override
    public void onRateSelected(RateTemplate selectedRateTemplate) {
        // A null pick is ignored. firstTouchDay is left as it is, so a day touched before the pick
        // becomes the start of the rate range.
        if (selectedRateTemplate == null) {
            return;
        }
        paintTemplate = selectedRateTemplate;
        showPanel(false);
        hint.setText(getString(R.string.calendar_rate_hint, selectedRateTemplate.getName()));
        hint.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTickedPropertiesUpdated(List<Property> tickedProperties) {
        // The argument is ignored, which is why loadProperties can pass null; the adapter's tick
        // order decides the slot and so the peg colour.
        List<Property> ordered = propertiesAdapter.getOrderedTickedProperties();
        List<Property> kept = new ArrayList<Property>(shown.length);
        for (int slot = 0; slot < shown.length; slot++) {
            // Ticks beyond shown.length are dropped: with five ticked, the fifth is neither shown
            // nor saved.
            shown[slot] = slot < ordered.size() ? ordered.get(slot) : null;
            if (shown[slot] != null) {
                kept.add(shown[slot]);
            }
        }
        // Saved under SELECTION_MODE, so loadProperties ticks the same properties next time.
        PrefsStore.setSelectedProperties(this, SELECTION_MODE, kept);
        showProperties();
    }

    @Override
    public void onSingleModePropertyTicked(Property property, int order) {
        // The chooser here is never in single mode.
    }

    private void showPanel(boolean show) {
        // The panel and both shades always show and hide together, so the shades cover the
        // calendar exactly while a panel is open.
        int visibility = show ? View.VISIBLE : View.GONE;
        panel.setVisibility(visibility);
        shade.setVisibility(visibility);
        headerShade.setVisibility(visibility);
    }

    private void openRates() {
        // With no property to edit, the rates panel does not open.
        Property property = shown[editSlot];
        if (property == null) {
            return;
        }
        panelList.setAdapter(rateAdapter);
        addRate.setVisibility(View.VISIBLE);
        // The listener is replaced on every open, so the add button always targets the property
        // being edited now.
        addRate.setOnClickListener(new EditRateTemplateClickListener(this, property));
        // A null uuid asks for no preselected template.
        loadRateTemplates(property, null);
        showPanel(true);
    }

    private void loadRateTemplates(Property property, final String uuidToSelect) {
        // The loader reads the templates of the property's server id; the result replaces the
        // adapter's templates, and a cancelled load changes nothing.
        AppUtils.executeAsyncTask(new RateTemplatesLoader(this, new AsyncTaskCallbacks.AsyncTaskListener<List<RateTemplate>>() {
            @Override
            public void onAsyncTaskCompleted(List<RateTemplate> rateTemplates) {
                rateAdapter.setTemplatesWithSelection(rateTemplates, uuidToSelect);
            }

            @Override
            public void onAsyncTaskCancelled(List<RateTemplate> rateTemplates) {
            }
        }, property.getServerId()), new Void[0]);
    }

    /**
     * Ticks the properties chosen last time, or else the first one.
     */
    private void loadProperties() {
        // If the query fails, the list stays empty, so the chooser lists nothing and nothing is
        // ticked.
        List<Property> properties = new ArrayList<Property>();
        // The helper is released in the finally block so each getHelper is paired with a
        // releaseHelper even when the query throws.
        DatabaseHelper databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        try {
            properties = PropertiesDaoUtil.getPublishedProperties(databaseHelper.getPropertiesDao());
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            OpenHelperManager.releaseHelper();
        }
        propertiesAdapter = new PropertiesDataAdapter(this, (byte) 0);
        propertiesAdapter.setProperties(properties);
        // With the listener set, later ticks in the chooser come back through
        // onTickedPropertiesUpdated.
        propertiesAdapter.listener = this;

        List<Long> ticked = new ArrayList<Long>();
        List<Long> saved = PrefsStore.getSelectedProperties(this, SELECTION_MODE);
        if (saved != null) {
            // Saved ids are kept in saved order, and only while they still match a published
            // property; ids of properties no longer listed are dropped.
            for (Long id : saved) {
                for (Property property : properties) {
                    if (property.getServerId() == id) {
                        ticked.add(id);
                    }
                }
            }
        }
        // The fallback applies on first use, or when none of the saved properties are still
        // published.
        if (ticked.isEmpty() && !properties.isEmpty()) {
            ticked.add(properties.get(0).getServerId());
        }
        propertiesAdapter.setTickedIds(ticked);
        // null is enough because onTickedPropertiesUpdated reads the ticks from the adapter.
        onTickedPropertiesUpdated(null);
    }

    private void showProperties() {
        // When the edit slot is empty, the downward loop leaves editSlot on the lowest filled
        // slot: with slots [null, A, B, null] and editSlot 3, it becomes 1. When all slots are
        // empty, editSlot stays as it was.
        if (shown[editSlot] == null) {
            for (int slot = shown.length - 1; slot >= 0; slot--) {
                if (shown[slot] != null) {
                    editSlot = slot;
                }
            }
        }
        buildLegend();
        reload();
    }

    /**
     * Names the shown properties in their colours; the one that the touches change is in bold,
     * and a tap on another one picks it instead.
     */
    private void buildLegend() {
        // The legend is rebuilt from scratch each time, including after a name tap, so that only
        // the current edit slot is bold.
        legend.removeAllViews();
        for (int slot = 0; slot < shown.length; slot++) {
            if (shown[slot] == null) {
                continue;
            }
            TextView name = new TextView(this);
            name.setText(shown[slot].getName());
            // The text is coloured by slot, the same colour as that property's lane in every row.
            name.setTextColor(weekAdapter.colors[slot]);
            name.setTypeface(slot == editSlot ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            final int nameSlot = slot;
            name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Switching property cancels a pending first touch and a picked rate, so a
                    // pair never spans two properties.
                    editSlot = nameSlot;
                    firstTouchDay = -1;
                    paintTemplate = null;
                    hint.setVisibility(View.GONE);
                    weekAdapter.setSelectedDay(-1);
                    buildLegend();
                }
            });
            legend.addView(name);
        }
    }

    private void addWeekdayLabels(int firstWeekDay) {
        LinearLayout weekdays = (LinearLayout) findViewById(R.id.calendar_weekdays);
        // Indexed by Calendar's day constants, Sunday being 1.
        String[] names = new DateFormatSymbols(getResources().getConfiguration().locale).getShortWeekdays();
        // Zero width with weight 1 gives seven equal columns, matching SimpleWeekView's cell width
        // of width / 7; the + 1 skips index 0, which holds no day.
        for (int i = 0; i < 7; i++) {
            TextView label = new TextView(this);
            label.setGravity(Gravity.CENTER);
            label.setText(names[(firstWeekDay + i) % 7 + 1]);
            weekdays.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /**
     * Loads the days of the shown properties on the EventLoader's thread.
     */
    void reload() {
        // The copy fixes which properties this load covers, so a later change to shown cannot
        // mismatch the slots and the arrays it fills.
        final Property[] properties = shown.clone();
        // Read on the calling thread before the work is queued, so the background Runnable touches
        // no adapter state.
        final int firstDay = weekAdapter.firstJulianDay;
        final int dayCount = weekAdapter.getDayCount();
        final byte[][] states = new byte[properties.length][];
        final String[][] prices = new String[properties.length][];
        final Context context = getApplicationContext();
        eventLoader.loadInBackground(new Runnable() {
            @Override
            public void run() {
                DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
                try {
                    for (int slot = 0; slot < properties.length; slot++) {
                        // Empty slots keep null arrays, which WeekAdapter reads as free days with
                        // no price.
                        if (properties[slot] != null) {
                            states[slot] = new byte[dayCount];
                            prices[slot] = new String[dayCount];
                            loadDays(databaseHelper, properties[slot].getServerId(), firstDay, states[slot], prices[slot]);
                        }
                    }
                } catch (SQLException e) {
                    // A failure leaves the slots not yet reached null, so they draw as free days
                    // with no prices.
                    e.printStackTrace();
                } finally {
                    OpenHelperManager.releaseHelper();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                // The lanes are built from the same copy as the arrays, so each lane's slot always
                // has the data loaded for it.
                List<Integer> slots = new ArrayList<Integer>(properties.length);
                for (int slot = 0; slot < properties.length; slot++) {
                    if (properties[slot] != null) {
                        slots.add(slot);
                    }
                }
                int[] shownSlots = new int[slots.size()];
                for (int i = 0; i < shownSlots.length; i++) {
                    shownSlots[i] = slots.get(i);
                }
                weekAdapter.setData(shownSlots, states, prices);
            }
        });
    }

    private static void loadDays(DatabaseHelper databaseHelper, long propertyId, int firstDay, byte[] states, String[] prices)
            throws SQLException {
        // The window is [start, end): end is midnight after the last day, firstDay + 742 days with
        // WEEKS at 106.
        long start = WeekAdapter.toMillis(firstDay);
        Date end = new Date(WeekAdapter.toMillis(firstDay + states.length));
        // Stored, new and virtual unavailabilities all mark the same UNAVAILABLE state.
        for (Unavailability unavailability : UnavailabilitiesDaoUtil.getFutureUnavailabilitiesForProperty(
                databaseHelper.getUnavailabilitiesDao(), propertyId, start, end)) {
            mark(states, firstDay, unavailability.getStartDate(), unavailability.getEndDate(), WeekAdapter.UNAVAILABLE);
        }
        for (NewUnavailability unavailability : NewUnavailabilitiesDaoUtil.getFutureNewUnavailabilitiesForProperty(
                databaseHelper.getNewUnavailabilitiesDao(), propertyId, start, end)) {
            mark(states, firstDay, unavailability.getStartDate(), unavailability.getEndDate(), WeekAdapter.UNAVAILABLE);
        }
        for (VirtualUnavailability unavailability : VirtualUnavailabilitiesDaoUtil.getFutureVirtualUnavailabilitiesForProperty(
                databaseHelper.getVirtualUnavailabilitiesDao(), propertyId, start, end)) {
            mark(states, firstDay, unavailability.getStartDate(), unavailability.getEndDate(), WeekAdapter.UNAVAILABLE);
        }

        Dao<Booking, Long> bookingsDao = databaseHelper.getBookingsDao();
        List<Booking> bookings = BookingsDaoUtil.getAcceptedBookingsForProperty(bookingsDao, propertyId, new Date(start), end);
        // That query keeps the stays that lie wholly inside; the stays over either end come apart.
        bookings.add(BookingsDaoUtil.getAcceptedBookingInDate(bookingsDao, propertyId, new Date(start)));
        // One millisecond before end is the last moment of the window's last day. When no stay
        // covers an end, the lookup can give null, which the loop skips; a stay found twice marks
        // the same days twice with no further effect.
        bookings.add(BookingsDaoUtil.getAcceptedBookingInDate(bookingsDao, propertyId, new Date(end.getTime() - 1)));
        for (Booking booking : bookings) {
            if (booking != null) {
                // BOOKED is the highest state and mark only raises states, so booked days win over
                // unavailable ones whatever the order of these loops.
                mark(states, firstDay, booking.getCheckInDate(), booking.getCheckOutDate(), WeekAdapter.BOOKED);
            }
        }

        List<Rate> rates = RatesDaoUtil.getFutureRatesForProperty(databaseHelper.getRatesDao(), propertyId, start, end);
        // Rates waiting for the sync come last, so that they win over the stored ones.
        for (NewRate newRate : NewRatesDaoUtil.getFutureNewRatesForProperty(databaseHelper.getNewRatesDao(), propertyId, start, end)) {
            // toRate lets the loop below price stored and new rates the same way.
            rates.add(newRate.toRate());
        }
        // For a day covered by several rates, the last one in the list sets the price; days with
        // no rate keep a null price and show none.
        for (Rate rate : rates) {
            // The bounds are half-open, the same as in mark: a rate ending on Julian day firstDay
            // + 10 prices indices up to 9.
            for (int i = startIndex(rate.getStartDate(), firstDay); i < endIndex(rate.getEndDate(), firstDay, prices.length); i++) {
                prices[i] = AppUtils.formatPrice(priceOn(rate, firstDay + i), rate.getCurrencyCode());
            }
        }
    }

    /**
     * Raises the days of [start, end) to state; a missing date leaves that side open.
     */
    private static void mark(byte[] states, int firstDay, Date start, Date end, byte state) {
        // Example: check-in on firstDay + 3 and check-out on firstDay + 6 mark indices 3, 4 and 5;
        // the check-out day stays as it was.
        for (int i = startIndex(start, firstDay); i < endIndex(end, firstDay, states.length); i++) {
            if (states[i] < state) {
                states[i] = state;
            }
        }
    }

    private static int startIndex(Date start, int firstDay) {
        // A start before the window gives a negative index, clamped to 0: five days before
        // firstDay gives max(0, -5) = 0.
        return start == null ? 0 : Math.max(0, Time.getJulianDay(start.getTime(), 0) - firstDay);
    }

    private static int endIndex(Date end, int firstDay, int length) {
        // An end before the window gives a negative index, so the callers' loops do not run; an
        // end after it is cut to length.
        return end == null ? length : Math.min(length, Time.getJulianDay(end.getTime(), 0) - firstDay);
    }

    private static double priceOn(Rate rate, int julianDay) {
        if (!rate.isDailyPrice()) {
            return rate.getPricePerNight();
        }
        // (julianDay + 1) % 7 counts from Sunday as 0. The epoch day 2440588, 1 January 1970,
        // gives 2440589 % 7 = 4, which is Thursday.
        switch ((julianDay + 1) % 7) {
            case 0:
                return rate.getPricePerNightSunday();
            case 1:
                return rate.getPricePerNightMonday();
            case 2:
                return rate.getPricePerNightTuesday();
            case 3:
                return rate.getPricePerNightWednesday();
            case 4:
                return rate.getPricePerNightThursday();
            case 5:
                return rate.getPricePerNightFriday();
            default:
                return rate.getPricePerNightSaturday();
        }
    }
}
