/*
 * Drives the properties list, a property's card and the opportunities screen under Robolectric,
 * against a StandIn instance seeded from properties_seed.json. setUp points ApiClient at that
 * instance and logs the seed host in through its store. It then writes the returned user and the
 * store's property rows straight into a fresh database, so the screens read local rows while
 * network answers still come from StandIn. Every activity is opened through open(), which records
 * its controller so tearDown can destroy it before the helper is released and StandIn stopped.
 * AsyncTasks run inline, and idling the main looper delivers posted work and Volley answers.
 */
package com.talranex.mobile.hosts.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.activities.OpportunitiesActivity;
import com.talranex.mobile.hosts.android.activities.PropertiesActivity;
import com.talranex.mobile.hosts.android.activities.PropertyInfoActivity;
import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.database.PropertiesDaoUtil;
import com.talranex.mobile.hosts.android.representations.AppUser;
import com.talranex.mobile.hosts.android.representations.Opportunities;
import com.talranex.mobile.hosts.android.representations.Property;
import com.talranex.mobile.hosts.android.ui.calendar.CalendarActivity;
import com.talranex.mobile.hosts.android.util.ApiClient;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.ExtNetworkImageView;

import org.json.simple.JSONValue;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.StandIn;

/**
 * The properties screen, a property's card and the opportunities dashboard, for the host of the
 * stand-in's test seed (properties_seed.json), whose properties are stored as the sync stores them.
 */
@RunWith(RobolectricTestRunner.class)
public class PropertiesTest {
    /**
     * Extra key under which a Property travels between screens; the calendar intent's property is
     * read back with it.
     */
    private static final String PROPERTY = "com.talranex.mobile.hosts.android.extras.PROPERTY";

    private Context context;
    private StandIn standIn;
    private DatabaseHelper helper;
    /**
     * Every controller made by open(), kept so tearDown can pause, stop and destroy each screen
     * before the database helper is released under it.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Drops any helper kept from an earlier test, so getHelper below opens one for this test's
        // application.
        OpenHelperManager.setHelper(null);
        // Runs AsyncTask work on the calling thread, so database loads started by a screen are
        // finished by the time setup() and the looper idle return.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PropertiesDaoUtil.cleanPublishedProperties();
        // new File(URI) accepts only file: URIs, so the seed must sit on the test classpath as a
        // plain file, not inside a jar.
        standIn = StandIn.start(0, new File(getClass().getResource("/properties_seed.json").toURI()));
        // All API calls go to the StandIn host from here on; tearDown sets the override back to
        // null.
        ApiClient.setOverrideUrl(standIn.host());
        helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        // The store's login answer is turned back into JSON text for AppUser to parse, so the user
        // has exactly the fields the store returns.
        final AppUser host = new AppUser(JSONValue.toJSONString(standIn.store().login("host@example.com", "host1234")));
        helper.getAppUserDao().create(host);
        // The user is both stored and made current, because the screens look up the current user.
        AppUtils.setCurrentUser(context, host);
        // Each property row the store returns is inserted through the Property map constructor, so
        // the list tests see these rows without running a sync.
        for (Map<String, Object> row : standIn.store().changedSince("properties", null)) {
            helper.getPropertiesDao().create(new Property(row));
        }
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : controllers) {
            // Screens are destroyed before releaseHelper below, so none of them uses a helper that
            // is already released.
            controller.pause().stop().destroy();
        }
        OpenHelperManager.releaseHelper();
        ApiClient.setOverrideUrl(null);
        standIn.stop();
    }

    /**
     * A null intent becomes a plain intent for the type. setup() takes the activity through
     * create, start and resume, and the idle afterwards runs posted work such as filling adapters
     * before the caller looks.
     */
    private <T extends Activity> ActivityController<T> open(final Class<T> type, final Intent intent) {
        final ActivityController<T> controller = Robolectric.buildActivity(type,
                intent != null ? intent : new Intent(context, type)).setup();
        controllers.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static String text(final Activity activity, final int id) {
        // The id must name a TextView in the current layout; a missing view throws
        // NullPointerException, another view type ClassCastException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Idles the main looper, where Volley answers, until the view shows the text or time is up. */
    private static void awaitText(final Activity activity, final int id, final String expected) throws Exception {
        // At most 250 rounds of 20 ms, about five seconds. Each sleep lets Volley's threads post
        // their answer, and the idle then delivers it; if time runs out, the final assert reports
        // the last text seen.
        for (int i = 0; i < 250 && !expected.equals(text(activity, id)); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, text(activity, id));
    }

    /** The list's rows: each header's caption, and each property's name. */
    private static List<String> rows(final ListView list) {
        final ListAdapter adapter = list.getAdapter();
        final List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Header rows have a null item, so their caption is read from R.id.text and property
            // rows from R.id.prop_name; a null convertView makes each row freshly inflated.
            final TextView text = (TextView) adapter.getView(i, null, list)
                    .findViewById(adapter.getItem(i) == null ? R.id.text : R.id.prop_name);
            rows.add(text.getText().toString());
        }
        return rows;
    }

    @Test
    public void propertiesAreListedUnderTheirBedroomHeaders() {
        final ListView list = (ListView) open(PropertiesActivity.class, null).get().findViewById(R.id.properties_list);
        // Headers come before their properties, and the bracketed count matches the rows under
        // each: one under 1 bedroom, two under 2 bedrooms.
        assertEquals(Arrays.asList("1 bedroom (1)", "Garden Cottage", "2 bedrooms (2)", "Harbour Flat", "Mill House"),
                rows(list));
    }

    @Test
    public void aTapOpensTheCardOfThatPropertyAndTheButtonTheOpportunities() {
        final Activity activity = open(PropertiesActivity.class, null).get();
        final ListView list = (ListView) activity.findViewById(R.id.properties_list);
        // Position 4 is Mill House: header 0, Garden Cottage 1, header 2, Harbour Flat 3, Mill
        // House 4.
        list.getAdapter().getView(4, null, list).performClick();
        // getNextStartedActivity consumes the intent, and this same intent, with its extras, then
        // builds the card below.
        final Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PropertyInfoActivity.class.getName(), started.getComponent().getClassName());

        final Activity card = open(PropertyInfoActivity.class, started).get();
        assertEquals("Mill House", text(card, R.id.prop_name));
        assertEquals("Wells", text(card, R.id.prop_address));
        card.findViewById(R.id.view_cal).performClick();
        final Intent calendar = shadowOf(card).getNextStartedActivity();
        assertEquals(CalendarActivity.class.getName(), calendar.getComponent().getClassName());
        // The calendar must get server id 3, the property whose row was tapped.
        assertEquals(3L, ((Property) calendar.getParcelableExtra(PROPERTY)).getServerId());

        // The list screen is still alive, because its controller is only destroyed in tearDown, so
        // its button can be clicked after the card was opened.
        activity.findViewById(R.id.properties_opportunities).performClick();
        assertEquals(OpportunitiesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theRowShowsThePropertysSmallPhoto() throws Exception {
        final Map<String, Object> photos = new HashMap<String, Object>();
        photos.put("default_photo_small", "/photos/3/small.jpg");
        photos.put("default_photo_normal", "/photos/3/normal.jpg");
        // The store's updated row for id 3 replaces the local record, so the list shows the new
        // photo fields without a sync.
        helper.getPropertiesDao().update(new Property(standIn.store().update("properties", 3, photos)));
        final ListView list = (ListView) open(PropertiesActivity.class, null).get().findViewById(R.id.properties_list);
        // Row 4 is again Mill House, server id 3.
        final ExtNetworkImageView image = (ExtNetworkImageView) list.getAdapter().getView(4, null, list).findViewById(R.id.prop_image);
        // The small photo, not the normal one, is chosen, and its path is resolved against the
        // base URL that setUp pointed at StandIn.
        assertEquals(ApiClient.getBaseUrl() + "/photos/3/small.jpg", image.getImageURL());
    }

    @Test
    public void opportunitiesWithoutBookingCountsShowNoneToConfirm() throws Exception {
        final Activity activity = open(OpportunitiesActivity.class, null).get();
        // Waiting for the real answer first keeps a late network reply from overwriting the
        // hand-made answer below.
        awaitText(activity, R.id.opportunities_confirm_bookings_desc, "You rejected 1 of 3 bookings");
        final OpportunitiesFragment fragment = (OpportunitiesFragment) ((FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // A host with no booking requests yet: the answer has no confirming_bookings
        fragment.onResponse(new Opportunities(Collections.<String, Value>singletonMap("cancellations", ValueFactory.createIntegerValue(0))));
        assertEquals("No bookings to confirm yet", text(activity, R.id.opportunities_confirm_bookings_desc));
        assertEquals("No cancellations by you", text(activity, R.id.opportunities_cancellations_description));
    }

    @Test
    public void opportunitiesShowTheStandInsFiguresAndFollowTheirChanges() throws Exception {
        final ActivityController<OpportunitiesActivity> controller = open(OpportunitiesActivity.class, null);
        final Activity activity = controller.get();
        // One of the two answered enquiries was declined
        awaitText(activity, R.id.opportunities_replying_positive_desc, "You declined 50% of enquiries");
        // These figures come in the same answer as the awaited text, so they are checked without
        // waiting.
        assertEquals("You rejected 1 of 3 bookings", text(activity, R.id.opportunities_confirm_bookings_desc));
        assertEquals("2 h 30 min", text(activity, R.id.opportunities_speed_txt));
        assertEquals("Rated 4 out of 5", text(activity, R.id.opportunities_review_txt));
        assertEquals("You cancelled 1 booking", text(activity, R.id.opportunities_cancellations_description));

        // The host accepts the third enquiry meanwhile; back on the screen the figure follows
        controller.pause();
        // With message 702 accepted, one of three answered enquiries is declined, so the share
        // goes from 1 of 2 (50%) to 1 of 3, shown as 33%.
        standIn.store().update("booking_messages", 702, Collections.<String, Object>singletonMap("accept_or_deny", "accept"));
        controller.resume();
        awaitText(activity, R.id.opportunities_replying_positive_desc, "You declined 33% of enquiries");
    }

    /** A rotation recreates each screen with the one fragment that it restores. */
    @Test
    public void aRotationKeepsOneFragmentOnEachScreen() {
        final Intent card = new Intent(context, PropertyInfoActivity.class)
                .putExtra(PROPERTY, (Parcelable) new Property(standIn.store().get("properties", 3)));
        for (final ActivityController<?> controller : Arrays.asList(open(PropertiesActivity.class, null),
                open(PropertyInfoActivity.class, card), open(OpportunitiesActivity.class, null))) {
            // recreate() rebuilds the activity from its saved state; a child count of 1 shows the
            // restored fragment was not joined by a second new one.
            controller.recreate();
            assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.fragment_container)).getChildCount());
        }
    }
}
