/*
 * Exercises the booking note and guest-information screens under Robolectric over booking 301 of a
 * StandIn, following an edit from the screen to the local row, through the sync, to the server's
 * copy. setUp starts the StandIn and logs in through StandInTesting, opens the database helper,
 * and runs one full SyncDataService pass, so bookings, properties, users and sheets exist locally
 * before any screen opens. Each test builds its screen through open, which keeps the controller.
 * tearDown waits for any running sync, ends that activity's lifecycle, then releases the helper
 * and stops the StandIn. Screens get their entities as Parcelable extras read back from the local
 * database.
 */
package com.talranex.mobile.hosts.android.fragments;

import static com.talranex.mobile.hosts.android.StandInTesting.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.StandInTesting;
import com.talranex.mobile.hosts.android.activities.NotesActivity;
import com.talranex.mobile.hosts.android.activities.WhatGuestKnowsActivity;
import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.database.SyncablesDaoUtil;
import com.talranex.mobile.hosts.android.representations.Booking;
import com.talranex.mobile.hosts.android.services.SyncDataService;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.DateFormatter;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StandIn;

/** The booking note and what the guest knows, as booking details open them, over the stand-in's accepted booking 301. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    /**
     * Prefix of the extra keys the screens read; extras appends BOOKING, PROPERTY, USER and TIS to
     * it.
     */
    private static final String EXTRAS = "com.talranex.mobile.hosts.android.extras.";
    /**
     * The note that booking 301 carries in the seed, so a screen that has saved nothing shows this
     * text.
     */
    private static final String OLD_NOTE = "Late arrival, leave keys in the box";
    private Application app;
    private StandIn standIn;
    /**
     * Held open from setUp to tearDown, so stored() reads the same database the screens write.
     */
    private DatabaseHelper db;
    /**
     * Set only by open, so every test must open at least one screen or tearDown fails on null.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        OpenHelperManager.setHelper(null);
        standIn = StandInTesting.start(app);
        StandInTesting.logIn(app, standIn);
        db = OpenHelperManager.getHelper(app, DatabaseHelper.class);
        // One full sync fills the local database from the StandIn before any screen reads it.
        sync(new Intent(app, SyncDataService.class));
    }

    @After
    public void tearDown() throws Exception {
        // Waits for any sync a screen started to finish before destroying the activity and
        // releasing the database under it.
        idleUntil(() -> !SyncDataService.isRunning());
        controller.pause().stop().destroy();
        OpenHelperManager.releaseHelper();
        standIn.stop();
    }

    private void sync(Intent intent) throws Exception {
        StandInTesting.runSync(intent);
    }

    /** Runs the sync that the screen asked for once its change is stored. */
    private void syncStarted() throws Exception {
        // The screen stores its change and then starts the sync service. Waiting for the started
        // service ensures the upload runs after the local write.
        assertTrue(idleUntil(() -> shadowOf(app).peekNextStartedService() != null));
        // getNextStartedService consumes the intent peeked above, so each change is synced once.
        sync(shadowOf(app).getNextStartedService());
    }

    private Booking stored() {
        try {
            // Queries booking 301 on every call, so assertions see what the screen last wrote.
            return SyncablesDaoUtil.getEntityById(db.getBookingsDao(), 301);
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds the intent that booking details would send; TIS is the sheet whose ownerId is 301.
     * Tests remove extras from it to open a screen missing those entities.
     */
    private Intent extras(Class<?> screen) throws Exception {
        return new Intent(app, screen)
                .putExtra(EXTRAS + "BOOKING", (Parcelable) stored())
                .putExtra(EXTRAS + "PROPERTY", (Parcelable) SyncablesDaoUtil.getEntityById(db.getPropertiesDao(), 2))
                .putExtra(EXTRAS + "USER", (Parcelable) SyncablesDaoUtil.getEntityById(db.getUsersDao(), 201))
                .putExtra(EXTRAS + "TIS", (Parcelable) SyncablesDaoUtil.getFieldValueItem(db.getTenantInfoSheetsDao(), "ownerId", 301L));
    }

    private Activity open(Class<? extends Activity> screen, Intent intent) {
        // setup() runs the activity up to resumed; the controller is kept for recreate and for
        // tearDown.
        controller = Robolectric.buildActivity(screen, intent).setup();
        return controller.get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Recreates the screen, as a rotation does: the one note screen shows the note, with nothing unsaved. */
    private void assertShownAfterRecreate(String note) {
        // Reading the fragment back from the container checks the fragment restored by the
        // recreate, not a second one added on top.
        controller.recreate();
        NoteFragment fragment = (NoteFragment) ((FragmentActivity) controller.get()).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        assertEquals(note, ((TextView) fragment.getView().findViewById(R.id.note)).getText().toString());
        // After recreate the note must count as saved, so no save is offered for text that is
        // already stored.
        assertFalse(fragment.hasUnsavedChanges());
    }

    private static void addApp(Intent intent, String name) {
        // Registers a resolving app for the intent so the screen finds a handler; the name gives
        // both the package and the activity, for example mail and mail.Main.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = name;
        info.activityInfo.name = name + ".Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void savedNoteIsStoredSyncedAndShownAfterRecreate() throws Exception {
        Activity activity = open(NotesActivity.class, extras(NotesActivity.class));
        assertEquals(OLD_NOTE, text(activity, R.id.note));
        assertEquals("Chloe Dupont", text(activity, R.id.tenant_name));

        // Over 2000 characters is refused and nothing is stored
        char[] tooLong = new char[2001];
        Arrays.fill(tooLong, 'a');
        ((EditText) activity.findViewById(R.id.note)).setText(new String(tooLong));
        // Save checks the length first, so the alert appears and booking 301 keeps its old note.
        activity.findViewById(R.id.save).performClick();
        assertEquals("Note too long", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        ((EditText) activity.findViewById(R.id.note)).setText("  Gate code 4512 ");
        // The note is stored trimmed: "  Gate code 4512 " becomes "Gate code 4512".
        activity.findViewById(R.id.save).performClick();
        // The write does not finish within the click, so the test waits on the stored row instead
        // of reading it at once.
        assertTrue(idleUntil(() -> "Gate code 4512".equals(stored().getNote())));
        syncStarted();
        // The StandIn's row also holds the trimmed text, so the trim happens before both the local
        // write and the upload.
        assertEquals("Gate code 4512", standIn.store().get("bookings", 301).get("note"));

        assertShownAfterRecreate("Gate code 4512");
    }

    @Test
    public void backOnAnEditedNoteIsKeptFromTheInputMethodAndShowsTheSaveBar() throws Exception {
        Activity activity = open(NotesActivity.class, extras(NotesActivity.class));
        EditText note = (EditText) activity.findViewById(R.id.note);
        note.setText("Edited");
        // With the note edited, the back key sent before the input method is reported as handled,
        // and the save bar shows for the kept edit.
        assertTrue(note.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.actions_holder).getVisibility());
    }

    @Test
    public void discardKeepsTheOldNote() throws Exception {
        Activity activity = open(NotesActivity.class, extras(NotesActivity.class));
        ((EditText) activity.findViewById(R.id.note)).setText("Not this");
        // Cancel asks for confirmation, and the positive button confirms the discard.
        activity.findViewById(R.id.cancel).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settles the looper so the reset to the stored note runs before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(OLD_NOTE, text(activity, R.id.note));
        // Discard changes only the field: the stored row keeps the seed note.
        assertEquals(OLD_NOTE, stored().getNote());
    }

    @Test
    public void aSyncReloadsTheBooking() throws Exception {
        Activity activity = open(NotesActivity.class, extras(NotesActivity.class));
        Map<String, Object> note = new HashMap<String, Object>();
        note.put("note", "Changed on the web");
        // Changes the server's row so that the next full sync brings the new note down while the
        // screen is open.
        standIn.store().update("bookings", 301, note);
        sync(new Intent(app, SyncDataService.class));
        // The reload does not finish within the sync call, so the field is polled.
        assertTrue(idleUntil(() -> "Changed on the web".equals(text(activity, R.id.note))));
        // The reload looks the guest up again by the booking
        assertTrue(idleUntil(() -> "Chloe Dupont".equals(text(activity, R.id.tenant_name))));
        // After a reload, a recreate must show the synced note and count it as saved.
        assertShownAfterRecreate("Changed on the web");
    }

    @Test
    public void newCheckInTimeShowsOnTheSummaryAndReachesTheStandIn() throws Exception {
        Activity activity = open(NotesActivity.class, extras(NotesActivity.class));
        // The seed's check-in time is shown as hours and minutes.
        assertEquals("16:00", text(activity, R.id.checkin_time));
        activity.findViewById(R.id.checkin_time).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker is a DialogFragment tagged booking_checkin, so the test reaches its dialog
        // through the fragment manager.
        TimePickerDialog dialog = (TimePickerDialog) ((DialogFragment) ((FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentByTag("booking_checkin")).getDialog();
        // 18 and 30 are the hour and minute; confirming must update the summary at once and the
        // stored time later.
        dialog.updateTime(18, 30);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("18:30", text(activity, R.id.checkin_time));
        assertTrue(idleUntil(() -> "18:30".equals(DateFormatter.formatTime(stored().getCheckInTime()))));
        // The row is flagged as modified locally, so the next sync uploads it.
        assertTrue(stored().iszSyncModifiedLocally());
        syncStarted();
        // The server's value holds more than the time, so only the 18:30 part is checked.
        assertTrue(((String) standIn.store().get("bookings", 301).get("check_in_time")).contains("18:30"));
    }

    @Test
    public void shareStartsAnEmailAndACalendarEventWithTheNote() throws Exception {
        // A mail app and a calendar app must both resolve for the chooser to list two initial
        // intents.
        addApp(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), "mail");
        addApp(new Intent(Intent.ACTION_INSERT).setType("vnd.android.cursor.item/event"), "calendar");
        Activity activity = open(NotesActivity.class, extras(NotesActivity.class));
        shadowOf(activity).clickMenuItem(R.id.menu_share_note);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The initial intents come calendar first, then email, as the indices below expect.
        Parcelable[] choices = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(2, choices.length);
        Intent calendar = (Intent) choices[0];
        Intent email = (Intent) choices[1];
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        // Both carry the stored note: the calendar intent in the event description, the email in
        // its text.
        assertTrue(calendar.getStringExtra(CalendarContract.Events.DESCRIPTION).contains(OLD_NOTE));
        assertEquals("message/rfc822", email.getType());
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(OLD_NOTE));

        // A plain note without HTML: the email apps get the plain note
        AppUtils.shareWithCalendarEvent(activity, "Gate code 4512", null, null, null, "Stay", new Date(0), new Date(0));
        // The direct call passes three nulls; index 1 is still the email, and its text is exactly
        // the plain note.
        choices = shadowOf(activity).getNextStartedActivity().getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals("Gate code 4512", ((Intent) choices[1]).getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    }

    @Test
    public void aClearedTimeAndANumericZipCodeFromTheServerAreRead() throws Exception {
        // An empty check_in_time and a zip code sent as a number rather than a string check how
        // the sync reads the server's values.
        standIn.store().update("bookings", 301, Collections.<String, Object>singletonMap("check_in_time", ""));
        standIn.store().update("tenant_info_sheets", 400, Collections.<String, Object>singletonMap("zip_code", 69002L));
        sync(new Intent(app, SyncDataService.class));
        Activity activity = open(WhatGuestKnowsActivity.class, extras(WhatGuestKnowsActivity.class));
        // The empty time is stored as null locally.
        assertNull(stored().getCheckInTime());
        // The address puts the street on the first line and the city and zip on the second, with
        // the numeric zip written as its digits.
        assertEquals("21 Rue de la Paix\nLyon 69002", text(activity, R.id.know_address));
    }

    @Test
    public void guestCardShowsTheGuestAndCallDialsAndEmailWrites() throws Exception {
        // The dialer is registered for this exact tel: URI, so only that number resolves.
        addApp(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+33 6 00 00 00 02")), "dialer");
        Activity activity = open(WhatGuestKnowsActivity.class, extras(WhatGuestKnowsActivity.class));
        assertEquals("Chloe Dupont", text(activity, R.id.know_name));
        assertEquals("+33 6 00 00 00 02", text(activity, R.id.know_tel));
        assertEquals("chloe@example.org", text(activity, R.id.know_email));

        activity.findViewById(R.id.know_tel).performClick();
        // The call starts a chooser that wraps the dial intent, so the dial intent is read from
        // EXTRA_INTENT.
        Intent dial = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+33 6 00 00 00 02", dial.getDataString());

        activity.findViewById(R.id.know_email).performClick();
        // Email starts directly rather than through a chooser, addressed to the guest with no
        // subject or body.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("message/rfc822", mail.getType());
        assertEquals("chloe@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertFalse(mail.hasExtra(Intent.EXTRA_SUBJECT) || mail.hasExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withoutASheetTheCardIsTheHostsOwn() throws Exception {
        Intent intent = extras(WhatGuestKnowsActivity.class);
        intent.removeExtra(EXTRAS + "TIS");
        // Without the sheet extra, the card shows the logged-in host's name, email and address.
        Activity activity = open(WhatGuestKnowsActivity.class, intent);
        assertEquals("Anna Host", text(activity, R.id.know_name));
        assertEquals("host@example.com", text(activity, R.id.know_email));
        // Only the first address line is checked.
        assertEquals("3 Mill Lane", text(activity, R.id.know_address).split("\n")[0]);
    }

    /** A rotation recreates each booking screen with the one fragment that it restores. */
    @Test
    public void aRotationKeepsOneFragmentOnTheGuestAndNoteScreens() throws Exception {
        open(WhatGuestKnowsActivity.class, extras(WhatGuestKnowsActivity.class));
        controller.recreate();
        // A recreate must leave exactly one fragment in the container.
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.fragment_container)).getChildCount());
        // The first screen is ended here because open replaces controller, and tearDown only ends
        // the last one.
        controller.pause().stop().destroy();
        open(NotesActivity.class, extras(NotesActivity.class));
        controller.recreate();
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.fragment_container)).getChildCount());
    }

    @Test
    public void theTimeDialogOutlivesARecreateAndStillSetsTheTime() throws Exception {
        // Check-out has its own time picker, tagged booking_checkout.
        open(NotesActivity.class, extras(NotesActivity.class)).findViewById(R.id.checkout_time).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The activity is recreated while the picker is shown; the restored dialog must still
        // reach the new activity's fields.
        controller.recreate();
        FragmentActivity activity = (FragmentActivity) controller.get();
        TimePickerDialog dialog = (TimePickerDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("booking_checkout")).getDialog();
        dialog.updateTime(9, 15);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The rebuilt activity shows 09:15, so the dialog's result went to the recreated screen
        // and not to the destroyed one.
        assertEquals("09:15", text(activity, R.id.checkout_time));
        assertTrue(idleUntil(() -> "09:15".equals(DateFormatter.formatTime(stored().getCheckOutTime()))));
    }

    @Test
    public void shareBeforeThePropertyAndTheGuestHaveLoadedStillStartsTheEmail() throws Exception {
        addApp(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), "mail");
        Intent intent = extras(NotesActivity.class);
        // Without the property and the sheet, the screen has to load them itself.
        intent.removeExtra(EXTRAS + "PROPERTY");
        intent.removeExtra(EXTRAS + "TIS");
        // The loaders have not answered yet
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // The executor override drops every AsyncTask, so those loads never answer while the
        // screen is open.
        Activity activity = open(NotesActivity.class, intent);
        shadowOf(activity).clickMenuItem(R.id.menu_share_note);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Only the mail app resolves here, so the email is the first and only initial intent, and
        // it still carries the stored note.
        Intent email = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(OLD_NOTE));
    }
}
