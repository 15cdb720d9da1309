/*
 * onStartCommand starts at most one worker thread, guarded by the static running flag. A start
 * that arrives meanwhile either reports ERROR_OTHER_RUNNING or sets again, so work makes one more
 * pass. work calls syncOnce, retrying connection failures when asked, then records the outcome in
 * PrefsStore and broadcasts it. syncOnce uploads first, then downloads and stores the answer
 * inside one database transaction. The cancelled flag, set by onDestroy, is checked between steps,
 * and interrupting the worker wakes it from the retry pause or the blocking network wait.
 */
package com.talranex.mobile.hosts.android.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.RequestFuture;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.database.DeletedItemsDaoUtil;
import com.talranex.mobile.hosts.android.database.NewBookingMessagesDaoUtil;
import com.talranex.mobile.hosts.android.database.NewCommentsDaoUtil;
import com.talranex.mobile.hosts.android.database.NewMessagesDaoUtil;
import com.talranex.mobile.hosts.android.database.NewRateTemplatesDaoUtil;
import com.talranex.mobile.hosts.android.database.NewRatesDaoUtil;
import com.talranex.mobile.hosts.android.database.NewUnavailabilitiesDaoUtil;
import com.talranex.mobile.hosts.android.database.PropertiesDaoUtil;
import com.talranex.mobile.hosts.android.database.SyncablesDaoUtil;
import com.talranex.mobile.hosts.android.representations.AppUser;
import com.talranex.mobile.hosts.android.representations.Booking;
import com.talranex.mobile.hosts.android.representations.BookingMessage;
import com.talranex.mobile.hosts.android.representations.CancellationPolicy;
import com.talranex.mobile.hosts.android.representations.Comment;
import com.talranex.mobile.hosts.android.representations.Conversation;
import com.talranex.mobile.hosts.android.representations.Country;
import com.talranex.mobile.hosts.android.representations.FrozenAdditionalFee;
import com.talranex.mobile.hosts.android.representations.Message;
import com.talranex.mobile.hosts.android.representations.Property;
import com.talranex.mobile.hosts.android.representations.Rate;
import com.talranex.mobile.hosts.android.representations.RateTemplate;
import com.talranex.mobile.hosts.android.representations.Review;
import com.talranex.mobile.hosts.android.representations.SyncableEntity;
import com.talranex.mobile.hosts.android.representations.TenantInfoSheet;
import com.talranex.mobile.hosts.android.representations.Unavailability;
import com.talranex.mobile.hosts.android.representations.User;
import com.talranex.mobile.hosts.android.representations.VirtualUnavailability;
import com.talranex.mobile.hosts.android.util.ApiClient;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.BaseApiRequest;
import com.talranex.mobile.hosts.android.util.PrefsStore;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.msgpack.MessagePack;
import org.msgpack.template.Templates;
import org.msgpack.type.Value;
import org.msgpack.unpacker.Converter;

/**
 * Syncs the device with the server on a worker thread. It uploads what the device queued (the
 * New* tables, the changes DatabaseHelper.getChanges collects and the deleted items) with POST
 * sync.msgpack, then downloads with GET sync.msgpack what changed since
 * DatabaseHelper.getLatestUpdateAtDate (everything on the first sync), stores it through the
 * entities' msgpack constructors and recounts the unread badges. It reports through local
 * broadcasts (progress 1 connecting, 2 loading, 3 storing, 4 finished; or an error code) and
 * PrefsStore (sync status, last success, sync done).
 */
public class SyncDataService extends Service {

    /**
     * Read once per start: true allows up to TRIALS attempts when an attempt ends in
     * ERROR_CONNECTION_FAILED.
     */
    public static final String EXTRA_MULTIPLE_TRIALS = "com.talranex.mobile.hosts.android.EXTRA_MULTIPLE_TRIALS";
    /**
     * When true, a start during a running sync reports ERROR_OTHER_RUNNING instead of queueing
     * another pass.
     */
    public static final String EXTRA_EXIT_ON_OTHER_RUNNING = "com.talranex.mobile.hosts.android.EXTRA_EXIT_ON_OTHER_RUNNING";
    public static final String ACTION_PROGRESS_REPORT = "com.talranex.mobile.hosts.android.SYNC_ACTION_PROGRESS_REPORT";
    public static final String ACTION_ERROR_REPORT = "com.talranex.mobile.hosts.android.SYNC_ACTION_ERROR_REPORT";
    /**
     * Broadcast after an upload, carrying under EXTRA_SYNCABLES the entities whose local changes
     * the server took.
     */
    public static final String ACTION_PENDING_SYNCABLE = "com.talranex.mobile.hosts.android.action.PENDING_SYNCABLE";
    public static final String EXTRA_SYNC_PROGRESS = "com.talranex.mobile.hosts.android.EXTRA_SYNC_PROGRESS";
    /**
     * During step 3, the number of tables stored so far; 0 for the other steps.
     */
    public static final String EXTRA_SYNC_STEP_DATA = "com.talranex.mobile.hosts.android.EXTRA_SYNC_STEP_DATA";
    public static final String EXTRA_SYNC_STEP_MAX_DATA = "com.talranex.mobile.hosts.android.EXTRA_SYNC_STEP_MAX_DATA";
    public static final String EXTRA_SYNC_ERROR = "com.talranex.mobile.hosts.android.EXTRA_SYNC_ERROR";
    public static final String EXTRA_SYNCABLES = "com.talranex.mobile.hosts.android.extras.SYNCABLES";

    /**
     * Steps 1 to 3 are passed to reportProgress as literals.
     */
    public static final int PROGRESS_FINISHED = 4;
    /** Error codes: SyncScreenActivity shows -1 as "no network" and the others but -6 and -7 as "connection failed". */
    public static final int ERROR_NO_NETWORK = -1;
    public static final int ERROR_CONNECTION_FAILED = -2;
    public static final int ERROR_SESSION_REFUSED = -3;
    public static final int ERROR_FAILED = -4;
    /** Silent: a sync is already running and the caller asked not to queue another. */
    public static final int ERROR_OTHER_RUNNING = -6;
    /** Silent: the connection failed and another trial follows. */
    public static final int ERROR_RETRYING = -7;

    /**
     * Three trials means the first attempt plus at most two retries, each after a 2 second pause.
     */
    private static final int TRIALS = 3;
    private static final long TRIAL_PAUSE_MS = 2000;

    /** The download answer's tables, in storing order, and the entity class of each. */
    private static final String[] TABLES = { "countries", "users", "properties", "cancellation_policies",
            "bookings", "tenant_info_sheets", "frozen_additional_fees", "booking_messages", "conversations",
            "messages", "rate_templates", "rates", "unavailabilities", "virtual_unavailabilities", "reviews",
            "comments" };
    /**
     * CLASSES[i] is the entity for TABLES[i], so both arrays keep one order. Each class needs a
     * public constructor taking (Map, boolean), which store finds by reflection.
     */
    private static final Class<?>[] CLASSES = { Country.class, User.class, Property.class,
            CancellationPolicy.class, Booking.class, TenantInfoSheet.class, FrozenAdditionalFee.class,
            BookingMessage.class, Conversation.class, Message.class, RateTemplate.class, Rate.class,
            Unavailability.class, VirtualUnavailability.class, Review.class, Comment.class };

    /**
     * Static, so isRunning can be asked without the service instance. Volatile, because both the
     * main thread and the worker write it.
     */
    private static volatile boolean running = false;
    /**
     * Set only by onDestroy, and read by the worker between steps.
     */
    private volatile boolean cancelled = false;
    /** Set when a start arrives during a sync: one more pass follows, for what was queued since. */
    private volatile boolean again = false;
    /**
     * Kept so onDestroy can interrupt it.
     */
    private Thread worker = null;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, and only here is running checked and then set,
        // so two starts cannot both launch a worker.
        if (running) {
            if (intent != null && intent.getBooleanExtra(EXTRA_EXIT_ON_OTHER_RUNNING, false)) {
                reportError(ERROR_OTHER_RUNNING);
            } else {
                again = true;
            }
            return START_NOT_STICKY;
        }
        running = true;
        // A null intent counts as a single-trial sync.
        final boolean multipleTrials = intent != null && intent.getBooleanExtra(EXTRA_MULTIPLE_TRIALS, false);
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                work(multipleTrials);
            }
        }, "SyncDataService");
        worker.start();
        return START_NOT_STICKY;
    }

    /** Stopping the service (the sync screen's cancel) ends the sync after its current step. */
    @Override
    public void onDestroy() {
        cancelled = true;
        // Cleared at once, so isRunning reports false as soon as the service is stopped.
        running = false;
        if (worker != null) {
            // The interrupt ends Thread.sleep or the future's wait with InterruptedException,
            // which work catches.
            worker.interrupt();
        }
        super.onDestroy();
    }

    private void work(boolean multipleTrials) {
        try {
            do {
                // Reset before each pass, so only starts arriving during this pass cause another
                // one.
                again = false;
                int result = syncOnce();
                // With multiple trials, a first attempt failing with -2 leads to trial 1 and trial
                // 2, each reporting -7, sleeping 2 s and trying again. At trial 3 the loop stops,
                // so there are at most three attempts. Other codes, no network included, are never
                // retried.
                for (int trial = 1; result == ERROR_CONNECTION_FAILED && multipleTrials && trial < TRIALS && !cancelled; trial++) {
                    reportError(ERROR_RETRYING);
                    Thread.sleep(TRIAL_PAUSE_MS);
                    result = syncOnce();
                }
                // syncOnce returns 0 when cancelled, so this check keeps a cancelled pass from
                // being recorded as a success. It reports neither success nor error.
                if (cancelled) {
                    return;
                }
                if (result != 0) {
                    // The status goes back to 0 in place of the last step reached.
                    PrefsStore.setSyncStatus(this, 0);
                    reportError(result);
                    if (result == ERROR_SESSION_REFUSED) {
                        // A refused session clears the stored session and returns to the splash
                        // screen, which shows the reason.
                        AppUtils.clearSession(getApplicationContext(), true, true);
                        AppUtils.startSplashWithReason(getApplicationContext(), getString(R.string.sync_session_refused_text),
                                getString(R.string.sync_session_refused_title));
                    }
                    return;
                }
                // Reached only when the pass returned 0. Setting sync done makes every later pass
                // incremental.
                PrefsStore.setLastSuccessSync(this, AppUtils.createUtcCalendar());
                PrefsStore.setSyncDone(this, true);
                reportProgress(PROGRESS_FINISHED, 0, 0);
            } while (again && !cancelled);
        } catch (InterruptedException e) {
            // cancelled while waiting
        } finally {
            // Reached however the loop ends: success, error, cancel or interrupt.
            running = false;
            stopSelf();
        }
    }

    /** One upload and download; 0 on success, else an error code. */
    private int syncOnce() throws InterruptedException {
        // Checked on every attempt, so a retry made after the network dropped ends with -1 and is
        // not retried again.
        if (!AppUtils.isNetworkAvailable(this)) {
            return ERROR_NO_NETWORK;
        }
        AppUser user = AppUtils.getCurrentUser(getApplicationContext());
        // A missing user is treated as a refused session, so work clears the session and returns
        // to the splash screen.
        if (user == null) {
            return ERROR_SESSION_REFUSED;
        }
        DatabaseHelper db = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        try {
            db.warmUpDaos();
            reportProgress(1, 0, 0);
            upload(db, user);
            // Returning 0 here is harmless because work checks cancelled before it looks at the
            // result.
            if (cancelled) {
                return 0;
            }
            reportProgress(2, 0, 0);
            // Full until a sync has completed: a full pass sends no since parameter and empties
            // the tables before storing.
            boolean full = !PrefsStore.isSyncDone(this);
            Map<String, String> params = sessionParams(user);
            // since is also left out when getLatestUpdateAtDate gives null, but then the tables
            // are not cleared first.
            Date since = full ? null : db.getLatestUpdateAtDate();
            if (since != null) {
                params.put("since", AppUtils.formatUtcDateTime(since));
            }
            Map<String, Value> answer = call(Request.Method.GET, ApiClient.buildApiUrl(locale(), "sync.msgpack", params), null);
            if (cancelled) {
                return 0;
            }
            store(db, answer, full);
            // These run after the store transaction has committed.
            PropertiesDaoUtil.cleanPublishedProperties();
            PropertiesDaoUtil.cleanPublishedPropertiesCount();
            // An empty update recalculates the unread counters and sends BADGE_RECOUNT.
            SyncablesDaoUtil.updateWithoutSync(db.getConversationsDao(), new ArrayList<Conversation>(),
                    getApplicationContext(), true);
            return 0;
        } catch (ExecutionException e) {
            // RequestFuture hands the Volley error on as the cause; only errors that got a
            // response carry a status code.
            NetworkResponse response = e.getCause() instanceof VolleyError ? ((VolleyError) e.getCause()).networkResponse : null;
            // 401 and 403 both mean the server refused the session.
            if (response != null && (response.statusCode == HttpStatus.SC_UNAUTHORIZED || response.statusCode == HttpStatus.SC_FORBIDDEN)) {
                return ERROR_SESSION_REFUSED;
            }
            // A ParseError, an answer that is not a msgpack map, is a plain failure and is not
            // retried. Any other Volley error, such as a timeout or a 500, counts as a connection
            // failure and may be retried.
            return e.getCause() instanceof ParseError ? ERROR_FAILED : ERROR_CONNECTION_FAILED;
        } catch (InterruptedException e) {
            // Rethrown so the catch below cannot turn a cancel into ERROR_FAILED.
            throw e;
        } catch (Exception e) {
            // JSON, SQL, parsing and reflection errors all end as ERROR_FAILED.
            return ERROR_FAILED;
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /** Sends what the device queued; each queue is emptied once the server took it. */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void upload(DatabaseHelper db, AppUser user) throws Exception {
        // queues[i], queueDaos[i] and queueTables[i] describe the same queue, so the three arrays
        // keep one order.
        List[] queues = { NewMessagesDaoUtil.getNewMessages(db.getNewMessagesDao()),
                NewBookingMessagesDaoUtil.getNewBookingMessages(db.getNewBookingMessagesDao()),
                NewCommentsDaoUtil.getNewComments(db.getNewCommentsDao()),
                NewRatesDaoUtil.getNewRates(db.getNewRatesDao()),
                NewRateTemplatesDaoUtil.getNewRateTemplates(db.getNewRateTemplatesDao()),
                NewUnavailabilitiesDaoUtil.getNewUnavailabilities(db.getNewUnavailabilitiesDao()) };
        Dao[] queueDaos = { db.getNewMessagesDao(), db.getNewBookingMessagesDao(), db.getNewCommentsDao(),
                db.getNewRatesDao(), db.getNewRateTemplatesDao(), db.getNewUnavailabilitiesDao() };
        String[] queueTables = { "messages", "booking_messages", "comments", "rates", "rate_templates", "unavailabilities" };
        Map<String, List<SyncableEntity>> changes = db.getChanges();
        long[] deletedUnavailabilities = DeletedItemsDaoUtil.getDeletedUnavailabilities(db.getDeletedItemsDao());
        long[] acked = DeletedItemsDaoUtil.getAckedDeletedItems(db.getDeletedItemsDao());
        // A null from any reader is treated as a failed read; throwing stops the pass before
        // anything is sent.
        if (changes == null || deletedUnavailabilities == null || acked == null) {
            throw new SQLException("Could not read the changes to upload");
        }
        // count totals everything that would be sent; 0 means the POST is skipped.
        int count = deletedUnavailabilities.length + acked.length;
        JSONObject created = new JSONObject();
        for (int i = 0; i < queues.length; i++) {
            if (queues[i] == null) {
                throw new SQLException("Could not read " + queueTables[i]);
            }
            JSONArray rows = new JSONArray();
            for (Object row : queues[i]) {
                rows.put(toJson(row));
            }
            created.put(queueTables[i], rows);
            count += rows.length();
        }
        JSONObject updates = new JSONObject();
        ArrayList<SyncableEntity> pending = new ArrayList<SyncableEntity>();
        for (Map.Entry<String, List<SyncableEntity>> table : changes.entrySet()) {
            JSONArray rows = new JSONArray();
            for (SyncableEntity entity : table.getValue()) {
                JSONObject row = new JSONObject();
                // Each update row carries the server id and then only the fields recorded in
                // getChanges.
                row.put("id", entity.getServerId());
                if (entity.getChanges() != null) {
                    for (Map.Entry<String, Object> change : entity.getChanges().entrySet()) {
                        row.put(change.getKey(), toJsonValue(change.getValue()));
                    }
                }
                rows.put(row);
                pending.add(entity);
            }
            updates.put(table.getKey(), rows);
        }
        count += pending.size();
        // With nothing queued, no request is made and no queue is touched.
        if (count == 0) {
            return;
        }
        JSONObject upload = new JSONObject();
        upload.put("new", created);
        upload.put("updates", updates);
        upload.put("deleted_unavailabilities", toJsonArray(deletedUnavailabilities));
        upload.put("acked_deleted_items", toJsonArray(acked));
        Map<String, String> params = sessionParams(user);
        // The whole upload goes as one JSON string in the changes parameter, next to the session
        // parameters.
        params.put("changes", upload.toString());
        // The answer's content is not used, but call throws when the request fails, so the cleanup
        // below runs only after the server took the upload.
        call(Request.Method.POST, ApiClient.buildApiUrl(locale(), "sync.msgpack", null), params);

        for (int i = 0; i < queues.length; i++) {
            if (!queues[i].isEmpty()) {
                // Deletes exactly the rows that were sent; rows queued while the request ran stay
                // for the next pass.
                queueDaos[i].delete(queues[i]);
            }
        }
        for (SyncableEntity entity : pending) {
            // Clears the local-change flag and saves it without recording a new change, so the
            // entity is not sent again.
            entity.setzSyncModifiedLocally(false);
            SyncablesDaoUtil.updateWithoutChanging((Dao) db.getDao(entity.getClass()), entity);
        }
        for (long id : deletedUnavailabilities) {
            db.getDeletedItemsDao().deleteById(id);
        }
        for (long id : acked) {
            db.getDeletedItemsDao().deleteById(id);
        }
        if (!pending.isEmpty()) {
            Intent intent = new Intent(ACTION_PENDING_SYNCABLE);
            intent.putParcelableArrayListExtra(EXTRA_SYNCABLES, pending);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    }

    /** Applies the server's deletions, then stores every table, in one transaction. */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void store(final DatabaseHelper db, final Map<String, Value> answer, final boolean full) throws SQLException {
        // One transaction: an exception in any step rolls back the deletions and every table
        // stored so far.
        TransactionManager.callInTransaction(db.getConnectionSource(), new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                reportProgress(3, 0, TABLES.length);
                // A full sync empties every table first, so the answer replaces all local data.
                if (full) {
                    db.clearTables();
                }
                // Deletions are applied before the tables are stored.
                Value deleted = answer.get("deleted");
                if (deleted != null && deleted.isArrayValue()) {
                    for (Value item : deleted.asArrayValue()) {
                        Map<String, Value> tombstone = toMap(item);
                        String type = AppUtils.toText(tombstone.get("type"));
                        long id = AppUtils.toLong(tombstone.get("id"));
                        Dao dao = db.getDao(type);
                        SyncableEntity dummy = db.getDummyInstance(type, id);
                        // When the type is unknown, no local row is deleted, but the id is still
                        // recorded.
                        if (dao != null && dummy != null) {
                            SyncablesDaoUtil.deleteSyncable(dao, dummy);
                        }
                        // The id goes into the deleted-items table whether or not a local row
                        // existed.
                        DeletedItemsDaoUtil.addDeletedItem(db.getDeletedItemsDao(), id);
                    }
                }
                // A cancel stops between tables. After each table the progress broadcast counts
                // it: after the third of 16 tables it carries 3 and 16.
                for (int i = 0; i < TABLES.length && !cancelled; i++) {
                    Value rows = answer.get(TABLES[i]);
                    if (rows != null && rows.isArrayValue()) {
                        Dao dao = db.getDao(CLASSES[i]);
                        // getConstructor finds only public constructors; a missing one throws here
                        // and the pass ends as ERROR_FAILED.
                        Constructor<?> constructor = CLASSES[i].getConstructor(Map.class, boolean.class);
                        for (Value row : rows.asArrayValue()) {
                            // true keeps entities built from the server's rows out of the list of
                            // local changes, so they are not uploaded back.
                            Object entity = constructor.newInstance(toMap(row), true);
                            if (entity instanceof SyncableEntity) {
                                SyncablesDaoUtil.updateSyncable(dao, (SyncableEntity) entity);
                            } else {
                                // Entities that do not extend SyncableEntity are written as they
                                // are.
                                dao.createOrUpdate(entity);
                            }
                        }
                    }
                    reportProgress(3, i + 1, TABLES.length);
                }
                return null;
            }
        });
    }

    /** A blocking Volley call on this worker thread; the answer is a msgpack map. */
    private Map<String, Value> call(int method, String url, Map<String, String> params)
            throws InterruptedException, ExecutionException {
        RequestFuture<Map<String, Value>> future = RequestFuture.newFuture();
        MsgpackRequest request = new MsgpackRequest(method, url, future, params);
        // Setting the request on the future lets a cancel of the future cancel the request too.
        future.setRequest(request);
        ApiClient.getRequestQueue(this).add(request);
        // Blocks this worker thread until Volley delivers the answer or an error; an interrupt
        // ends the wait with InterruptedException.
        return future.get();
    }

    private Map<String, String> sessionParams(AppUser user) {
        Map<String, String> params = new HashMap<String, String>();
        // Every sync call carries the session token and the app's API secret.
        params.put("session_token", user.getSessionToken());
        params.put("api_secret", ApiClient.apiSecret);
        return params;
    }

    private Locale locale() {
        return getResources().getConfiguration().locale;
    }

    private void reportProgress(int step, int data, int max) {
        // The step is also saved, so a screen opened during the sync can read how far it got.
        PrefsStore.setSyncStatus(this, step);
        Intent intent = new Intent(ACTION_PROGRESS_REPORT);
        intent.putExtra(EXTRA_SYNC_PROGRESS, step);
        intent.putExtra(EXTRA_SYNC_STEP_DATA, data);
        intent.putExtra(EXTRA_SYNC_STEP_MAX_DATA, max);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private void reportError(int code) {
        // Errors are only broadcast; work resets the stored status.
        Intent intent = new Intent(ACTION_ERROR_REPORT);
        intent.putExtra(EXTRA_SYNC_ERROR, code);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private static Map<String, Value> toMap(Value value) throws IOException {
        // Turns a msgpack map value into a Java map with String keys; anything else throws
        // IOException.
        return new Converter(value).read(Templates.tMap(Templates.TString, Templates.TValue));
    }

    /** A queued row as the server takes it: its fields in snake_case, less the local id and @JsonIgnore ones. */
    private static JSONObject toJson(Object row) throws IllegalAccessException, JSONException {
        JSONObject json = new JSONObject();
        // getDeclaredFields gives only the row class's own fields, not inherited ones.
        for (Field field : row.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || "id".equals(field.getName())
                    || field.isAnnotationPresent(JsonIgnore.class)) {
                continue;
            }
            field.setAccessible(true);
            // The regex puts an underscore before each capital, then all is lowercased:
            // "mobilePhone" becomes "mobile_Phone" and then "mobile_phone". Locale.US keeps the
            // lowercasing independent of the device's language.
            json.put(field.getName().replaceAll("([A-Z])", "_$1").toLowerCase(Locale.US), toJsonValue(field.get(row)));
        }
        return json;
    }

    private static Object toJsonValue(Object value) {
        if (value instanceof Date) {
            // Dates are sent as UTC text.
            return AppUtils.formatUtcDateTime((Date) value);
        }
        // org.json drops a key that is put with null, so JSONObject.NULL keeps the key and sends
        // an explicit null.
        return value == null ? JSONObject.NULL : value;
    }

    private static JSONArray toJsonArray(long[] ids) {
        JSONArray array = new JSONArray();
        for (long id : ids) {
            array.put(id);
        }
        return array;
    }

    /** A request whose answer is a msgpack map, for the sync calls. */
    private static final class MsgpackRequest extends BaseApiRequest<Map<String, Value>> {
        private final RequestFuture<Map<String, Value>> future;

        MsgpackRequest(int method, String url, RequestFuture<Map<String, Value>> future, Map<String, String> params) {
            super(method, url, future, params);
            this.future = future;
            // Sync answers are never served from the cache.
            setShouldCache(false);
        }

        @Override
        protected Response<Map<String, Value>> parseNetworkResponse(NetworkResponse response) {
            try {
                // The whole body must be one map with string keys; anything else becomes a
                // ParseError, which syncOnce reports as ERROR_FAILED.
                Map<String, Value> map = new MessagePack().read(response.data, Templates.tMap(Templates.TString, Templates.TValue));
                return Response.success(map, HttpHeaderParser.parseCacheHeaders(response));
            } catch (IOException e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(Map<String, Value> response) {
            // Completing the future wakes the worker blocked in call.
            future.onResponse(response);
        }
    }
}
