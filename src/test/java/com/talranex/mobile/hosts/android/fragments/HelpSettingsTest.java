/*
 * Drives the help and settings activities under Robolectric against a StandIn that each test
 * starts from stubs/seed.json, then stops. It checks which screen each link starts, what the FAQ,
 * policy and web screens show, and how the push setting reaches the server. Each test builds its
 * activity with Robolectric and drains the main looper through settle, so posted work and tab
 * switches take effect before any assertion. Tests that need a user call logIn first, which stores
 * an AppUser built from the StandIn's login reply. tearDown stops the StandIn and clears both the
 * API override and the current user, so no later test inherits them.
 */
package com.talranex.mobile.hosts.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.talranex.mobile.hosts.android.GCMIntentService;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.activities.AppFaqsActivity;
import com.talranex.mobile.hosts.android.activities.BookingTermsActivity;
import com.talranex.mobile.hosts.android.activities.CancellationPolicyActivity;
import com.talranex.mobile.hosts.android.activities.HelpSettingsActivity;
import com.talranex.mobile.hosts.android.activities.HostCancellationPolicyActivity;
import com.talranex.mobile.hosts.android.activities.TalraNexFaqsActivity;
import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.representations.AppUser;
import com.talranex.mobile.hosts.android.representations.CancellationPolicy;
import com.talranex.mobile.hosts.android.util.ApiClient;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.PrefsStore;

import org.json.simple.JSONValue;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.PushTokenRoute;
import standin.StandIn;

/** The help and settings screens as the main menu's help tile opens them. */
@RunWith(RobolectricTestRunner.class)
public class HelpSettingsTest {
    private Application app;
    /**
     * Created in setUp and stopped in tearDown, so every test reads a store built from the same
     * seed.
     */
    private StandIn standIn;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clears the helper held by OpenHelperManager, so the next getHelper call in a test opens
        // one for this application.
        OpenHelperManager.setHelper(null);
        // A first visit: no tab remembered from another test
        PrefsStore.clearSelectedTabs(app);
        // No test hard-codes an address: the push test reads it back through host().
        standIn = StandIn.start(0, new File("stubs/seed.json"));
    }

    @After
    public void tearDown() {
        standIn.stop();
        // Undoes the override that the push test points at the StandIn, so other tests keep the
        // client's usual endpoint.
        ApiClient.setOverrideUrl("");
        // Clears the user that logIn stored, so a later test starts logged out.
        AppUtils.setCurrentUser(app, null);
    }

    /** Logs the seed's host in on the stand-in, with the user's locale replaced. */
    @SuppressWarnings("unchecked")
    private AppUser logIn(final String locale) throws Exception {
        // The reply nests the user under "user", which is the shape AppUser parses once it is
        // turned into JSON.
        final Map<String, Object> device = standIn.store().login("host@example.com", "host1234");
        // Copies the nested user before changing it, so the locale edit leaves the map from the
        // store untouched.
        final Map<String, Object> user = new LinkedHashMap<String, Object>((Map<String, Object>) device.get("user"));
        user.put("locale", locale);
        device.put("user", user);
        // Round-trips through JSON because AppUser is built from a JSON string. For example,
        // logIn("fr") yields a user whose locale is fr, which the host cancellation test relies
        // on.
        final AppUser appUser = new AppUser(JSONValue.toJSONString(device));
        // Stored as the current user, which the screens and the push registration read.
        AppUtils.setCurrentUser(app, appUser);
        return appUser;
    }

    private static void settle() {
        // Runs every task queued on the main looper, so clicks, fragment transactions and tab
        // changes finish before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a tab as the user would. */
    private static void showTab(final Activity activity, final String tag) {
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        settle();
    }

    /**
     * Collects the text of a view tree depth-first and joins each TextView's text in child order
     * with no separator. A view that is neither a TextView nor a group gives an empty string,
     * which is why the tab widget reads as "HelpSettings".
     */
    private static String textOf(final View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        final StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(textOf(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /**
     * Clicks the view and returns the class of the activity that the click started.
     * getNextStartedActivity consumes that intent, so the next call sees only the next start. If
     * the click started nothing, classOf fails with a NullPointerException.
     */
    private static Class<?> startedBy(final Activity activity, final int id) {
        activity.findViewById(id).performClick();
        return classOf(shadowOf(activity).getNextStartedActivity());
    }

    private static Class<?> classOf(final Intent intent) {
        try {
            // Turns the explicit component's class name into a Class, so tests compare against
            // activity classes directly.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A class name that does not load becomes an AssertionError, so the test fails instead
            // of erroring.
            throw new AssertionError(e);
        }
    }

    @Test
    public void eachHelpLinkStartsItsScreen() {
        // setup() creates, starts and resumes the activity and makes it visible, which lays out
        // the tab host.
        final Activity activity = Robolectric.buildActivity(HelpSettingsActivity.class).setup().get();
        settle();
        // The tab strip shows both tabs, and the first is open by itself
        assertEquals("HelpSettings", textOf(((TabHost) activity.findViewById(android.R.id.tabhost)).getTabWidget()));
        // These ids sit on the first tab, so clicking them without showTab shows that this tab is
        // the one open.
        assertEquals(AppFaqsActivity.class, startedBy(activity, R.id.app_faqs));
        assertEquals(TalraNexFaqsActivity.class, startedBy(activity, R.id.talranex_faqs));

        // The settings links only exist after the switch; showTab settles the looper so the tab
        // content is attached before findViewById.
        showTab(activity, "settings");
        assertEquals(BookingTermsActivity.class, startedBy(activity, R.id.settings_terms));
        assertEquals(HostCancellationPolicyActivity.class, startedBy(activity, R.id.settings_privacy));
    }

    @Test
    public void appFaqListsItsQuestions() {
        final Activity activity = Robolectric.buildActivity(AppFaqsActivity.class).setup().get();
        // Reads all text under the fragment container, so the questions are found however deep the
        // fragment nests them.
        final String text = textOf(activity.findViewById(R.id.fragment_container));
        assertTrue(text, text.contains("How do I refresh my data?"));
        assertTrue(text, text.contains("Can I answer while offline?"));
    }

    @Test
    public void webFaqLoadsItsUrlShowsItsOverlayAndStepsBack() {
        final Activity activity = Robolectric.buildActivity(TalraNexFaqsActivity.class).setup().get();
        final WebView webView = (WebView) activity.findViewById(R.id.faqWebView);
        final ShadowWebView shadow = shadowOf(webView);
        // The expected address comes from the same string resource the screen loads, so no URL is
        // pinned here.
        final String url = app.getString(R.string.help_section_talranex_faqs_url);
        assertEquals(url, shadow.getLastLoadedUrl());

        // Calls the screen's own WebViewClient directly to drive the page lifecycle, because the
        // shadow WebView loads nothing.
        shadow.getWebViewClient().onPageStarted(webView, url, null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.overlay_waiting).getVisibility());
        // An error while loading must put the faq_load_failed message on the overlay, in place of
        // the waiting state.
        shadow.getWebViewClient().onReceivedError(webView, -2, "offline", url);
        final TextView message = (TextView) activity.findViewById(R.id.overlay_custom_message);
        assertEquals(app.getString(R.string.faq_load_failed), message.getText().toString());
        assertEquals(View.VISIBLE, message.getVisibility());

        // Two history entries let the first back press step back inside the WebView instead of
        // leaving the screen.
        shadow.pushEntryToHistory(url);
        shadow.pushEntryToHistory(url + "/payments");
        // The first back goes back in the web history and keeps the activity. The second is
        // expected to finish it, as the assertions pin.
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancellationPolicyScreenListsTheStoredPolicies() throws Exception {
        // Writes the seed's cancellation policies straight into the local database, as a sync
        // would, before the screen reads them.
        final DatabaseHelper helper = OpenHelperManager.getHelper(app, DatabaseHelper.class);
        // Passes null as the since value; the count of 2 below relies on this giving both of the
        // seed's policies.
        for (final Map<String, Object> row : standIn.store().changedSince("cancellation_policies", null)) {
            helper.getCancellationPoliciesDao().create(new CancellationPolicy(row));
        }
        // Released before the activity opens, so the test holds no helper while the screen runs.
        OpenHelperManager.releaseHelper();

        final Activity activity = Robolectric.buildActivity(CancellationPolicyActivity.class).setup().get();
        final ViewGroup policies = (ViewGroup) activity.findViewById(R.id.cancellation_policies);
        // One child per stored policy in seed order: Flexible first, then Moderate.
        assertEquals(2, policies.getChildCount());
        final ViewGroup flexible = (ViewGroup) policies.getChildAt(0);
        assertEquals("Flexible", ((TextView) flexible.findViewById(R.id.policy_title)).getText().toString());
        // The policy text shows two paragraphs separated by one blank line.
        assertEquals("Full refund up to 1 day before arrival.\n\nAfter that the first night is not refunded.",
                ((TextView) flexible.findViewById(R.id.policy_text)).getText().toString());
        assertEquals("Moderate", ((TextView) policies.getChildAt(1).findViewById(R.id.policy_title)).getText().toString());
    }

    @Test
    public void pushOnHandsTheTokenToTheServerAndOffClearsIt() throws Exception {
        // Points the API client at the StandIn, so the token upload lands in its store.
        ApiClient.setOverrideUrl(standIn.host());
        final AppUser user = logIn("en");
        final Activity activity = Robolectric.buildActivity(HelpSettingsActivity.class).setup().get();
        showTab(activity, "settings");
        final CheckedTextView push = (CheckedTextView) activity.findViewById(R.id.settings_push_notifications);
        // A freshly logged-in user starts with push unchecked.
        assertFalse(push.isChecked());

        push.performClick();
        assertTrue(push.isChecked());
        // Checking registers with GCM, and the registration id must already be non-empty when the
        // click returns.
        final String regId = GCMRegistrar.getRegistrationId(app);
        assertFalse(regId.isEmpty());
        // Registration only asks for GCMIntentService to start; the test runs that start by hand
        // so the upload actually happens.
        runGcmService(activity);
        // The upload does not finish within the click, so the test polls the StandIn's store for
        // this device's token.
        assertEquals(regId, awaitToken(user.getDeviceId(), regId));

        push.performClick();
        assertFalse(push.isChecked());
        // Unchecking unregisters and empties the id; the server is then sent NONE for the device.
        assertEquals("", GCMRegistrar.getRegistrationId(app));
        runGcmService(activity);
        assertEquals("NONE", awaitToken(user.getDeviceId(), "NONE"));
    }

    /** Runs the GCMIntentService start that the GCM stand-in asked for. */
    private static void runGcmService(final Activity activity) {
        // Takes the next service the activity started; checking its class makes sure no other
        // start was queued ahead of it.
        final Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(GCMIntentService.class, classOf(started));
        // create then startCommand with flags 0 and start id 1 delivers the intent the way the
        // system would.
        Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
    }

    /**
     * Polls up to 400 times at 25 ms each, about 10 seconds, and settles the looper every round so
     * main-thread callbacks of the upload can run. It returns the last token read, so a timeout
     * shows the stale value in the caller's failure message.
     */
    private String awaitToken(final long deviceId, final String expected) throws InterruptedException {
        // Starts at null so the loop body always runs at least once, whatever the expected value.
        String token = null;
        for (int i = 0; i < 400 && !expected.equals(token); i++) {
            Thread.sleep(25);
            settle();
            token = PushTokenRoute.pushToken(standIn.store(), deviceId);
        }
        return token;
    }

    @Test
    public void hostCancellationPolicyOpensItsUrlInTheUsersLanguageOrShowsAnAlert() throws Exception {
        logIn("fr");
        final Activity activity = Robolectric.buildActivity(HostCancellationPolicyActivity.class).setup().get();
        // The URL resource takes the locale as a format argument; for fr it must contain /fr/,
        // which shows the user's locale from logIn reaches the link.
        final String url = app.getString(R.string.help_section_host_cancellation_policy_url, "fr");
        assertTrue(url, url.contains("/fr/"));

        activity.findViewById(R.id.hostCancellationBtn).performClick();
        // Before checkActivities, Robolectric records the start without needing any activity that
        // handles the URL.
        assertEquals(url, shadowOf(activity).getNextStartedActivity().getDataString());

        // With checkActivities on, an intent that no activity resolves throws
        // ActivityNotFoundException, which the screen must turn into an alert naming the URL.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.hostCancellationBtn).performClick();
        final ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.error_cannot_open_url_message, url), alert.getMessage().toString());
    }

    /** A rotation recreates each help screen with the one fragment that it restores. */
    @Test
    public void aRotationKeepsOneFragmentOnEachHelpScreen() throws Exception {
        // Logged in first because the host cancellation screen builds its URL from the user's
        // locale.
        logIn("en");
        for (final Class<? extends Activity> type : Arrays.asList(AppFaqsActivity.class, TalraNexFaqsActivity.class,
                BookingTermsActivity.class, HostCancellationPolicyActivity.class, CancellationPolicyActivity.class)) {
            // recreate saves state, destroys the activity and rebuilds it as a rotation does. A
            // screen that added a fresh fragment on top of the restored one would show two
            // children.
            final ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup().recreate();
            assertEquals(type.getSimpleName(), 1,
                    ((ViewGroup) controller.get().findViewById(R.id.fragment_container)).getChildCount());
            // Each screen is torn down before the next one is built, so their lifecycles do not
            // overlap.
            controller.pause().stop().destroy();
        }
    }
}
