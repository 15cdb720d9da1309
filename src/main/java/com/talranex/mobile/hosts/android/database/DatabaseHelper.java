/*
 * Opens the app's SQLite file through OrmLite, creates one table per entity class on first run,
 * and upgrades older schemas with a switch whose steps fall through. Each entity's DAO is fetched
 * lazily into a field and reused; the upgrade steps reset the user DAO field so it is fetched
 * again against rebuilt tables. On top of the DAOs sit the queries the sync code uses: the newest
 * updatedAt stamp across entity tables, the pending changes keyed by collection name, a count of
 * significant changes, and lookup of a DAO or a blank instance by type name. Wiping every table
 * also resets the sync-done flag in PrefsStore, so the next sync starts from scratch.
 */
package com.talranex.mobile.hosts.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.representations.AppUser;
import com.talranex.mobile.hosts.android.representations.Booking;
import com.talranex.mobile.hosts.android.representations.BookingMessage;
import com.talranex.mobile.hosts.android.representations.CancellationPolicy;
import com.talranex.mobile.hosts.android.representations.Comment;
import com.talranex.mobile.hosts.android.representations.Conversation;
import com.talranex.mobile.hosts.android.representations.Country;
import com.talranex.mobile.hosts.android.representations.DeletedItem;
import com.talranex.mobile.hosts.android.representations.FrozenAdditionalFee;
import com.talranex.mobile.hosts.android.representations.Message;
import com.talranex.mobile.hosts.android.representations.NewBookingMessage;
import com.talranex.mobile.hosts.android.representations.NewComment;
import com.talranex.mobile.hosts.android.representations.NewMessage;
import com.talranex.mobile.hosts.android.representations.NewRate;
import com.talranex.mobile.hosts.android.representations.NewRateTemplate;
import com.talranex.mobile.hosts.android.representations.NewUnavailability;
import com.talranex.mobile.hosts.android.representations.Property;
import com.talranex.mobile.hosts.android.representations.Rate;
import com.talranex.mobile.hosts.android.representations.RateTemplate;
import com.talranex.mobile.hosts.android.representations.Review;
import com.talranex.mobile.hosts.android.representations.SyncableEntity;
import com.talranex.mobile.hosts.android.representations.TenantInfoSheet;
import com.talranex.mobile.hosts.android.representations.Unavailability;
import com.talranex.mobile.hosts.android.representations.User;
import com.talranex.mobile.hosts.android.representations.VirtualUnavailability;
import com.talranex.mobile.hosts.android.util.PrefsStore;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Owns the database connection through OrmLiteSqliteOpenHelper and keeps one lazily fetched DAO
 * per entity table; callers are expected to go through the getters rather than the fields.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * onUpgrade only has steps for old versions 48 to 54, so raising this number needs a new case
     * at the end of the switch; any other old version gets every table dropped and recreated.
     */
    private static final int DATABASE_VERSION = 55;
    private static final String DATABASE_NAME = "ht_host.db";
    private static final String TAG = DatabaseHelper.class.getSimpleName();
    /**
     * Keys are exact, case-sensitive type names; only these six types can be resolved by
     * getDao(String) and getDummyInstance, and any other name yields null.
     */
    private static final HashMap<String, Class<? extends SyncableEntity>> syncableTypeMap;

    /**
     * Filled once when the class loads, before any instance can look a type up.
     */
    static
    {
        syncableTypeMap = new HashMap<String, Class<? extends SyncableEntity>>();
        syncableTypeMap.put("Rate", Rate.class);
        syncableTypeMap.put("Unavailability", Unavailability.class);
        syncableTypeMap.put("RateTemplate", RateTemplate.class);
        syncableTypeMap.put("Property", Property.class);
        syncableTypeMap.put("Review", Review.class);
        syncableTypeMap.put("Comment", Comment.class);
    }
    /**
     * Each DAO field starts null and is filled on the first call to its getter; a null field after
     * that means getDao threw and the next call will try again.
     */
    private Dao<AppUser, Long> appUserDao = null;
    private Dao<Property, Long> propertiesDao = null;
    private Dao<Booking, Long> bookingsDao = null;
    private Dao<TenantInfoSheet, Long> tenantInfoSheetsDao = null;
    private Dao<User, Long> usersDao = null;
    private Dao<Country, Long> countriesDao = null;
    private Dao<FrozenAdditionalFee, Long> frozenAdditionalFeesDao = null;
    private Dao<Unavailability, Long> unavailabilitiesDao = null;
    private Dao<Conversation, Long> conversationsDao = null;
    private Dao<Rate, Long> ratesDao = null;
    private Dao<RateTemplate, Long> rateTemplatesDao = null;
    private Dao<BookingMessage, Long> bookingMessagesDao = null;
    private Dao<Message, Long> messagesDao = null;
    private Dao<CancellationPolicy, Long> cancellationPoliciesDao = null;
    private Dao<Review, Long> reviewsDao = null;
    private Dao<Comment, Long> commentsDao = null;
    private Dao<NewMessage, Long> newMessagesDao = null;
    private Dao<NewComment, Long> newCommentsDao = null;
    private Dao<DeletedItem, Long> deletedItemsDao = null;
    private Dao<VirtualUnavailability, Long> virtualUnavailabilitiesDao = null;
    private Dao<NewBookingMessage, Long> newBookingMessagesDao = null;
    private Dao<NewUnavailability, Long> newUnavailabilitiesDao = null;
    private Dao<NewRate, Long> newRatesDao = null;
    private Dao<NewRateTemplate, Long> newRateTemplatesDao = null;
    /**
     * Needed for PrefsStore, AppUtils, string resources and the main looper used to show toasts
     * from onUpgrade.
     */
    private Context mContext = null;

    public DatabaseHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Creates the same tables that dropAll drops, in one pass; if a createTable call throws, the
     * tables after it are not created and the exception is dropped without logging.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, AppUser.class);
            TableUtils.createTable(connectionSource, Property.class);
            TableUtils.createTable(connectionSource, Booking.class);
            TableUtils.createTable(connectionSource, TenantInfoSheet.class);
            TableUtils.createTable(connectionSource, User.class);
            TableUtils.createTable(connectionSource, Country.class);
            TableUtils.createTable(connectionSource, FrozenAdditionalFee.class);
            TableUtils.createTable(connectionSource, Unavailability.class);
            TableUtils.createTable(connectionSource, Conversation.class);
            TableUtils.createTable(connectionSource, Rate.class);
            TableUtils.createTable(connectionSource, RateTemplate.class);
            TableUtils.createTable(connectionSource, BookingMessage.class);
            TableUtils.createTable(connectionSource, Message.class);
            TableUtils.createTable(connectionSource, CancellationPolicy.class);
            TableUtils.createTable(connectionSource, Review.class);
            TableUtils.createTable(connectionSource, Comment.class);
            TableUtils.createTable(connectionSource, NewMessage.class);
            TableUtils.createTable(connectionSource, NewComment.class);
            TableUtils.createTable(connectionSource, DeletedItem.class);
            TableUtils.createTable(connectionSource, VirtualUnavailability.class);
            TableUtils.createTable(connectionSource, NewBookingMessage.class);
            TableUtils.createTable(connectionSource, NewUnavailability.class);
            TableUtils.createTable(connectionSource, NewRate.class);
            TableUtils.createTable(connectionSource, NewRateTemplate.class);
        } catch (SQLException e) {}
    }

    /**
     * Runs each step from the old version onwards: starting at 52, steps 52, 53 and 54 run in
     * order. A failing step breaks out, and the code after the switch then wipes and recreates the
     * whole database instead of leaving it half upgraded.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, 
            int oldVersion, int newVersion) {
        // Tri-state flags: null means no step ran at all, false means a step failed, true means
        // the last step that ran succeeded.
        Boolean success = null;
        Boolean showMessage = null;
        
        // Steps fall through to the next one; a failed step stops the upgrade
        switch (oldVersion) {
            // Rate and RateTemplate are rebuilt empty; with ignoreErrors set, a missing table does
            // not make the drop throw.
            case 48:
                try {
                    TableUtils.dropTable(connectionSource, Rate.class, true);
                    TableUtils.dropTable(connectionSource, RateTemplate.class, true);
                    TableUtils.createTable(connectionSource, Rate.class);
                    TableUtils.createTable(connectionSource, RateTemplate.class);
                    success = true;
                    showMessage = true;
                } catch (SQLException e) {
                    Log.e(TAG, "Unable to upgrade database from version " + oldVersion + " to " +
                            "new " + newVersion + ", step 48");
                    success = false;
                    break;
                }
            case 49:
                try {
                    TableUtils.createTable(connectionSource, NewRate.class);
                    // Step 49 keeps the result of step 48, but when the upgrade begins here
                    // success is still null and becomes false; step 50 then sets it to true, so
                    // the final value always comes from the last step that ran.
                    success = (success == null) ? false : success;
                    showMessage = true;
                } catch (SQLException e) {
                    Log.e(TAG, "Unable to upgrade database from version " + oldVersion + " to new "
                            + newVersion + ", step 49");
                    success = false;
                    break;
                }
            case 50:
                try {
                    // Rebuilding the table loses every stored booking; they are only restored by a
                    // later sync, which the dropAll in step 51 also forces by resetting the sync
                    // flag.
                    TableUtils.dropTable(connectionSource, Booking.class, true);
                    TableUtils.createTable(connectionSource, Booking.class);
                    success = true;
                    showMessage = true;
                } catch (SQLException e) {
                    Log.e(TAG, "Unable to upgrade database from version " + oldVersion + " to new"
                            + " " + newVersion + ", step 50");
                    success = false;
                    break;
                }
            case 51:
                try {
                    // The columns are added first so that the existing user row can be read with
                    // the current AppUser mapping before every table is dropped.
                    getAppUserDao()
                            .executeRaw("ALTER TABLE `user` ADD COLUMN `creationUuid` VARCHAR;");
                    getAppUserDao().executeRaw("ALTER TABLE `user` ADD COLUMN " +
                            "`propertiesManagedExternally` INTEGER;");
                    // A query of its own: the DAO's shared query for all rows would keep this
                    // column order for later reads, after the table is rebuilt in another one.
                    AppUser existingUser = getAppUserDao().queryBuilder().queryForFirst();
                    // Cleared so that the getAppUserDao call after the tables are recreated
                    // fetches the DAO again instead of reusing the field set before the drop.
                    appUserDao = null;
                    // Drops every table, the user table included, and marks sync as not done;
                    // onCreate then rebuilds them all empty from the current mappings.
                    dropAll();
                    onCreate(database, connectionSource);
                    // A fresh install path or an empty user table gives null here, in which case
                    // the rebuilt user table stays empty.
                    if (existingUser != null) {
                        getAppUserDao().create(existingUser);
                    }
                    AppUtils.setCurrentUser(mContext, null);
                    // The DAO fetched to re-insert the user may hold cached objects from before
                    // the rebuild; clearing its cache and the field makes later reads go to the
                    // new table.
                    if (appUserDao != null) {
                        appUserDao.clearObjectCache();
                        appUserDao = null;
                    }
                    success = true;
                    showMessage = true;
                } catch (SQLException e) {
                    Log.e(TAG, "Unable to upgrade database from version " + oldVersion + " to new "
                            + newVersion + ", step 51");
                    success = false;
                    break;
                }
            case 52:
                try {
                    // Only the FrozenAdditionalFee table is rebuilt here; its rows are lost until
                    // the next sync.
                    TableUtils.dropTable(connectionSource, FrozenAdditionalFee.class, true);
                    TableUtils.createTable(connectionSource, FrozenAdditionalFee.class);
                    success = true;
                    showMessage = true;
                } catch (SQLException e) {
                    Log.e(TAG, "Unable to upgrade database from version " + oldVersion
                            + " to new " + newVersion + ", step 52");
                    success = false;
                    break;
                }
            case 53:
                try {
                    // Property rows are rebuilt empty; pending property edits not yet sent are
                    // dropped with them.
                    TableUtils.dropTable(connectionSource, Property.class, true);
                    TableUtils.createTable(connectionSource, Property.class);
                    success = true;
                    showMessage = true;
                } catch (SQLException e) {
                    Log.e(TAG, "Unable to upgrade database from version " + oldVersion + " to new "
                            + newVersion + ", step 53");
                    success = false;
                    break;
                }
            case 54:
                try {
                    // This step repeats step 51: add the column, keep the user, and rebuild every
                    // other table empty. When step 51 ran, the column is there already.
                    if (oldVersion > 51) {
                        getAppUserDao().executeRaw("ALTER TABLE `user` ADD COLUMN " +
                                "`propertiesManagedExternally` INTEGER;");
                    }
                    // Example with old version 53: step 51 was skipped, so the column was added
                    // just above and this read uses the current AppUser mapping on the altered
                    // table.
                    AppUser existingUser = getAppUserDao().queryBuilder().queryForFirst();
                    appUserDao = null;
                    dropAll();
                    onCreate(database, connectionSource);
                    if (existingUser != null) {
                        getAppUserDao().create(existingUser);
                    }
                    AppUtils.setCurrentUser(mContext, null);
                    if (appUserDao != null) {
                        appUserDao.clearObjectCache();
                        appUserDao = null;
                    }
                    success = true;
                    showMessage = true;
                } catch (SQLException e) {
                    Log.e(TAG, "Unable to upgrade database from version " + oldVersion + " to new "
                            + newVersion + ", step 54");
                    // No break is needed here since this is the last step; control leaves the
                    // switch either way.
                    success = false;
                }
        }

        // Both flags stay null only when the old version matched no case, for example 47 or 55;
        // the else branch below then rebuilds everything.
        if (success == null && showMessage == null) {
            Log.wtf(TAG, "Could not find a script to upgrade from " + oldVersion + " to " + newVersion);
        }

        // Compares the unboxed value only after the null check, since unboxing a null Boolean
        // would throw.
        if (success != null && success == true) {
            Log.i(TAG, "Updated database from version " + oldVersion + " to " + newVersion);
            // Every step that sets success to true also sets showMessage to true, so this branch
            // runs after any successful upgrade.
            if (showMessage == null || showMessage == true) {
                // Every step drops stored data, so the signed-in session is cleared to match the
                // emptied tables.
                AppUtils.clearSession(mContext, false, false);
                // Toasts need a looper thread, and onUpgrade runs on whichever thread first opens
                // the database, so the message is posted to the main looper.
                new Handler(mContext.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(mContext,
                                mContext.getResources().getString(R.string.db_corrupted_title),
                                Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        // The same long toast is queued a second time, so the message is shown
                        // twice in a row.
                        toast = Toast.makeText(mContext,
                                mContext.getResources().getString(R.string.db_corrupted_title),
                                Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
            }
        } else {
            // Reached when a step failed (success false) or no step matched (success null); the
            // database is rebuilt empty rather than left in an unknown schema.
            Log.i(TAG, "Success == " + success + ", dumping everything!");
            try {
                // Also resets the sync-done flag, so the app will fetch all data again on its next
                // sync.
                dropAll();
                onCreate(database, connectionSource);
                // The db_corrupted_text message is shown here, unlike the db_corrupted_title
                // message after a successful upgrade.
                new Handler(mContext.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(mContext,
                                mContext.getResources().getString(R.string.db_corrupted_text),
                                Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        toast = Toast.makeText(mContext,
                                mContext.getResources().getString(R.string.db_corrupted_text),
                                Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
            } catch (SQLException e) {
                // If even the wipe fails, only a log line is written and the database stays as the
                // failed steps left it.
                Log.e(TAG, "Unable to upgrade database from version " + oldVersion
                        + " to new " + newVersion);
            }
        }
    }

    /**
     * Must run with the same class list as onCreate; a table not dropped here would survive a wipe
     * with its old schema, and a recreated one would fail with an already-existing table.
     */
    private void dropAll() throws SQLException {
        // Reset first so that a wipe always forces a full sync, even if a drop below throws
        // partway.
        PrefsStore.setSyncDone(mContext, false);
        // The true argument is OrmLite's ignoreErrors, so a table that does not exist yet does not
        // stop the wipe.
        TableUtils.dropTable(connectionSource, AppUser.class, true);
        TableUtils.dropTable(connectionSource, Booking.class, true);
        TableUtils.dropTable(connectionSource, Property.class, true);
        TableUtils.dropTable(connectionSource, TenantInfoSheet.class, true);
        TableUtils.dropTable(connectionSource, User.class, true);
        TableUtils.dropTable(connectionSource, Country.class, true);
        TableUtils.dropTable(connectionSource, FrozenAdditionalFee.class, true);
        TableUtils.dropTable(connectionSource, Unavailability.class, true);
        TableUtils.dropTable(connectionSource, Conversation.class, true);
        TableUtils.dropTable(connectionSource, Rate.class, true);
        TableUtils.dropTable(connectionSource, RateTemplate.class, true);
        TableUtils.dropTable(connectionSource, BookingMessage.class, true);
        TableUtils.dropTable(connectionSource, Message.class, true);
        TableUtils.dropTable(connectionSource, CancellationPolicy.class, true);
        TableUtils.dropTable(connectionSource, Review.class, true);
        TableUtils.dropTable(connectionSource, Comment.class, true);
        TableUtils.dropTable(connectionSource, NewMessage.class, true);
        TableUtils.dropTable(connectionSource, DeletedItem.class, true);
        TableUtils.dropTable(connectionSource, VirtualUnavailability.class, true);
        TableUtils.dropTable(connectionSource, NewComment.class, true);
        TableUtils.dropTable(connectionSource, NewBookingMessage.class, true);
        TableUtils.dropTable(connectionSource, NewUnavailability.class, true);
        TableUtils.dropTable(connectionSource, NewRate.class, true);
        TableUtils.dropTable(connectionSource, NewRateTemplate.class, true);
    }

    /**
     * A method that implicitly inits all the daos (by calling the getters) managed by this class.
     */
    public void warmUpDaos() {
        // DAOs not fetched here, such as those for deleted items, new unavailabilities, new rates
        // and new rate templates, are still created on first use by their getters; a getter
        // failure stops the remaining getters silently.
        try {
            getAppUserDao();
            getConversationsDao();
            getBookingsDao();
            getPropertiesDao();
            getMessagesDao();
            getBookingMessagesDao();
            getCountriesDao();
            getUsersDao();
            getTenantInfoSheetsDao();
            getFrozenAdditionalFeesDao();
            getCommentsDao();
            getReviewsDao();
            getCancellationPoliciesDao();
            getRatesDao();
            getRateTemplatesDao();
            getUnavailabilitiesDao();
            getVirtualUnavailabilitiesDao();
            getNewMessagesDao();
            getNewCommentsDao();
            getNewBookingMessagesDao();
        } catch (Exception e) {
            // Do nothing, call only to dao getters
        }
    }

    /**
     * Clear all tables except the app user table
     * @return true if the database has been successfully cleared
     */
    public boolean clearTables() {
        // Stays false unless every clear below succeeds; tables cleared before a failing one
        // remain cleared.
        boolean success = false;
        try {
            // AppUser is left out so the signed-in user survives; unlike dropAll, the sync-done
            // flag is not touched and the schema is kept.
            TableUtils.clearTable(connectionSource, Booking.class);
            TableUtils.clearTable(connectionSource, Property.class);
            TableUtils.clearTable(connectionSource, TenantInfoSheet.class);
            TableUtils.clearTable(connectionSource, User.class);
            TableUtils.clearTable(connectionSource, Country.class);
            TableUtils.clearTable(connectionSource, FrozenAdditionalFee.class);
            TableUtils.clearTable(connectionSource, Unavailability.class);
            TableUtils.clearTable(connectionSource, Conversation.class);
            TableUtils.clearTable(connectionSource, Rate.class);
            TableUtils.clearTable(connectionSource, RateTemplate.class);
            TableUtils.clearTable(connectionSource, BookingMessage.class);
            TableUtils.clearTable(connectionSource, Message.class);
            TableUtils.clearTable(connectionSource, CancellationPolicy.class);
            TableUtils.clearTable(connectionSource, Review.class);
            TableUtils.clearTable(connectionSource, Comment.class);
            TableUtils.clearTable(connectionSource, NewMessage.class);
            TableUtils.clearTable(connectionSource, NewComment.class);
            TableUtils.clearTable(connectionSource, DeletedItem.class);
            TableUtils.clearTable(connectionSource, VirtualUnavailability.class);
            TableUtils.clearTable(connectionSource, NewBookingMessage.class);
            TableUtils.clearTable(connectionSource, NewUnavailability.class);
            TableUtils.clearTable(connectionSource, NewRate.class);
            TableUtils.clearTable(connectionSource, NewRateTemplate.class);
            // Only reached after all 23 clears succeeded.
            success = true;
        } catch (SQLException e) {}
        return success;
    }


    /*** Object getters methods ***/

    public Dao<AppUser, Long> getAppUserDao() {
        // Every getter below follows this pattern: fetch once through OrmLite's getDao, keep the
        // result in the field, and return null if the fetch throws, retrying on the next call.
        if (appUserDao == null) {
            try {
                appUserDao = getDao(AppUser.class);
            } catch (SQLException e) {}
        }
        return appUserDao;
    }

    /**
     * Also chosen by getDao(Property) in the private dispatcher, so getLatestUpdateAtDate and the
     * sync queries share this instance.
     */
    public Dao<Property, Long> getPropertiesDao() {
        if (propertiesDao == null) {
            try {
                propertiesDao = getDao(Property.class);
            } catch (SQLException e) {}
        }
        return propertiesDao;
    }

    public Dao<Booking, Long> getBookingsDao() {
        if (bookingsDao == null) {
            try {
                bookingsDao = getDao(Booking.class);
            } catch (SQLException e) {}
        }
        return bookingsDao;
    }

    public Dao<TenantInfoSheet, Long> getTenantInfoSheetsDao() {
        if (tenantInfoSheetsDao == null) {
            try {
                tenantInfoSheetsDao = getDao(TenantInfoSheet.class);
            } catch (SQLException e) {}
        }
        return tenantInfoSheetsDao;
    }

    public Dao<User, Long> getUsersDao() {
        if (usersDao == null) {
            try {
                usersDao = getDao(User.class);
            } catch (SQLException e) {}
        }
        return usersDao;
    }

    public Dao<Country, Long> getCountriesDao() {
        if (countriesDao == null) {
            try {
                countriesDao = getDao(Country.class);
            } catch (SQLException e) {}
        }
        return countriesDao;
    }

    public Dao<FrozenAdditionalFee, Long> getFrozenAdditionalFeesDao() {
        if (frozenAdditionalFeesDao == null) {
            try {
                frozenAdditionalFeesDao = getDao(FrozenAdditionalFee.class);
            } catch (SQLException e) {}
        }
        return frozenAdditionalFeesDao;
    }

    public Dao<Unavailability, Long> getUnavailabilitiesDao() {
        if (unavailabilitiesDao == null) {
            try {
                unavailabilitiesDao = getDao(Unavailability.class);
            } catch (SQLException e) {}
        }
        return unavailabilitiesDao;
    }

    public Dao<Conversation, Long> getConversationsDao() {
        if (conversationsDao == null) {
            try {
                conversationsDao = getDao(Conversation.class);
            } catch (SQLException e) {}
        }
        return conversationsDao;
    }

    /**
     * Shared by the sync queries and getDao for Rate objects; getDao("Rate") fetches through
     * OrmLite directly rather than through this field.
     */
    public Dao<Rate, Long> getRatesDao() {
        if (ratesDao == null) {
            try {
                ratesDao = getDao(Rate.class);
            } catch (SQLException e) {}
        }
        return ratesDao;
    }

    public Dao<RateTemplate, Long> getRateTemplatesDao() {
        if (rateTemplatesDao == null) {
            try {
                rateTemplatesDao = getDao(RateTemplate.class);
            } catch (SQLException e) {}
        }
        return rateTemplatesDao;
    }

    public Dao<BookingMessage, Long> getBookingMessagesDao() {
        if (bookingMessagesDao == null) {
            try {
                bookingMessagesDao = getDao(BookingMessage.class);
            } catch (SQLException e) {}
        }
        return bookingMessagesDao;
    }

    public Dao<Message, Long> getMessagesDao() {
        if (messagesDao == null) {
            try {
                messagesDao = getDao(Message.class);
            } catch (SQLException e) {}
        }
        return messagesDao;
    }

    public Dao<CancellationPolicy, Long> getCancellationPoliciesDao() {
        if (cancellationPoliciesDao == null) {
            try {
                cancellationPoliciesDao = getDao(CancellationPolicy.class);
            } catch (SQLException e) {}
        }
        return cancellationPoliciesDao;
    }

    public Dao<Review, Long> getReviewsDao() {
        if (reviewsDao == null) {
            try {
                reviewsDao = getDao(Review.class);
            } catch (SQLException e) {}
        }
        return reviewsDao;
    }

    public Dao<Comment, Long> getCommentsDao() {
        if (commentsDao == null) {
            try {
                commentsDao = getDao(Comment.class);
            } catch (SQLException e) {}
        }
        return commentsDao;
    }

    public Dao<NewMessage, Long> getNewMessagesDao() {
        if (newMessagesDao == null) {
            try {
                newMessagesDao = getDao(NewMessage.class);
            } catch (SQLException e) {}
        }
        return newMessagesDao;
    }

    public Dao<NewComment, Long> getNewCommentsDao() {
        if (newCommentsDao == null) {
            try {
                newCommentsDao = getDao(NewComment.class);
            } catch (SQLException e) {}
        }
        return newCommentsDao;
    }

    /**
     * Not fetched by warmUpDaos, so the first call here creates it.
     */
    public Dao<DeletedItem, Long> getDeletedItemsDao() {
        if (deletedItemsDao == null) {
            try {
                deletedItemsDao = getDao(DeletedItem.class);
            } catch (SQLException e) {}
        }
        return deletedItemsDao;
    }

    public Dao<VirtualUnavailability, Long> getVirtualUnavailabilitiesDao() {
        if (virtualUnavailabilitiesDao == null) {
            try {
                virtualUnavailabilitiesDao = getDao(VirtualUnavailability.class);
            } catch (SQLException e) {}
        }
        return virtualUnavailabilitiesDao;
    }

    public Dao<NewBookingMessage, Long> getNewBookingMessagesDao() {
        if (newBookingMessagesDao == null) {
            try {
                newBookingMessagesDao = getDao(NewBookingMessage.class);
            } catch (SQLException e) {}
        }
        return newBookingMessagesDao;
    }

    public Dao<NewUnavailability, Long> getNewUnavailabilitiesDao() {
        if (newUnavailabilitiesDao == null) {
            try {
                newUnavailabilitiesDao = getDao(NewUnavailability.class);
            } catch (SQLException e) {}
        }
        return newUnavailabilitiesDao;
    }

    public Dao<NewRate, Long> getNewRatesDao() {
        if (newRatesDao == null) {
            try {
                newRatesDao = getDao(NewRate.class);
            } catch (SQLException e) {}
        }
        return newRatesDao;
    }

    public Dao<NewRateTemplate, Long> getNewRateTemplatesDao() {
        if (newRateTemplatesDao == null) {
            try {
                newRateTemplatesDao = getDao(NewRateTemplate.class);
            } catch (SQLException e) {}
        }
        return newRateTemplatesDao;
    }

    /**
     * Returns the newest updatedAt among the stored user and the twelve entity tables listed
     * below, or null when none has a stamp; Review, Comment and the New tables are not consulted.
     */
    public Date getLatestUpdateAtDate() {
        Date latestUpdatedAt = null;
        try {
            // Take into account also the AppUser object, when one is stored
            AppUser appUser = AppUserDaoUtil.getAppUser(getAppUserDao());
            // A missing user contributes null, which getLatestDate treats as older than any date.
            Date latestDate = appUser != null ? appUser.getUpdatedAt() : null;
            // Each call folds one table's newest stamp into the running maximum, so the order of
            // the calls does not change the result.
            latestDate = getLatestDate(
                    getObjectWithLatestUpdateAt(new Property()), latestDate);
            latestDate = getLatestDate(
                    getObjectWithLatestUpdateAt(new Booking()), latestDate);
            latestDate = getLatestDate(
                    getObjectWithLatestUpdateAt(new TenantInfoSheet()), latestDate);
            latestDate = getLatestDate(
                    getObjectWithLatestUpdateAt(new User()), latestDate);
            latestDate = getLatestDate(
                    getObjectWithLatestUpdateAt(new Country()), latestDate);
            latestDate = getLatestDate(
                    getObjectWithLatestUpdateAt(new FrozenAdditionalFee()), latestDate);
            latestDate = getLatestDate(
                    getObjectWithLatestUpdateAt(new Unavailability()), latestDate);
            latestDate = getLatestDate(
                    getObjectWithLatestUpdateAt(new Conversation()), latestDate);
            latestDate = getLatestDate(
                    getObjectWithLatestUpdateAt(new Rate()), latestDate);
            latestDate = getLatestDate(
                    getObjectWithLatestUpdateAt(new RateTemplate()), latestDate);
            latestDate = getLatestDate(
                    getObjectWithLatestUpdateAt(new BookingMessage()), latestDate);
            latestDate = getLatestDate(
                    getObjectWithLatestUpdateAt(new Message()), latestDate);
            // Assigned only here, so an SQLException from any earlier query makes the method
            // return null even if some dates were already found.
            latestUpdatedAt = getLatestDate(
                    getObjectWithLatestUpdateAt(new CancellationPolicy()), latestDate);
        } catch (SQLException e) {}
        return latestUpdatedAt;
    }

    /**
     * Get a map with all the pending updates.
     */
    public Map<String, List<SyncableEntity>> getChanges() {
        // Keys are the collection names the sync code sends; each list holds that type's updated
        // entities.
        Map<String, List<SyncableEntity>> changes;
        try {
            changes = new HashMap<String, List<SyncableEntity>>(6);
            // The lists come from SyncablesDaoUtil.getUpdatedSyncables; the call order only
            // affects which query runs first.
            changes.put("bookings", SyncablesDaoUtil.getUpdatedSyncables(getBookingsDao()));
            changes.put("booking_messages",
                    SyncablesDaoUtil.getUpdatedSyncables(getBookingMessagesDao()));
            changes.put("unavailabilities",
                    SyncablesDaoUtil.getUpdatedSyncables(getUnavailabilitiesDao()));
            changes.put("rates", SyncablesDaoUtil.getUpdatedSyncables(getRatesDao()));
            changes.put("rate_templates",
                    SyncablesDaoUtil.getUpdatedSyncables(getRateTemplatesDao()));
            changes.put("properties", SyncablesDaoUtil.getUpdatedSyncables(getPropertiesDao()));
            changes.put("messages", SyncablesDaoUtil.getUpdatedSyncables(getMessagesDao()));
            changes.put("conversations",
                    SyncablesDaoUtil.getUpdatedSyncables(getConversationsDao()));
        } catch (SQLException e) {
            // Any failed query gives null instead of a partial map, so callers cannot mistake
            // missing types for having no changes.
            changes = null;
        }
        return changes;
    }

    /**
     * Unlike getChanges, a failed query is thrown to the caller instead of being turned into a
     * default value.
     */
    public long getSignificantChangesCount() throws SQLException {
        long changesCount = 0;
        // New messages, comments and booking messages each count once per pending item, by the
        // size of their list.
        changesCount += AppUtils.sizeOf(NewMessagesDaoUtil.getNewMessages(getNewMessagesDao()));
        changesCount += AppUtils.sizeOf(NewCommentsDaoUtil.getNewComments(getNewCommentsDao()));
        changesCount += AppUtils.sizeOf(NewBookingMessagesDaoUtil.
                getNewBookingMessages(getNewBookingMessagesDao()));
        // The eight syncable types use the count from SyncablesDaoUtil, added on top of the
        // pending-item counts.
        changesCount += SyncablesDaoUtil.getSignificantChangesCount(getBookingsDao());
        changesCount += SyncablesDaoUtil.getSignificantChangesCount(getBookingMessagesDao());
        changesCount += SyncablesDaoUtil.getSignificantChangesCount(getUnavailabilitiesDao());
        changesCount += SyncablesDaoUtil.getSignificantChangesCount(getRatesDao());
        changesCount += SyncablesDaoUtil.getSignificantChangesCount(getRateTemplatesDao());
        changesCount += SyncablesDaoUtil.getSignificantChangesCount(getPropertiesDao());
        changesCount += SyncablesDaoUtil.getSignificantChangesCount(getMessagesDao());
        changesCount += SyncablesDaoUtil.getSignificantChangesCount(getConversationsDao());
        return changesCount;
    }

    /**
     * Returns the later of two dates, with null treated as older than any date.
     */
    private Date getLatestDate(Date dateA, Date dateB) {
        // Example: A = 10:00, B = 09:00 gives A; A = 09:00, B = 10:00 gives B; equal dates give B;
        // A null gives B, which may itself be null; B null with A set gives A.
        if (dateA == null || (dateB != null && !dateA.after(dateB))) {
            return dateB;
        } else {
            return dateA;
        }
    }

    /**
     * The argument is a blank instance whose only role is to pick the DAO by its runtime class;
     * its fields are never read.
     */
    private <T extends SyncableEntity> Date getObjectWithLatestUpdateAt(T syncable)
            throws SQLException {
        // Resolved by exact class through the private dispatcher below.
        Dao<T, Long> dao = getDao(syncable);
        QueryBuilder<T, Long> queryBuilder = dao.queryBuilder();
        // Rows with a null updatedAt are skipped, so a table whose rows all lack a stamp yields
        // null rather than an arbitrary row.
        queryBuilder.where().isNotNull("updatedAt");
        // Descending order with a limit of one leaves the row with the newest stamp at the head of
        // the list.
        queryBuilder.orderBy("updatedAt", false);
        queryBuilder.limit(1L);
        PreparedQuery<T> preparedQuery = queryBuilder.prepare();
        List<T> objectsList = dao.query(preparedQuery);
        SyncableEntity result = null;
        if (objectsList != null && objectsList.size() > 0) {
            result = objectsList.get(0);
        }
        // An empty table yields null, which getLatestDate then ignores.
        return result != null ? result.getUpdatedAt() : null;
    }

    /**
     * Maps an instance to the matching lazily cached DAO by its class, giving null for any class
     * not listed here.
     */
    private <T extends SyncableEntity> Dao<T, Long> getDao(T syncable) {
        // The comparisons use ==, so only the exact class matches; a subclass of Property, for
        // example, gets null.
        Class entityClass = syncable.getClass();
        Dao<T, Long> syncableDao = null;
        // The cast is unchecked but holds, since each branch returns the DAO for the same class it
        // tested.
        if (entityClass == AppUser.class) {
            syncableDao = (Dao<T, Long>)getAppUserDao();
        } else if (entityClass == Property.class) {
            syncableDao = (Dao<T, Long>)getPropertiesDao();
        } else if (entityClass == Booking.class) {
            syncableDao = (Dao<T, Long>)getBookingsDao();
        } else if (entityClass == TenantInfoSheet.class) {
            syncableDao = (Dao<T, Long>)getTenantInfoSheetsDao();
        } else if (entityClass == User.class) {
            syncableDao = (Dao<T, Long>)getUsersDao();
        } else if (entityClass == Country.class) {
            syncableDao = (Dao<T, Long>)getCountriesDao();
        } else if (entityClass == FrozenAdditionalFee.class) {
            syncableDao = (Dao<T, Long>)getFrozenAdditionalFeesDao();
        } else if (entityClass == Unavailability.class) {
            syncableDao = (Dao<T, Long>)getUnavailabilitiesDao();
        } else if (entityClass == Conversation.class) {
            syncableDao = (Dao<T, Long>)getConversationsDao();
        } else if (entityClass == Rate.class) {
            syncableDao = (Dao<T, Long>)getRatesDao();
        } else if (entityClass == RateTemplate.class) {
            syncableDao = (Dao<T, Long>)getRateTemplatesDao();
        } else if (entityClass == BookingMessage.class) {
            syncableDao = (Dao<T, Long>)getBookingMessagesDao();
        } else if (entityClass == Message.class) {
            syncableDao = (Dao<T, Long>)getMessagesDao();
        } else if (entityClass == CancellationPolicy.class) {
            syncableDao = (Dao<T, Long>)getCancellationPoliciesDao();
        }
        // Null when no branch matched or when the matching getter itself failed.
        return syncableDao;
    }

    /**
     * Get the DAO for accessing a syncable of a given type in the database. Use a syncable type
     * name such as "Rate" or "Property".
     *
     * @param syncableType type of the syncable for which a DAO should be obtained
     * @return {@link Dao} for the syncable type, or <code>null</code> if none is found
     */
    public <T extends SyncableEntity> Dao<T, Long> getDao(String syncableType) {
        Dao<T, Long> syncableDao = null;
        // A name not in the map, for example "Booking" or "rate", leaves the result null.
        Class syncableClass = syncableTypeMap.get(syncableType);
        if (syncableClass != null) {
            try {
                // Uses OrmLite's inherited getDao(Class) directly instead of the lazy fields; a
                // failure here is swallowed and null is returned.
                syncableDao = getDao(syncableClass);
            } catch (SQLException ex) {

            }
        }
        return syncableDao;
    }

    /**
     * Get an instance of a syncable object of the given type and id.
     *
     * @param syncableType type of the syncable
     * @param id id of the syncable
     * @return an instance of the syncable of the given type and id, or <code>null</code> if one
     *         could not be created
     */
    @SuppressWarnings("unchecked")
    public <T extends SyncableEntity> T getDummyInstance(String syncableType, long id) {
        // Uses the same six-entry map as getDao(String), so only those type names can produce an
        // instance.
        Class syncableClass = syncableTypeMap.get(syncableType);
        T syncableInstance = null;
        if (syncableClass != null) {
            try {
                // Needs a public constructor taking a single long; a type without one, or a
                // constructor that throws, makes the method return null.
                syncableInstance = (T) syncableClass.getConstructor(long.class).newInstance(id);
            } catch (Exception ex) {

            }
        }
        return syncableInstance;
    } 

}
