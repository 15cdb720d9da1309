/*
 * Each test starts a fresh StandIn holding the seed host and stops it afterwards, then drives the
 * account screens through their views. For screens that call the server, idleUntil waits until an
 * alert newer than the previous one appears, or until a screen-specific success condition holds.
 * The tests then compare alert titles, texts and started intents with the app's string resources.
 * PasswordRoutes reads the reset token the StandIn recorded, so a link can be built as the reset
 * e-mail would carry it.
 */
package com.talranex.mobile.hosts.android.activities;

import static com.talranex.mobile.hosts.android.StandInTesting.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.StandInTesting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.PasswordRoutes;
import standin.StandIn;

/** Forgot password, the reset link, no account and become a host, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountActivitiesTest {
    /** The seed host's user id, as the reset link carries it. */
    private static final long SEED_USER_ID = 100;
    /**
     * Six characters or more and different from the seed password, so the reset can succeed and
     * the two passwords can be told apart.
     */
    private static final String NEW_PASSWORD = "harbour77";

    private StandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = StandInTesting.start(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /**
     * Reads the newest alert shown in the process, whichever screen opened it.
     */
    private static String alertTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /** Clicks the view and waits for a new alert, or for done. */
    private static void clickAndWait(Activity activity, int viewId, java.util.function.BooleanSupplier done)
            throws InterruptedException {
        // Remembering the previous latest dialog lets the wait spot a new one even after an
        // earlier step left an alert behind. The assertion fails after 20 s if neither a new alert
        // nor done occurs.
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(viewId).performClick();
        assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before || done.getAsBoolean()));
    }

    private static ForgotPasswordActivity requestReset(String email) throws InterruptedException {
        final ForgotPasswordActivity activity = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.fp_email)).setText(email);
        // On success the screen hides fp_send instead of showing an alert; that is what ends the
        // wait.
        clickAndWait(activity, R.id.fp_send, () -> activity.findViewById(R.id.fp_send).getVisibility() == View.GONE);
        return activity;
    }

    private static <T extends Activity> T openLink(Class<T> type, String link, String password, String confirmation)
            throws InterruptedException {
        // The link arrives in an ACTION_VIEW intent, the way a tapped link is delivered.
        T activity = Robolectric.buildActivity(type, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        ((EditText) activity.findViewById(R.id.rp_password_new)).setText(password);
        ((EditText) activity.findViewById(R.id.rp_password_conf)).setText(confirmation);
        // A finishing activity marks success; a failure shows an alert instead.
        clickAndWait(activity, R.id.rp_reset, activity::isFinishing);
        return activity;
    }

    @Test
    public void resetForSeedHostShowsSentMessage() throws Exception {
        ForgotPasswordActivity activity = requestReset(StandInTesting.EMAIL);
        assertEquals(activity.getString(R.string.reset_email_sent_title),
                ((TextView) activity.findViewById(R.id.fp_header)).getText().toString());
        assertEquals(activity.getString(R.string.reset_email_sent_text, StandInTesting.EMAIL),
                ((TextView) activity.findViewById(R.id.fp_text)).getText().toString());
        // A recorded token shows that the request reached the StandIn for the seed address.
        assertNotNull(PasswordRoutes.resetToken(standIn.store(), StandInTesting.EMAIL));
    }

    @Test
    public void unknownOrMalformedEmailEachAlert() throws Exception {
        // An unknown address and a malformed one give different alert titles; each request uses a
        // new screen.
        ForgotPasswordActivity activity = requestReset("nobody@example.com");
        assertEquals(activity.getString(R.string.reset_email_request_fail_title), alertTitle());
        requestReset("not an e-mail");
        assertEquals(activity.getString(R.string.need_valid_email_title), alertTitle());
    }

    @Test
    public void resetLinkWithRecordedTokenLogsInWithNewPassword() throws Exception {
        requestReset(StandInTesting.EMAIL);
        String token = PasswordRoutes.resetToken(standIn.store(), StandInTesting.EMAIL);
        // The https form of the link, carrying the seed user id and the recorded token.
        ResetPasswordActivity activity = openLink(ResetPasswordActivity.class,
                "https://www.holidayhost.example/en/password_reset?id=" + SEED_USER_ID + "&token=" + token,
                NEW_PASSWORD, NEW_PASSWORD);

        assertTrue(activity.isFinishing());
        // The next started activity is the splash screen, carrying the address and the new
        // password as extras.
        Intent splash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals(StandInTesting.EMAIL, splash.getStringExtra(SplashScreenActivity.EXTRA_USERNAME));
        assertEquals(NEW_PASSWORD, splash.getStringExtra(SplashScreenActivity.EXTRA_PASSWORD));
        // Afterwards only the new password logs in.
        assertNotNull(standIn.store().login(StandInTesting.EMAIL, NEW_PASSWORD));
        assertNull(standIn.store().login(StandInTesting.EMAIL, StandInTesting.PASSWORD));
    }

    @Test
    public void differentOrShortPasswordsOrWrongTokenAlertAndKeepOldPassword() throws Exception {
        // An htrip link with a token the StandIn never issued. The same link serves all three
        // cases, each on a new screen.
        String link = "htrip://password_reset?id=" + SEED_USER_ID + "&token=wrong";
        // The confirmation differs from the new password.
        Activity activity = openLink(ResetPasswordActivityHtripUri.class, link, NEW_PASSWORD, "harbour78");
        assertEquals(activity.getString(R.string.passwords_do_not_match_title), alertTitle());
        // The two passwords match but are only three characters long.
        openLink(ResetPasswordActivityHtripUri.class, link, "abc", "abc");
        assertEquals(activity.getString(R.string.password_must_be_6_chars_or_more_title), alertTitle());
        // Valid, matching passwords reach the server, which refuses the wrong token.
        openLink(ResetPasswordActivityHtripUri.class, link, NEW_PASSWORD, NEW_PASSWORD);
        assertEquals(activity.getString(R.string.reset_password_fail_title), alertTitle());
        // After all three failures the old password still works.
        assertNotNull(standIn.store().login(StandInTesting.EMAIL, StandInTesting.PASSWORD));
    }

    @Test
    public void linkWithoutTokenGoesToTheBrowser() {
        // With no token parameter the screen passes the same link on as an ACTION_VIEW intent and
        // finishes.
        Uri link = Uri.parse("https://www.holidayhost.example/en/password_reset?id=" + SEED_USER_ID);
        ResetPasswordActivity activity = Robolectric.buildActivity(ResetPasswordActivity.class,
                new Intent(Intent.ACTION_VIEW, link)).setup().get();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(link, browser.getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noAccountAndBecomeHostOpenTheirUrls() {
        assertOpens(NoAccountActivity.class, R.id.na_gotoFullSite, R.string.no_account_button_url);
        assertOpens(BecomeHostActivity.class, R.id.bh_gotoFullSite, R.string.become_host_button_url);
    }

    /**
     * Passes when the button starts an ACTION_VIEW intent whose data is the URL from the string
     * resource.
     */
    private static void assertOpens(Class<? extends Activity> type, int buttonId, int urlId) {
        Activity activity = Robolectric.buildActivity(type).setup().get();
        activity.findViewById(buttonId).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(activity.getString(urlId), view.getDataString());
    }

    @Test
    public void urlNothingCanOpenShowsAlert() {
        // With checkActivities(true), starting an intent that no activity resolves fails, so these
        // screens must show an alert instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertAlertsFor(NoAccountActivity.class, R.id.na_gotoFullSite, R.string.no_account_button_url);
        assertAlertsFor(BecomeHostActivity.class, R.id.bh_gotoFullSite, R.string.become_host_button_url);
    }

    private static void assertAlertsFor(Class<? extends Activity> type, int buttonId, int urlId) {
        Activity activity = Robolectric.buildActivity(type).setup().get();
        activity.findViewById(buttonId).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.error_cannot_open_url_title), alertTitle());
        // The message is formatted with the URL that could not be opened.
        assertEquals(activity.getString(R.string.error_cannot_open_url_message, activity.getString(urlId)),
                shadowOf(alert).getMessage().toString());
    }
}
