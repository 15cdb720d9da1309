/*
 * Drives SplashScreenActivity's login form against a StandIn server started through
 * StandInTesting. A good login must start SyncScreenActivity with the next-main extra, store a
 * session token and finish the splash. A refused password, an empty email and a stopped server
 * must each raise an alert with its own title and start nothing.
 */
package com.talranex.mobile.hosts.android.activities;

import static com.talranex.mobile.hosts.android.StandInTesting.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.StandInTesting;
import com.talranex.mobile.hosts.android.util.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandIn;

/** The login: the seed host reaches the sync screen; a bad login or a down server gets an alert. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
    private StandIn standIn;
    /**
     * Built through setup(), so its form views can be filled and clicked.
     */
    private SplashScreenActivity activity;

    @Before
    public void setUp() throws Exception {
        standIn = StandInTesting.start(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /**
     * The login answer arrives later, so callers wait for its effect with idleUntil.
     */
    private void logIn(String email, String password) {
        ((EditText) activity.findViewById(R.id.splash_email)).setText(email);
        ((EditText) activity.findViewById(R.id.splash_password)).setText(password);
        activity.findViewById(R.id.splash_login).performClick();
    }

    /** Logs in and checks that a new alert with the title shows. */
    private void assertLoginAlert(String email, String password, int titleId) throws InterruptedException {
        // Remembers the latest dialog, so the wait below notices only a new one; otherwise an
        // alert left by an earlier call in the same test would satisfy it at once.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        logIn(email, password);
        assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(titleId), shadowOf(alert).getTitle().toString());
    }

    @Test
    public void seedHostLogsInAndGoesToSync() throws Exception {
        logIn(StandInTesting.EMAIL, StandInTesting.PASSWORD);
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity below
        // still returns it.
        assertTrue(idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SyncScreenActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(SyncScreenActivity.EXTRA_NEXT_MAIN, false));
        // A successful login stores a session token on the current user.
        assertNotNull(AppUtils.getCurrentUser(activity).getSessionToken());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedLoginEmptyEmailAndDownServerEachAlert() throws Exception {
        assertLoginAlert(StandInTesting.EMAIL, "wrong", R.string.splash_login_refused_title);
        assertLoginAlert("", StandInTesting.PASSWORD, R.string.splash_empty_fields_title);
        // With the server stopped, the third attempt fails on the network and must show the
        // no-internet alert, not the refused-login one.
        standIn.stop();
        assertLoginAlert(StandInTesting.EMAIL, StandInTesting.PASSWORD, R.string.no_internet_title);
        // None of the three failed attempts started another activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
