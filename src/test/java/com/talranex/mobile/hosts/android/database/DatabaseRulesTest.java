/*
 * Checks four rules of the database layer, each on a freshly built helper. Upgrading a file rolled
 * back to schema version 48 must keep the signed-in AppUser, and getLatestUpdateAtDate must work
 * with no AppUser row. The calendar's window queries for unavailabilities, rates and new rates
 * must return only the rows that overlap a range. An increment of the unread-messages counter made
 * while a recount is running must survive it. The last check holds the recount thread inside a Dao
 * query with two latches, so that the increment lands halfway through.
 */
package com.talranex.mobile.hosts.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.talranex.mobile.hosts.android.representations.AppUser;
import com.talranex.mobile.hosts.android.representations.Conversation;
import com.talranex.mobile.hosts.android.representations.Message;
import com.talranex.mobile.hosts.android.representations.NewRate;
import com.talranex.mobile.hosts.android.representations.Property;
import com.talranex.mobile.hosts.android.representations.Rate;
import com.talranex.mobile.hosts.android.representations.SyncableEntity;
import com.talranex.mobile.hosts.android.representations.Unavailability;
import com.talranex.mobile.hosts.android.util.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The helper's upgrade and dates, the calendar's window queries and the unread messages counter. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseRulesTest {

    private static final long HOST = 7L;

    private Context context;
    private DatabaseHelper db;

    @Before
    public void openDatabase() {
        context = RuntimeEnvironment.getApplication();
        // Clears OpenHelperManager's static helper, so getHelper builds a new one for this
        // Application.
        OpenHelperManager.setHelper(null);
        db = OpenHelperManager.getHelper(context, DatabaseHelper.class);
    }

    @After
    public void closeDatabase() {
        OpenHelperManager.releaseHelper();
    }

    @Test
    public void anUpgradeFromVersion48KeepsTheSignedInUser() throws Exception {
        db.getAppUserDao().create(new AppUser(map("id", HOST, "email", "host@example.com", "locale", "en")));
        // Releases the helper, so it lets go of the database file before the raw SQLite edits
        // below.
        OpenHelperManager.releaseHelper();
        // Version 48 had no new rates yet, and its user table neither of its later columns.
        SQLiteDatabase old = SQLiteDatabase.openDatabase(context.getDatabasePath("ht_host.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        old.execSQL("DROP TABLE `new_rates`");
        // The index is dropped first because SQLite refuses to drop a column that an index uses.
        old.execSQL("DROP INDEX `user_creationUuid_idx`");
        old.execSQL("ALTER TABLE `user` DROP COLUMN `creationUuid`");
        old.execSQL("ALTER TABLE `user` DROP COLUMN `propertiesManagedExternally`");
        // The version stored in the file; the next getHelper sees 48 and runs the helper's upgrade
        // from it.
        old.setVersion(48);
        old.close();

        // Opening again runs the upgrade before the user is read back.
        db = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        AppUser kept = AppUserDaoUtil.getAppUser(db.getAppUserDao());
        assertEquals(HOST, kept.getServerId());
        assertEquals("host@example.com", kept.getEmail());
    }

    @Test
    public void theLatestUpdateIsFoundWithNoStoredUser() throws Exception {
        // Only a property with updated_at is stored; no AppUser row exists.
        Property property = new Property(map("id", 70L, "user_id", HOST, "updated_at", "2020-03-04"));
        db.getPropertiesDao().create(property);

        assertEquals(property.getUpdatedAt(), db.getLatestUpdateAtDate());
    }

    @Test
    public void theCalendarsWindowQueriesGiveOnlyTheRowsThatOverlapIt() throws Exception {
        long from = AppUtils.parseDate("2020-05-10").getTime();
        Date to = AppUtils.parseDate("2020-05-20");
        // The spans run from ids 10 to 13. The first ends before the window, the second starts
        // before it and ends inside, the third starts inside and ends after, and the fourth starts
        // after it. Only 11 and 12 overlap.
        String[][] spans = { { "2020-01-01", "2020-01-05" }, { "2020-05-08", "2020-05-12" },
                { "2020-05-19", "2020-06-02" }, { "2020-07-01", "2020-07-05" } };
        for (int i = 0; i < spans.length; i++) {
            Map<String, Object> fields = map("id", 10L + i, "property_id", 70L, "start_date", spans[i][0],
                    "end_date", spans[i][1]);
            db.getUnavailabilitiesDao().create(new Unavailability(fields));
            // The same field map feeds the Unavailability and the Rate, so both get ids 10 + i.
            db.getRatesDao().create(new Rate(fields));
            // Built with setters and without a server id, so its start time identifies the row in
            // the result.
            NewRate newRate = new NewRate();
            newRate.setPropertyId(70L);
            newRate.setStartDate(AppUtils.parseDate(spans[i][0]));
            newRate.setEndDate(AppUtils.parseDate(spans[i][1]));
            db.getNewRatesDao().create(newRate);
        }

        List<Long> ids = new ArrayList<Long>();
        for (SyncableEntity row : UnavailabilitiesDaoUtil.getFutureUnavailabilitiesForProperty(
                db.getUnavailabilitiesDao(), 70L, from, to)) {
            ids.add(row.getServerId());
        }
        for (SyncableEntity row : RatesDaoUtil.getFutureRatesForProperty(db.getRatesDao(), 70L, from, to)) {
            ids.add(row.getServerId());
        }
        for (NewRate row : NewRatesDaoUtil.getFutureNewRatesForProperty(db.getNewRatesDao(), 70L, from, to)) {
            ids.add(row.getStartDate().getTime());
        }
        // Expected: 11 and 12 from unavailabilities, 11 and 12 from rates, then the start times of
        // the second and third new rates, in query order.
        assertEquals(Arrays.asList(11L, 12L, 11L, 12L, AppUtils.parseDate("2020-05-08").getTime(),
                AppUtils.parseDate("2020-05-19").getTime()), ids);
    }

    @Test
    public void anIncrementDuringARecountIsKeptAfterIt() throws Exception {
        final Map<Long, Property> none = new HashMap<Long, Property>();
        final Dao<Message, Long> messages = db.getMessagesDao();
        // A first recount on empty tables, so that the counter starts from a recount's 0 before
        // the race.
        MessagesDaoUtil.calculateUnreadMessages(messages, db.getConversationsDao(), none, null, null, HOST);
        // inside opens once the recount reaches the conversations query; gate holds the recount
        // there until the increment has been started.
        final CountDownLatch inside = new CountDownLatch(1);
        final CountDownLatch gate = new CountDownLatch(1);
        // The real table, whose query waits at the gate, so that the recount can be caught halfway.
        final Dao<Conversation, Long> conversations = new BaseDaoImpl<Conversation, Long>(db.getConnectionSource(),
                Conversation.class) {
            @Override
            public List<Conversation> query(PreparedQuery<Conversation> preparedQuery) throws SQLException {
                inside.countDown();
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    // query declares only SQLException, so the interruption is rethrown unchecked.
                    throw new IllegalStateException(e);
                }
                return super.query(preparedQuery);
            }
        };

        // Uses the gated conversations Dao, so this recount stops inside its query.
        Thread recounting = new Thread(
                () -> MessagesDaoUtil.calculateUnreadMessages(messages, conversations, none, null, null, HOST));
        recounting.start();
        // Waits up to ten seconds for the recount to reach the gate.
        assertTrue(inside.await(10, TimeUnit.SECONDS));
        Thread incrementing = new Thread(() -> MessagesDaoUtil.incrementUnreadMessages(1));
        incrementing.start();
        // Waits at most half a second, since the increment may still be waiting on the recount;
        // the gate opens either way.
        incrementing.join(500);
        gate.countDown();
        recounting.join();
        incrementing.join();
        // The recount of empty tables gives 0, so only the increment made during it can make the
        // final count 1.
        assertEquals(1, MessagesDaoUtil.getUnreadMessages());
    }

    /**
     * Same pairing as in ConversationsDaoUtilTest: an odd count or a non-String key throws, and a
     * repeated key keeps its last value.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
