package com.talranex.mobile.hosts.android.database;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.talranex.mobile.hosts.android.representations.Conversation;
import com.talranex.mobile.hosts.android.representations.Message;
import com.talranex.mobile.hosts.android.representations.SyncableEntity;
import com.talranex.mobile.hosts.android.services.SyncDataService;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Utils for managing syncable data access objects.
 */
@SuppressWarnings("boxing")
public class SyncablesDaoUtil {

    private static final String TAG = SyncablesDaoUtil.class.getSimpleName();

    private static final Executor executor = Executors.newFixedThreadPool(2);

    /**
     * Generic add for all the entities that extend SyncableEntity.
     *
     * @param <T>
     *            - the entity type
     * @param dao
     *            - dao to be used for entity storage
     * @param syncable
     *            - the syncable
     * @return - the number of added rows
     * @throws SQLException
     *             if the entity could not be added
     */
    public static <T extends SyncableEntity> int createSyncable(final Dao<T, Long> dao, final T syncable) throws SQLException {
        return dao.create(syncable);
    }

    /**
     * Generic update for all the entities that extend SyncableEntity.
     *
     * @param dao
     *            - dao to be used for entity storage
     * @param syncable
     *            - the syncable
     * @param <T>
     *            - the entity type
     * @return - the number of updated rows
     * @throws SQLException
     *             if the entity could not be updated
     */
    public static <T extends SyncableEntity> int updateSyncable(final Dao<T, Long> dao, final T syncable) throws SQLException {
        final T existing = dao.queryForId(syncable.getServerId());
        if (existing == null) {
            return createSyncable(dao, syncable);
        } else if (existing.getUpdatedAt() != null && syncable.getUpdatedAt() != null && !existing.getUpdatedAt().before(syncable.getUpdatedAt())) {
            /* No update neccesary */
            return 0;
        } else if (existing.getzSyncModifiedDate() != null && syncable.getzSyncModifiedDate() != null
                && existing.getzSyncModifiedDate().getTime() > syncable.getzSyncModifiedDate().getTime()) {
            /* Newer syncable already available */
            return 0;
        }
        return dao.update(syncable);
    }

    /**
     * Generic delete for all the entities that extend SyncableEntity.
     *
     * @param <T>
     *            - the entity type
     * @param dao
     *            - dao to be used for entity storage
     * @param syncable
     *            - the syncable
     * @return - the number of deleted rows
     * @throws SQLException
     *             if the entity could not be deleted
     */
    public static <T extends SyncableEntity> int deleteSyncable(final Dao<T, Long> dao, final T syncable) throws SQLException {
        return dao.delete(syncable);
    }

    /**
     * Generic method for getting all updated entities that extend SyncableEntity.
     *
     * @param <T>
     *            - the entity type
     * @param dao
     *            - dao to be used for entity storage
     * @return a List of the syncables that were modified locally
     * @throws SQLException
     *             if the entities could not be retrieved from the database.
     */
    public static <T extends SyncableEntity> List<SyncableEntity> getUpdatedSyncables(final Dao<T, Long> dao) throws SQLException {
        @SuppressWarnings("unchecked")
        final Dao<SyncableEntity, Long> syncableDao = (Dao<SyncableEntity, Long>) dao;
        final QueryBuilder<SyncableEntity, Long> queryBuilder = syncableDao.queryBuilder();
        final Where<SyncableEntity, Long> where = queryBuilder.where();
        where.eq("zSyncModifiedLocally", true);
        return queryBuilder.query();
    }

    /**
     * Update an object (sync with the server in progress) and ask the sync process to sync.
     *
     * @param <T>
     *            - entity type
     * @param sobjDao
     *            - entity dao
     * @param sobj
     *            - entity to be updated.
     * @param cont
     *            - application context
     */
    public static <T extends SyncableEntity> void updateAndSync(final Dao<T, Long> sobjDao, final T sobj, final Context cont) {
        sobj.setzSyncModifiedLocally(true);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean status = false;
                try {
                    final int res = sobjDao.update(sobj);
                    status = (res > 0);
                } catch (final SQLException e) {
                }
                if (status) {
                    final Intent syncService = new Intent(cont, SyncDataService.class);
                    syncService.putExtra("com.talranex.mobile.hosts.android.EXTRA_MULTIPLE_TRIALS", false);
                    cont.startService(syncService);
                }
            }
        });
    }

    /**
     * Update an object WITHOUT asking the sync service to sync.
     *
     * @param <T>
     *            - entity type
     * @param sobjDao
     *            - entity dao
     * @param sobj
     *            - entity to be updated.
     * @param cont
     *            - application context
     */
    public static <T extends SyncableEntity> void updateWithoutSync(final Dao<T, Long> sobjDao, final T sobj, final Context cont) {
        sobj.setzSyncModifiedLocally(true);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    sobjDao.update(sobj);
                } catch (final SQLException e) {
                }
            }
        });
    }

    /**
     * Update an object WITHOUT changing anything else.
     *
     * @param <T>  entity type
     * @param sobjDao entity dao
     * @param sobj entity to be updated.
     */
    public static <T extends SyncableEntity> void updateWithoutChanging(final Dao<T, Long> sobjDao, final T sobj) {
        try {
            sobjDao.update(sobj);
        } catch (final SQLException e) {
        }
    }

    /**
     * Update and syncs an object
     *
     * @param <T>         - entity type
     * @param sobjDao     - dao
     * @param sobjs       - an array of objects to be updated.
     * @param cont        - application context
     */
    public static <T extends SyncableEntity> void updateAndSync(final Dao<T, Long> sobjDao, final List<T> sobjs, final Context cont) {
        for (final T s : sobjs) {
            s.setzSyncModifiedLocally(true);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int updateCount = 0;
                for (final T sobj : sobjs) {
                    try {
                        if (sobjDao.update(sobj) > 0) {
                            ++updateCount;
                        } else {
                            break;
                        }
                    } catch (final SQLException e) {
                        break;
                    }
                }
                if (updateCount > 0) {
                    final Intent syncService = new Intent(cont, SyncDataService.class);
                    syncService.putExtra("com.talranex.mobile.hosts.android.EXTRA_MULTIPLE_TRIALS", false);
                    cont.startService(syncService);
                }
            }
        });
    }

    /**
     * Update and DO NOT sync an object.
     *
     * @param <T>         - entity type
     * @param sobjDao     - dao
     * @param sobjs       - an array of objects to be updated.
     * @param cont        - application context
     * @param sendBroadcast True to recalculate the unread counts and send a BADGE_RECOUNT broadcast after updating
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static <T extends SyncableEntity> void updateWithoutSync(final Dao<T, Long> sobjDao, final List<T> sobjs, final Context cont,
            final boolean sendBroadcast) {
        for (final T s : sobjs) {
            s.setzSyncModifiedLocally(true);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (final T sobj : sobjs) {
                    try {
                        sobjDao.update(sobj);
                    } catch (final SQLException e) {
                        break;
                    }
                }
                if (sendBroadcast) {
                    final DatabaseHelper dbHelper = OpenHelperManager.getHelper(cont, DatabaseHelper.class);
                    // Recalculate the unread counts shown on the badges
                    final long currUserId = AppUtils.getCurrentUser(cont).getServerId();
                    final Dao propertyDao = dbHelper.getPropertiesDao();
                    final Dao bookingDao = dbHelper.getBookingsDao();
                    final Dao<Conversation, Long> conversationsDao = dbHelper.getConversationsDao();
                    final Dao<Message, Long> messageDao = dbHelper.getMessagesDao();
                    final Dao bookingMessageDao = dbHelper.getBookingMessagesDao();
                    Map properties;
                    Map bookings;
                    Map bookingMessages;
                    try {
                        properties = SyncablesDaoUtil.getIdEntityMap(propertyDao);
                        bookings = getIdEntityMap(bookingDao);
                        bookingMessages = getIdEntityMap(bookingMessageDao);
                    } catch (final SQLException e) {
                        OpenHelperManager.releaseHelper();
                        return;
                    }
                    MessagesDaoUtil.calculateUnreadMessages(messageDao, conversationsDao, properties, bookings, bookingMessages, currUserId);
                    MessagesDaoUtil.calculateUnreadReviews(messageDao, currUserId);
                    ConversationsDaoUtil.calculateUnreadNewBookings(conversationsDao, properties, bookings, messageDao, currUserId);
                    ConversationsDaoUtil.calculateUnreadConfirmedBookings(conversationsDao, properties, bookings, messageDao, currUserId);
                    ConversationsDaoUtil.calculateUnreadExpiredBookings(conversationsDao, properties, bookings, messageDao, currUserId);
                    ConversationsDaoUtil.calculateUnreadNewEnquiries(conversationsDao, properties, bookings, bookingMessages, messageDao, currUserId);
                    ConversationsDaoUtil.calculateUnreadConfirmedEnquiries(conversationsDao, properties, bookingMessages, messageDao, currUserId);
                    ConversationsDaoUtil.calculateUnreadDeniedEnquiries(conversationsDao, properties, bookingMessages, messageDao, currUserId);
                    final Intent intent = new Intent("com.talranex.mobile.hosts.android.action.BADGE_RECOUNT");
                    LocalBroadcastManager.getInstance(cont).sendBroadcast(intent);
                    OpenHelperManager.releaseHelper();
                }
            }
        });
    }

    /**
     * Update and syncs an object
     *
     * @param sobjDao
     *            dao array, must be of the same length as sobj
     * @param sobj
     *            array o objects to be updated.
     * @param cont
     *            - application context
     */
    @SuppressWarnings("unchecked")
    public static void updateAndSync(final Dao<SyncableEntity, Long>[] sobjDao, final SyncableEntity[] sobj, final Context cont) {
        if (sobjDao.length != sobj.length) {
            throw new IllegalArgumentException("sobjDao and sobj must have same lenght");
        }
        for (int i = 0; i < sobj.length; ++i) {
            sobj[i].setzSyncModifiedLocally(true);
        }
        executor.execute(new Runnable() {

            @Override
            public void run() {
                int updateCount = 0;
                for (int i = 0; i < sobj.length; ++i) {
                    final SyncableEntity s = sobj[i];
                    try {
                        if (sobjDao[i].update(s) > 0) {
                            ++updateCount;
                        } else {
                            break;
                        }
                    } catch (final SQLException e) {
                        break;
                    }
                }
                if (updateCount > 0) {
                    final Intent syncService = new Intent(cont, SyncDataService.class);
                    syncService.putExtra("com.talranex.mobile.hosts.android.EXTRA_MULTIPLE_TRIALS", false);
                    cont.startService(syncService);
                }
            }
        });
    }

    /**
     * Get a Map from the list of local ServerIDs -> SyncableEntity
     *
     * @param <T>
     *            - entity type
     * @param sobjDao
     *            - dao
     * @param serverIds
     *            - the local IDs; when none are given, all entities are returned
     * @return a Map of serverIDs -> Syncabe entity
     * @throws SQLException
     *             whan the objects could not be read from the database.
     */
    public static <T extends SyncableEntity> Map<Long, T> getIdEntityMap(final Dao<T, Long> sobjDao, final Long... serverIds) throws SQLException {
        final QueryBuilder<T, Long> query = sobjDao.queryBuilder();
        final int length = serverIds.length;
        if (length > 1) {
            final Where<T, Long> where = query.where();
            for (int i = 0; i < length; ++i) {
                where.eq("serverId", serverIds[i]);
            }
            where.or(length);
        } else if (length == 1) {
            query.where().eq("serverId", serverIds[0]);
        }
        final List<T> results = query.query();
        final Map<Long, T> res = new HashMap<Long, T>(results.size());
        for (final T r : results) {
            res.put(r.getServerId(), r);
        }
        return res;
    }

    /**
     * Get a List fields with the specified name that match the values from the List specified.
     *
     * @param sobjDao
     *            - the DAO for the entity
     * @param field
     *            - the field name
     * @param values
     *            - The values to match against
     * @param <T>
     *            - the type of the entity
     * @param <O>
     *            - the type of the field
     * @return a List of T, with the specified field having one of the specified values; empty if no values are given.
     * @throws SQLException
     *             If the query could not be executed
     */
    public static <T extends SyncableEntity, O> List<T> getFieldValueList(final Dao<T, Long> sobjDao, final String field, final O... values) throws SQLException {
        final QueryBuilder<T, Long> query = sobjDao.queryBuilder();
        final Where<T, Long> where = query.where();

        final int length = values.length;

        if (length > 1) {
            for (final O v : values) {
                where.eq(field, v);
            }
            where.or(length);
        } else if (length == 1) {
            where.eq(field, values[0]);
        } else {
            return new ArrayList<T>(0);
        }
        return query.query();
    }

    /**
     * Get a field with the specified name that matches the value specified.
     *
     * @param sobjDao
     *            - the DAO for the entity
     * @param field
     *            - the field name
     * @param val
     *            - The value to match against
     * @param <T>
     *            - the type of the entity
     * @param <O>
     *            - the type of the field
     * @return If found, returns a T which has a field with the specified name matching the specified value. Otherwise, this method returns
     *         <code>null</code>.
     * @throws SQLException
     *             If the query could not be executed.
     */
    public static <T extends SyncableEntity, O> T getFieldValueItem(final Dao<T, Long> sobjDao, final String field, final O val) throws SQLException {
        final QueryBuilder<T, Long> query = sobjDao.queryBuilder();
        final Where<T, Long> where = query.where();
        where.eq(field, val);
        return query.queryForFirst();
    }

    /**
     * Generic entity getter by server ID
     *
     * @param sobjDao
     *            - dao
     * @param serverId
     *            - server id
     * @return the entity or null
     * @throws SQLException
     *             if the query could not be executed.
     */
    public static <T extends SyncableEntity> T getEntityById(final Dao<T, Long> sobjDao, final long serverId) throws SQLException {
        final QueryBuilder<T, Long> query = sobjDao.queryBuilder();
        final Where<T, Long> where = query.where();
        where.eq("serverId", serverId);
        return query.queryForFirst();
    }

    /**
     * Generic getAll
     *
     * @param dao - dao
     * @return all the entities of a certain type
     */
    public static <T extends SyncableEntity> List<T> getAll(final Dao<T, Long> dao) throws SQLException {
        final QueryBuilder<T, Long> queryBuilder = dao.queryBuilder();
        return queryBuilder.query();
    }

    /**
     * Gets a count of all changes that should be synced to the Server
     *
     * @param dao
     *            - the dao
     * @return the number of changes.
     * @throws SQLException
     *             if the query could not be executed
     */
    public static <T extends SyncableEntity> long getSignificantChangesCount(final Dao<T, Long> dao) throws SQLException {
        final QueryBuilder<T, Long> queryBuilder = dao.queryBuilder();
        final Where<T, Long> where = queryBuilder.where();
        where.eq("zSignificant", true);
        return queryBuilder.countOf();
    }
}
