package com.talranex.mobile.hosts.android.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.preference.PreferenceManager;

import com.talranex.mobile.hosts.android.representations.Property;
import com.talranex.mobile.hosts.android.ui.ListLoadTask;
import com.talranex.mobile.hosts.android.ui.ListLoadTask.SortOrder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * A static class that contains all the stuff needed to persist shared preferences to the
 * device. Allows easy access to the different kinds of data we require to extract from the
 * shared preferences file.
 */
public final class PrefsStore {

    /**
     * Null means the status has not been read yet. Once it is set, getSyncStatus stops reading
     * preferences and setSyncStatus skips writes that would not change the value.
     */
    private static Integer syncStatus = null;

    /**
     * Zero means not loaded yet. If nothing was ever stored, every getLastSuccessSync call reads
     * preferences again.
     */
    private static long lastSuccessSync = 0l;

    /**
     * Keys are "selected_tab" + modeName, the same string used as the preference key, so the cache
     * and preferences stay one-to-one.
     */
    private static HashMap<String, String> tabCache = new HashMap<String, String>();

    /**
     * Keys are "selected_properties" + modeName and values are the parsed server ids. The list
     * handed out is the cached instance itself.
     */
    private static HashMap<String, List<Long>> propertyCache = new HashMap<String, List<Long>>(3);

    /**
     * Keys are "selected_sorting" + modeName, matching the preference key.
     */
    private static HashMap<String, ListLoadTask.SortOrder> sortingCache =
        new HashMap<String, ListLoadTask.SortOrder>(2);

    /**
     * Keys already carry the "integer_value" prefix, matching the preference key.
     */
    private static HashMap<String, Integer> integerCache = new HashMap<String, Integer>(2);

    /**
     * Keys already carry the "string_value" prefix, matching the preference key.
     */
    private static HashMap<String, String> stringCache = new HashMap<String, String>(2);

    /**
     * Gets the username of a previously logged in user.
     *
     * @param context The app's Context
     * @return The username of the logged in user or null if no user is stored
     */
    public static String getUsername(Context context) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());

        return preferences.getString("username", null);
    }

    /**
     * Stores the passed username as a preference.
     */
    public static void setUsername(Context context, String username) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());

        Editor editor = preferences.edit();
        editor.putString("username", username);
        applyEditor(editor);
    }

    /**
     * Check if a sync is already done for a user.
     */
    public static boolean isSyncDone(Context context) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());

        return preferences.getBoolean("sync_done", false);
    }

    /**
     * Sets the flag that indicates if the user sync is done or not.
     */
    public static void setSyncDone(Context context, boolean done) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());

        Editor editor = preferences.edit();
        editor.putBoolean("sync_done", done);
        applyEditor(editor);
    }

    /**
     * Gets the current sync status, cached after the first read.
     */
    public static int getSyncStatus(Context context) {
        // The cached value wins for the rest of the process. A "sync_status" value written outside
        // setSyncStatus is not seen here.
        if (syncStatus != null) {
            return syncStatus;
        }

        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());

        syncStatus = preferences.getInt("sync_status", 0);
        return syncStatus;
    }

    /**
     * Sets the current sync status; only writes when the value changed.
     */
    public static void setSyncStatus(Context context, int status) {
        // The first call always writes, because the cache starts out null.
        if (syncStatus != null && syncStatus == status) {
            return;
        }

        // The cache is updated before the write is queued, so readers see the new status at once.
        syncStatus = status;

        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        Editor editor = preferences.edit();
        editor.putInt("sync_status", status);
        applyEditor(editor);
    }

    /**
     * Sets when the last successful synchronization was performed.
     */
    public static void setLastSuccessSync(Context context, Calendar calendar) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        Editor editor = preferences.edit();

        // Stored as epoch milliseconds and cached, so the next read avoids preferences.
        lastSuccessSync = calendar.getTimeInMillis();

        editor.putLong("last_success_sync", lastSuccessSync);
        applyEditor(editor);
    }

    /**
     * Gets the time the last successful sync was
     * performed.
     */
    public static Calendar getLastSuccessSync(Context context) {
        // A stored value of 0 cannot be told apart from "not loaded", so it triggers a reread on
        // every call.
        if (lastSuccessSync == 0l) {
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(context.getApplicationContext());

            lastSuccessSync = preferences.getLong("last_success_sync", 0l);
        }

        // Without a stored sync time, the calendar returned is set to 0 milliseconds.
        Calendar toRet = AppUtils.getUtcCalendar();
        toRet.setTimeInMillis(lastSuccessSync);
        return toRet;
    }

    /**
     * Stores the id assigned for GCM messages in the
     * shared preferences system.
     */
    public static void setGcmKey(Context context, String registrationId) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());

        Editor editor = preferences.edit();
        editor.putString("gcm_key", registrationId);
        applyEditor(editor);
    }

    /**
     * Retrieves a GCM id if one existed in the
     * preferences system.
     */
    public static String getGcmKey(Context context) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());

        return preferences.getString("gcm_key", null);
    }

    /**
     * Clears any GCM id that was eventually stored
     * in the preference system.
     */
    public static void clearGcmKey(Context context) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());

        Editor editor = preferences.edit();
        editor.remove("gcm_key");
        applyEditor(editor);
    }

    /**
     * Gets the last selected tab in the resource mode.
     *
     * @param context The app's Context
     * @param modeName The name of the mode for which the tab is requested
     * @return The name of the tab that was selected or null if none was stored
     */
    public static String getSelectedTab(Context context, String modeName) {
        // The key is built as prefix + modeName. For example, mode "inbox" gives
        // "selected_tabinbox".
        String selectedTab = tabCache.get("selected_tab" + modeName);

        if (selectedTab == null) {
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(context.getApplicationContext());
            selectedTab = preferences.getString("selected_tab" + modeName, null);
            // A missing tab caches null, so the next call reads preferences again.
            tabCache.put("selected_tab" + modeName, selectedTab);
        }

        return selectedTab;
    }

    /**
     * Stores the last selected tab in the resource mode.
     *
     * @param context The app's Context
     * @param modeName The name of the mode for which this data is stored
     * @param selectedTab The name of the tab that was selected
     */
    public static void setSelectedTab(Context context, String modeName, String selectedTab) {
        // put returns the previous cached value. Preferences are written only when it is null or
        // differs. An uncached mode therefore always writes.
        String oldValue = tabCache.put("selected_tab" + modeName, selectedTab);

        if (oldValue == null || !oldValue.equals(selectedTab)) {
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(context.getApplicationContext());
            Editor editor = preferences.edit();
            editor.putString("selected_tab" + modeName, selectedTab);
            applyEditor(editor);
        }
    }

    /**
     * Removes all currently selected tabs from the preference system.
     */
    public static void clearSelectedTabs(Context context) {
        // The cache is emptied first so later getters reload from preferences instead of returning
        // removed tabs.
        tabCache.clear();
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        Editor editor = prefs.edit();

        // Every mode's key is matched by prefix, and all removals are committed in one editor.
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith("selected_tab")) {
                editor.remove(key);
            }
        }

        applyEditor(editor);
    }

    /**
     * Stores the selected properties in the shared preferences.
     *
     * @param context    The app's Context
     * @param modeName    The name of the mode to which the selected properties apply
     * @param properties    The properties the user selected
     */
    public static synchronized void setSelectedProperties(Context context, String modeName,
                                                          List<Property> properties) {
        // Ids are joined with commas, e.g. server ids 12 and 34 are stored as "12,34". A null or
        // empty list stores an empty string and caches an empty list.
        StringBuilder idsBuilder = new StringBuilder("");
        List<Long> ids;

        if (properties == null || properties.size() == 0) {
            ids = new ArrayList<Long>(0);
        } else {
            ids = new ArrayList<Long>(properties.size());

            for (Property property : properties) {
                ids.add(Long.valueOf(property.getServerId()));
                idsBuilder.append(property.getServerId()).append(",");
            }

            // Drops the trailing comma. This is reached only with at least one property, so the
            // builder is never empty here.
            idsBuilder.deleteCharAt(idsBuilder.length() - 1);
        }

        // The list is cached as built, so the next read returns it without parsing the stored
        // string.
        propertyCache.put("selected_properties" + modeName, ids);

        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        Editor editor = preferences.edit();
        editor.putString("selected_properties" + modeName, idsBuilder.toString());
        applyEditor(editor);
    }

    /**
     * Removes all currently selected properties from the preference system.
     */
    public static synchronized void clearSelectedProperties(Context context) {
        propertyCache.clear();
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        Editor editor = prefs.edit();

        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith("selected_properties")) {
                editor.remove(key);
            }
        }

        applyEditor(editor);
    }

    /**
     * Gets a list of the last<br><i>Property</i> s
     * selected for the corresponding view mode.
     *
     * @param context    The app's Context
     * @param modeName    The name of the mode for which the valid property is requested
     * @return    A list with all the valid properties that were selected or null, if there
     * weren't any
     */
    public static synchronized List<Long> getSelectedProperties(Context context, String modeName) {
        List<Long> properties = propertyCache.get("selected_properties" + modeName);

        if (properties == null) {
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(context.getApplicationContext());
            String propertyIds = preferences.getString("selected_properties" + modeName, null);

            // Nothing is stored for this mode. null is returned and not cached, so the next call
            // reads preferences again.
            if (propertyIds == null) {
                properties = null;
            } else {
                // An empty selection was stored as an empty string. split yields one empty
                // element, which fails to parse, so the list comes back empty.
                String[] serializedIds = propertyIds.split(",");
                properties = new ArrayList<Long>(serializedIds.length);

                // Entries that fail to parse are dropped, so the list can be shorter than the
                // stored entry count.
                for (String id : serializedIds) {
                    try {
                        properties.add(Long.valueOf(id));
                    } catch (Exception e) {
                        // ids that cannot be parsed are skipped
                    }
                }

                propertyCache.put("selected_properties" + modeName, properties);
            }
        }

        return properties;
    }

    /**
     * Stores the selected sorting in the shared preferences.
     *
     * @param context    The app's Context
     * @param modeName    The name of the mode
     * @param sorting    The order to be applied for the information displayed in the mode
     * <i>modeName</i>
     */
    public static synchronized void setSelectedSorting(Context context, String modeName, ListLoadTask.SortOrder sorting) {
        // sorting must be non-null, because name() is called on it below after the cache is
        // already updated.
        sortingCache.put("selected_sorting" + modeName, sorting);

        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        Editor editor = preferences.edit();
        // Stored as the enum constant name. getSelectedSorting turns it back with
        // SortOrder.fromString.
        editor.putString("selected_sorting" + modeName, sorting.name());
        applyEditor(editor);
    }

    /**
     * Removes all currently selected sortings from the preference system.
     */
    public static synchronized void clearSelectedSorting(Context context) {
        sortingCache.clear();
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        Editor editor = prefs.edit();

        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith("selected_sorting")) {
                editor.remove(key);
            }
        }

        applyEditor(editor);
    }

    /**
     * Gets the selected sorting order that was stored for the view mode.
     *
     * @param context    The app's Context
     * @param modeName    The name of the mode for which the sort order is requested
     * @return    The sorting order that was used in the last selected view mode; or default
     * one if the view mode has never been used (before)
     */
    public static synchronized SortOrder getSelectedSorting(Context context, String modeName) {
        SortOrder order = sortingCache.get("selected_sorting" + modeName);

        if (order == null) {
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(context.getApplicationContext());
            String sort = preferences.getString("selected_sorting" + modeName, null);

            if (sort == null) {
                // Without a stored value the default is DATE_RECEIVED. It is cached but not
                // written to preferences.
                order = SortOrder.DATE_RECEIVED;
            } else {
                order = SortOrder.fromString(sort);
            }

            sortingCache.put("selected_sorting" + modeName, order);
        }

        return order;
    }

    /**
     * Null means not loaded yet. After the first read, preferences are not consulted again.
     */
    private static Integer syncsShown;

    /**
     * Returns 0 when nothing was stored.
     */
    public static int getSyncsShown(Context context) {

        if (syncsShown == null) {
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(context.getApplicationContext());
            syncsShown = preferences.getInt("syncs_shown", 0);
        }

        return syncsShown;
    }

    /**
     * Replaces the stored count; it does not add to it.
     */
    public static void setSyncsShown(Context context, int count) {
        syncsShown = count;

        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        Editor editor = preferences.edit();
        editor.putInt("syncs_shown", count);
        applyEditor(editor);
    }

    /**
     * For example, key "tour" becomes "integer_valuetour". A missing entry reads as 0 and 0 is
     * cached.
     */
    public static synchronized int getIntegerValue(Context context, String key) {
        key = "integer_value" + key;
        Integer value = integerCache.get(key);

        if (value == null) {
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(context.getApplicationContext());
            value = preferences.getInt(key, 0);
            integerCache.put(key, value);
        }

        return value;
    }

    /**
     * Always stores 1; there is no value parameter.
     */
    public static synchronized void setIntegerValue(Context context, String key) {
        key = "integer_value" + key;
        integerCache.put(key, 1);
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        Editor editor = preferences.edit();

        editor.putInt(key, 1);
        applyEditor(editor);
    }

    public static synchronized void clearIntegerValue(Context context, String key) {
        // Empties the whole integer cache, not only this key, so every key is reread from
        // preferences on its next get.
        integerCache.clear();
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        Editor editor = preferences.edit();

        editor.remove("integer_value" + key);
        applyEditor(editor);
    }

    /**
     * A missing entry gives null, which is cached, so the next call reads preferences again.
     */
    public static synchronized String getStringValue(Context context, String key) {
        key = "string_value" + key;
        String value = stringCache.get(key);

        if (value == null) {
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(context.getApplicationContext());
            value = preferences.getString(key, null);
            stringCache.put(key, value);
        }

        return value;
    }

    public static synchronized void setStringValue(Context context, String key, String value) {
        key = "string_value" + key;
        stringCache.put(key, value);
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        Editor editor = preferences.edit();

        editor.putString(key, value);
        applyEditor(editor);
    }

    public static synchronized void clearStringValue(Context context, String key) {
        // Empties the whole string cache, not only this key, so every key is reread on its next
        // get.
        stringCache.clear();
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        Editor editor = preferences.edit();

        editor.remove("string_value" + key);
        applyEditor(editor);
    }

    /**
     * Drops every cached value, so each getter reads preferences again.
     */
    public static synchronized void reset() {
        syncStatus = null;
        lastSuccessSync = 0l;
        syncsShown = null;
        tabCache.clear();
        propertyCache.clear();
        sortingCache.clear();
        integerCache.clear();
        stringCache.clear();
    }

    /**
     * apply() exists from API 9, and the annotation keeps lint from flagging it here.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static void applyEditor(Editor editor) {
        // FROYO is API 8, so this branch means API 9 and up. apply() writes to disk
        // asynchronously, while commit() writes synchronously.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    /**
     * Always null, the same value the string getters return for a missing entry.
     */
    public static String getUnsetValue() {
        return null;
    }

    public static void noOp() {}

}
