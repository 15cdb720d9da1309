package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * The server stand-in's state, in memory: entities by type (the seed's and the sync's snake_case
 * table names, such as "bookings"), each a snake_case map with "id" and "updated_at" as the app's
 * msgpack constructors read them; the hosts who may log in; the session tokens issued to them;
 * and the tombstones of deleted entities, kept until a device acknowledges them.
 * Every method is synchronized: the HTTP server answers on several threads.
 */
public final class Store {

    /** The app's syncable type names (DatabaseHelper's syncableTypeMap) by table, for tombstones. */
    private static final Map<String, String> SYNCABLE_NAMES = new HashMap<String, String>();
    static {
        SYNCABLE_NAMES.put("rates", "Rate");
        SYNCABLE_NAMES.put("unavailabilities", "Unavailability");
        SYNCABLE_NAMES.put("rate_templates", "RateTemplate");
        SYNCABLE_NAMES.put("properties", "Property");
        SYNCABLE_NAMES.put("reviews", "Review");
        SYNCABLE_NAMES.put("comments", "Comment");
    }

    private final Map<String, Map<Long, Map<String, Object>>> tables = new LinkedHashMap<String, Map<Long, Map<String, Object>>>();
    private final List<Map<String, Object>> hosts = new ArrayList<Map<String, Object>>();
    private final Map<String, Map<String, Object>> sessions = new HashMap<String, Map<String, Object>>();
    private final Map<Long, Map<String, Object>> tombstones = new LinkedHashMap<Long, Map<String, Object>>();
    private long nextId = 1;
    private long nextDeviceId = 1;

    /**
     * Reads a seed: an object whose "hosts" holds {email, password, user} and whose every other key
     * is a table, a list of entities.
     */
    @SuppressWarnings("unchecked")
    public static Store load(File seed) throws IOException {
        Reader reader = new InputStreamReader(new FileInputStream(seed), "UTF-8");
        try {
            JSONObject root = (JSONObject) new JSONParser().parse(reader);
            Store store = new Store();
            for (Object key : root.keySet()) {
                JSONArray rows = (JSONArray) root.get(key);
                for (Object row : rows) {
                    Map<String, Object> entity = new LinkedHashMap<String, Object>((JSONObject) row);
                    if ("hosts".equals(key)) {
                        store.hosts.add(entity);
                    } else {
                        store.put((String) key, entity);
                    }
                }
            }
            return store;
        } catch (ParseException e) {
            throw new IOException("Bad seed " + seed + ": " + e);
        } finally {
            reader.close();
        }
    }

    /** The current time in the form the app parses, e.g. 2024-05-01T10:00:00Z. */
    public static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private void put(String table, Map<String, Object> entity) {
        Map<Long, Map<String, Object>> rows = tables.get(table);
        if (rows == null) {
            rows = new LinkedHashMap<Long, Map<String, Object>>();
            tables.put(table, rows);
        }
        long id = ((Number) entity.get("id")).longValue();
        entity.put("id", id);
        rows.put(id, entity);
        nextId = Math.max(nextId, id + 1);
    }

    /** The host whose e-mail and password match, with a new device id and session token, or null. */
    public synchronized Map<String, Object> login(String email, String password) {
        for (Map<String, Object> host : hosts) {
            if (email != null && email.equalsIgnoreCase((String) host.get("email"))
                    && password != null && password.equals(host.get("password"))) {
                Map<String, Object> device = new LinkedHashMap<String, Object>();
                device.put("id", nextDeviceId++);
                device.put("session_token", UUID.randomUUID().toString());
                device.put("user", host.get("user"));
                sessions.put((String) device.get("session_token"), device);
                return device;
            }
        }
        return null;
    }

    /** The hosts who may log in, {email, password, user}: the live maps, to change under the store's lock. */
    public synchronized List<Map<String, Object>> hosts() {
        return hosts;
    }

    /** The host's user of a session token issued here, or null. */
    @SuppressWarnings("unchecked")
    public synchronized Map<String, Object> sessionUser(String token) {
        Map<String, Object> device = token == null ? null : sessions.get(token);
        return device == null ? null : (Map<String, Object>) device.get("user");
    }

    public synchronized List<String> tableNames() {
        return new ArrayList<String>(tables.keySet());
    }

    public synchronized Map<String, Object> get(String table, long id) {
        Map<Long, Map<String, Object>> rows = tables.get(table);
        Map<String, Object> row = rows == null ? null : rows.get(id);
        return row == null ? null : new LinkedHashMap<String, Object>(row);
    }

    /** Copies of the table's entities updated at or after since (all of them for a null since). */
    public synchronized List<Map<String, Object>> changedSince(String table, String since) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        Map<Long, Map<String, Object>> rows = tables.get(table);
        if (rows != null) {
            for (Map<String, Object> row : rows.values()) {
                Object updatedAt = row.get("updated_at");
                if (since == null || updatedAt == null || since.compareTo(updatedAt.toString()) <= 0) {
                    result.add(new LinkedHashMap<String, Object>(row));
                }
            }
        }
        return result;
    }

    /** Adds an entity with a new id, created and updated now; returns a copy. */
    public synchronized Map<String, Object> create(String table, Map<String, Object> fields) {
        Map<String, Object> entity = new LinkedHashMap<String, Object>(fields);
        entity.put("id", nextId);
        entity.put("created_at", now());
        entity.put("updated_at", now());
        put(table, entity);
        return new LinkedHashMap<String, Object>(entity);
    }

    /** Merges fields into an entity and marks it updated now; returns a copy, or null if absent. */
    public synchronized Map<String, Object> update(String table, long id, Map<String, Object> fields) {
        Map<Long, Map<String, Object>> rows = tables.get(table);
        Map<String, Object> entity = rows == null ? null : rows.get(id);
        if (entity == null) {
            return null;
        }
        entity.putAll(fields);
        entity.put("id", id);
        entity.put("updated_at", now());
        return new LinkedHashMap<String, Object>(entity);
    }

    /** Removes an entity; one of a syncable type leaves a tombstone for the devices. */
    public synchronized boolean remove(String table, long id) {
        Map<Long, Map<String, Object>> rows = tables.get(table);
        if (rows == null || rows.remove(id) == null) {
            return false;
        }
        if (SYNCABLE_NAMES.containsKey(table)) {
            Map<String, Object> tombstone = new LinkedHashMap<String, Object>();
            tombstone.put("type", SYNCABLE_NAMES.get(table));
            tombstone.put("id", id);
            tombstones.put(id, tombstone);
        }
        return true;
    }

    public synchronized List<Map<String, Object>> tombstones() {
        return new ArrayList<Map<String, Object>>(tombstones.values());
    }

    /** A device has deleted these ids on its side. */
    public synchronized void acknowledge(long id) {
        tombstones.remove(id);
    }
}
