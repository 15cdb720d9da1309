package com.talranex.mobile.hosts.android.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gcm.GCMRegistrar;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.activities.SplashScreenActivity;
import com.talranex.mobile.hosts.android.database.AppUserDaoUtil;
import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.representations.AppUser;
import com.talranex.mobile.hosts.android.representations.Booking;
import com.talranex.mobile.hosts.android.representations.SyncableEntity;
import com.talranex.mobile.hosts.android.services.SyncDataService;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.msgpack.type.ArrayValue;
import org.msgpack.type.Value;
import org.msgpack.type.ValueType;

public class AppUtils {

    private static final String TAG = AppUtils.class.getSimpleName();

    public static final SimpleDateFormat utcDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    private static final SimpleDateFormat localDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    private static final HashMap<String, DecimalFormat> currencyFormats = new HashMap<String, DecimalFormat>(4);

    private static int appVersionCode = -1;
    private static BitmapLruCache bitmapCache = new BitmapLruCache();


    static {
        // Each pattern puts its symbol as a literal prefix, groups by three and keeps up to two
        // decimals with none forced. For example, 1234.5 in EUR gives "€1,234.5".
        currencyFormats.put("EUR", new DecimalFormat("€###,###.##", createCurrencySymbols("€")));
        currencyFormats.put("GBP", new DecimalFormat("£###,###.##", createCurrencySymbols("£")));
        currencyFormats.put("USD", new DecimalFormat("$###,###.##", createCurrencySymbols("$")));
        currencyFormats.put("CHF", new DecimalFormat("CHF###,###.##", createCurrencySymbols("CHF")));

        // These formats read and write in UTC, so text without an offset is taken as UTC time
        // rather than device time.
        localDateTimeFormat.setCalendar(createUtcCalendar());
        dateFormat.setCalendar(createUtcCalendar());
        timeFormat.setCalendar(createUtcCalendar());
    }

    private static Calendar utcCalendar;
    private static AppUser currentUser;


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public synchronized static void setCurrentUser(Context context, AppUser appUser) {
        // A null user clears the cached user but leaves the resources configuration as it was.
        if (appUser != null) {
                Resources res = context.getApplicationContext().getResources();
                Configuration conf = res.getConfiguration();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    conf.setLocale(appUser.getLocale());
                } else {
                    conf.locale = appUser.getLocale();
                }
                // This updates the application context's resources, so strings read afterwards
                // through that context follow the user's locale.
                res.updateConfiguration(conf, res.getDisplayMetrics());
        }

        currentUser = appUser;
    }

    public synchronized static AppUser getCurrentUser(Context context) {
        // The user is loaded from the database only while nothing is cached. A SQLException leaves
        // currentUser null, so the load is tried again on the next call.
        if (currentUser == null) {
            DatabaseHelper databaseHelper = null;
            try {
                databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
                currentUser = AppUserDaoUtil.getAppUser(databaseHelper.getAppUserDao());
            } catch (SQLException e) {
                // Ignored
            } finally {
                // The helper is released only when it was obtained, keeping getHelper and
                // releaseHelper calls paired.
                if (databaseHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }

        // The user's locale is applied to the application resources on every call, including when
        // the user was already cached.
        setCurrentUser(context, currentUser);

        return currentUser;
    }

    /**
     * Clears the current session in application context and stored preferences.
     *
     * @param appContext the application context
     * @param clearUser  also deletes the stored user, as it should be performed at logout, and resets the stored
     *                   selections and values as {@code reset} does
     * @param reset      resets the selected properties, sorting and tabs, and clears the stored reset e-mail and
     *                   hide-message values
     */

    public static void clearSession(Context appContext, boolean clearUser, boolean reset) {
        DatabaseHelper databaseHelper = null;
        // The GCM key is cleared on every call, even when clearUser and reset are both false.
        PrefsStore.clearGcmKey(appContext);

        try {
            if (clearUser) {
                // The database helper is obtained only when the stored user is deleted, which is
                // why the finally block checks for null.
                databaseHelper = OpenHelperManager.getHelper(appContext, DatabaseHelper.class);
                AppUserDaoUtil.deleteAppUser(databaseHelper.getAppUserDao());
            }

            // Only the in-memory user is cleared here. Without clearUser, the next getCurrentUser
            // call reloads the stored user from the database.
            AppUtils.setCurrentUser(appContext, null);
            PrefsStore.setSyncDone(appContext, false);

            if (clearUser || reset) {
                PrefsStore.clearSelectedProperties(appContext);
                PrefsStore.clearSelectedSorting(appContext);
                PrefsStore.clearSelectedTabs(appContext);
                PrefsStore.clearStringValue(appContext, "value_reset_email");
                PrefsStore.clearIntegerValue(appContext, "value_hide_message_shown");
            }

        } finally {
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

    }

    private static DecimalFormatSymbols createCurrencySymbols(String currency) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();

        symbols.setCurrencySymbol(currency);
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(',');

        return symbols;
    }


    public static Calendar createUtcCalendar() {
        Calendar result = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
        result.setFirstDayOfWeek(0);

        return result;
    }

    public static Calendar getUtcCalendar() {
        if (utcCalendar == null) {
            utcCalendar = createUtcCalendar();
        }
        // Callers get a clone, so they can change fields without affecting the cached calendar.
        return (Calendar) utcCalendar.clone();
    }

    /**
     * The calendar passed in is modified in place and returned, not copied.
     */
    public static Calendar clearTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Synchronized because the shared SimpleDateFormat instances keep parse state. Text longer
     * than 10 characters is read from at most its first 19 characters as a date-time, so any zone
     * suffix after the seconds is dropped. Exactly 10 characters is read as a date only. Anything
     * shorter is read from at most its first 5 characters as HH:mm on the UTC epoch day, so
     * "09:30:15" gives 09:30. A parse failure, too short a text or null text returns null.
     */
    public synchronized static Date parseDate(String text) {
        Date result = null;
        if (text != null) {
            text = text.trim();
            if (text.length() > 10) {
                // Date time
                String sub = text.substring(0, Math.min(19, text.length()));
                try {
                    result = localDateTimeFormat.parse(sub);
                } catch (ParseException e) {
                    // Ignored
                }
            } else if (text.length() == 10) {
                // Date only
                try {
                    result = dateFormat.parse(text);
                } catch (ParseException e) {
                    // Ignored
                }
            } else {
                // only time
                String sub = text.substring(0, Math.min(5, text.length()));
                try {
                    result = timeFormat.parse(sub);
                } catch (ParseException e) {
                    // Ignored
                }
            }
        }
        return result;
    }

    public synchronized static String formatUtcDateTime(Date date) {
        if (date == null) {
            return null;
        } else {
            // The UTC calendar is set on every call, so the output is in UTC whatever calendar the
            // public format held before. The trailing 'Z' is a literal.
            utcDateTimeFormat.setCalendar(getUtcCalendar());
            return utcDateTimeFormat.format(date);
        }
    }

    public static String formatPrice(double price, String currency) {
        String result;
        try {
            // An unknown or null currency code has no format, and the resulting exception falls
            // back to the plain number. For example, 1234.5 in "JPY" gives "1234.5".
            DecimalFormat format = currencyFormats.get(currency);
            result = format.format(price);
        } catch (Exception e) {
            result = String.valueOf(price);
        }

        return result;
    }

    public static String getCurrencySymbol(String currency) {
        try {
            // For an unknown code the code itself is returned unchanged.
            DecimalFormat format = currencyFormats.get(currency);
            currency = format.getDecimalFormatSymbols().getCurrencySymbol();
        } catch (Exception e) {
            // Ignored
        }
        return currency;
    }

    /**
     * Checks if an internet connection is available
     *
     * @param context activity context
     * @return True when the internet is available
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A connection that is still connecting counts as available.
        return activeNetworkInfo != null ? activeNetworkInfo.isConnectedOrConnecting() : false;
    }

    /**
     * Shows a dialog with specified text, and provides a shortcut to settings.
     *
     * @param context the associated activity
     * @param title   the title for the dialog
     * @param message the message to show to the user
     */
    public static void showSettingsDialog(final Context context, String title, String message) {
        AlertDialog noConnectivityAlert = new AlertDialog.Builder(context).create();

        noConnectivityAlert.setCancelable(true);
        // Back closes the dialog, but a tap outside does not.
        noConnectivityAlert.setCanceledOnTouchOutside(false);
        noConnectivityAlert.setTitle(title);
        noConnectivityAlert.setMessage(message);

        noConnectivityAlert.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismiss
                    }
                });

        noConnectivityAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Dismiss
            }
        });
        String action = android.provider.Settings.ACTION_SETTINGS;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Below ICS the wireless settings are opened instead
            action = android.provider.Settings.ACTION_WIRELESS_SETTINGS;
        }
        // The settings button is added only when some activity resolves the chosen action.
        if (isIntentHandled(context, action)) {
            // The action is copied into a final local so the anonymous listener can capture it.
            final String capturedAction = action;
            noConnectivityAlert.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.settings), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent goToSettings = new Intent(capturedAction);
                    context.startActivity(goToSettings);
                }
            });
        }
        noConnectivityAlert.show();
    }

    /**
     * Shows the default no internet dialog
     *
     * @param context the associated activity
     */
    public static void showNoInternetDialog(final Context context) {
        String title = context.getString(R.string.no_internet_title);
        String text = context.getString(R.string.no_internet_text);
        showSettingsDialog(context, title, text);
    }

    public static AlertDialog showAlertRes(Context context, int titleId, int textId) {
        return showAlert(context, context.getString(titleId), context.getString(textId));
    }

    /**
     * Shows a custom dialog with the specified texts.
     *
     * @param context the associated activity
     * @param title   the dialog title
     * @param text    the message body
     */
    public static AlertDialog showAlert(Context context, String title, String text) {
        AlertDialog alert = new AlertDialog.Builder(context).create();

        alert.setCancelable(true);
        alert.setCanceledOnTouchOutside(false);

        alert.setTitle(title);
        alert.setMessage(text);

        alert.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismiss
                    }
                });

        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Dismiss
            }
        });

        alert.show();

        return alert;
    }

    public static void showConfirmDialog(Context context, String title, String text, DialogInterface.OnClickListener yesListener) {
        AlertDialog confirmDialog = new AlertDialog.Builder(context).create();

        confirmDialog.setCancelable(true);
        confirmDialog.setCanceledOnTouchOutside(false);

        confirmDialog.setTitle(title);
        confirmDialog.setMessage(text);

        confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.yes), yesListener);

        confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismiss
                    }
                });
        confirmDialog.show();
    }

    /**
     * Checks if the indicated implicit intent can be handled in the current context
     *
     * @param context   the current activity
     * @param intentURI the intent URI
     * @return TRUE if they the intent can be handled
     * @see #hasActivityFor(Context, Intent)
     */
    public static boolean isIntentHandled(Context context, String intentURI) {
        return hasActivityFor(context, new Intent(intentURI));
    }

    /**
     * Checks if there is an activity capable of handling this intent.
     *
     * @param context the current activity
     * @param intent  the implicit intent to try
     * @return TRUE if there is an activity that can handle the intent
     */
    private static boolean hasActivityFor(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();

        // MATCH_DEFAULT_ONLY keeps only activities with CATEGORY_DEFAULT, the ones an implicit
        // startActivity resolves to.
        int flags = PackageManager.MATCH_DEFAULT_ONLY;
        List<ResolveInfo> resolvers = pm.queryIntentActivities(intent, flags);

        return resolvers.size() > 0;
    }

    /**
     * Gets the unique installation ID
     *
     * @param context the application context
     * @return the installation ID
     */
    public static String getDeviceIdentifier(Context context) {
        return InstallationId.getInstallationId(context);
    }

    /**
     * Gets the device model
     *
     * @return the brand name + device model name
     */
    public static String getDeviceModel() {
        return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
    }

    /**
     * Getting Application's current version code
     *
     * @param context Any valid context for resolving package info
     * @return Current app version code
     */
    public static String getAppVersionCode(Context context) {
        // The version code is cached after the first successful lookup. If the package is not
        // found it stays -1, "-1" is returned, and the lookup runs again on the next call.
        if (appVersionCode < 0) {
            try {
                appVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                // Ignored
            }
        }
        return String.valueOf(appVersionCode);
    }

    /**
     * Getting current registration ID.
     *
     * @param context Any valid context for resolving package info
     * @return Registration ID or "NONE" if not registered
     */
    public static String getGcmRegistrationId(Context context) {
        String regId = GCMRegistrar.getRegistrationId(context);
        // An empty registration ID means not registered; "NONE" is sent instead of empty text.
        if ("".equals(regId)) {
            return "NONE";
        }
        return regId;
    }

    /**
     * Hides the virtual keyboard
     *
     * @param context the activity context
     * @param view    the view to hide the keyboard
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shows the virtual keyboard
     *
     * @param context the activity context
     * @param view    the view to show the keyboard
     */
    public static void showKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Set a hide keyboard OnTouchListener to views so when user touches on a non-EditText view, the keyboard hides.
     *
     * @param view any view
     */
    public static void setupHideKeyboardOnTouch(View view) {

        // Set up touch listener for non-text box views to hide keyboard.
        if (view != null && !(view instanceof EditText)) {
            // This replaces any OnTouchListener already set on the view. Returning false lets the
            // touch continue to the view's normal handling. EditText views are skipped so that
            // tapping a field does not hide the keyboard.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(v.getContext(), v);
                    return false;
                }
            });
        }

        // If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupHideKeyboardOnTouch(innerView);
            }
        }
    }

    /**
     * Gets the resource ID of the color associated to the key value.
     *
     * @param context the app context
     * @param key     the string representing the color
     * @return the color ID
     */
    public static int getColorId(Context context, String key) {
        String pkgName = context.getPackageName();
        // getIdentifier returns 0 when no resource has that name; the same holds for the two
        // lookups below.
        return context.getResources().getIdentifier(key, "color", pkgName);
    }

    /**
     * Gets the resource ID of the drawable associated to the key value.
     *
     * @param context the app context
     * @param key     the string representing the drawable
     * @return the drawable ID
     */
    public static int getDrawableId(Context context, String key) {
        String pkgName = context.getPackageName();
        return context.getResources().getIdentifier(key, "drawable", pkgName);
    }

    /**
     * Gets the resource ID of the string associated to the key value.
     *
     * @param context the app context
     * @param key     the string representing the translated text
     * @return the string ID
     */
    public static int getStringId(Context context, String key) {
        String pkgName = context.getPackageName();
        return context.getResources().getIdentifier(key, "string", pkgName);
    }

    /**
     * Gets the resource ID of the string naming a screen for analytics: the class name with its
     * dots replaced by underscores, or 0 when there is none.
     */
    public static int getScreenNameId(Context context, String className) {
        return getStringId(context, className.replace('.', '_'));
    }


    /**
     * Converts a Java specific Object (or null) to a Java long.
     *
     * @param value the Object to cast to long
     * @return a <b>long</b> representation of the value, or 0 when this was not possible
     */
    public static long toLong(Object value) {
        long result = 0;
        try {
            // Only Long values convert. Any other type, for example an Integer 5, throws a
            // ClassCastException here and gives 0.
            result = (value == null) ? 0 : ((Long) value);
        } catch (Exception e) {
            // Ignored
        }
        return result;
    }

    /**
     * Converts a MessagePack Value (or NIL) to a Java or MessagePack specific long.
     *
     * @param value the Value to convert to long
     * @return a <b>long</b> representation of the value, or 0 when this was not possible
     */
    public static long toLong(Value value) {
        long result = 0;
        if (value != null) {
            switch (value.getType()) {
                case RAW:
                    try {
                        result = Long.valueOf(value.asRawValue().getString());
                    } catch (Exception e) {
                        // Ignored
                    }
                case NIL:
                    break;
                case INTEGER:
                    result = value.asIntegerValue().getLong();
                    break;
                case FLOAT:
                    // The cast truncates toward zero; NaN gives 0 and values out of range clamp to
                    // the long limits.
                    result = (long) value.asFloatValue().getDouble();
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Converts a Java specific Object (or null) to a Java int.
     *
     * @param value the Object to cast to int
     * @return an <b>int</b> representation of the value, or 0 when this was not possible
     */
    public static int toInt(Object value) {
        int result = 0;
        if (value != null) {
            try {
                // The value goes through its string form, so both "12" and 12L give 12. "12.5"
                // fails to parse and gives 0.
                result = Integer.valueOf(String.valueOf(value));
            } catch (Exception e) {
                // Ignored
            }
        }
        return result;
    }

    /**
     * Converts a MessagePack Value (or NIL) to a Java or MessagePack specific int.
     *
     * @param value the Value to convert to int
     * @return an <b>int</b> representation of the value, or 0 when this was not possible
     */
    public static int toInt(Value value) {
        int result = 0;
        if (value != null) {
            switch (value.getType()) {
                case RAW:
                    try {
                        result = Integer.valueOf(value.asRawValue().getString());
                    } catch (Exception e) {
                        // Ignored
                    }
                    break;
                case NIL:
                    break;
                case INTEGER:
                    result = value.asIntegerValue().getInt();
                    break;
                case FLOAT:
                    // A float is truncated toward zero, so 2.9 gives 2 and -2.9 gives -2.
                    result = (int) value.asFloatValue().getFloat();
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Converts a Java specific Object (or null) to a Java double.
     *
     * @param value the Object to cast to double
     * @return a <b>double</b> representation of the value, or 0.0 when this was not possible
     */
    public static double toDouble(Object value) {
        double result = 0;
        if (value != null) {
            try {
                // This goes through the string form, so both "3.5" and 3.5f convert; text that
                // does not parse gives 0.0.
                result = Double.valueOf(String.valueOf(value));
            } catch (Exception e) {
                // Ignored
            }
        }
        return result;
    }

    /**
     * Converts a MessagePack Value (or NIL) to a Java or MessagePack specific double.
     *
     * @param value the Value to convert to double
     * @return a <b>double</b> representation of the value, or 0.0 when this was not possible
     */
    public static double toDouble(Value value) {
        double result = 0;
        if (value != null) {
            switch (value.getType()) {
                case RAW:
                    try {
                        result = Double.valueOf(value.asRawValue().getString());
                    } catch (Exception e) {
                        // Ignored
                    }
                    break;
                case NIL:
                    break;
                case INTEGER:
                    // Integers are widened through long, so large values keep their whole-number
                    // part in the double.
                    result = value.asIntegerValue().longValue();
                    break;
                case FLOAT:
                    result = value.asFloatValue().doubleValue();
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Converts a Java specific Object (or null) to a Java boolean.
     *
     * @param value the Object to cast to boolean
     * @return a <b>boolean</b> representation of the value, or false when this was not possible
     */
    public static boolean toBoolean(Object value) {
        boolean result = false;
        try {
            // Only Boolean instances convert; the string "true" throws a ClassCastException here
            // and gives false.
            result = (value == null) ? false : ((Boolean) value);
        } catch (Exception e) {
            // Ignored
        }
        return result;
    }

    /**
     * Converts a MessagePack Value (or NIL) to a Java or MessagePack specific boolean.
     *
     * @param value the Value to convert to boolean
     * @return a <b>boolean</b> representation of the value, or false when this was not possible
     */
    public static boolean toBoolean(Value value) {
        boolean result = false;
        if (value != null) {
            switch (value.getType()) {
                case RAW:
                    // Raw text is true only for "true", ignoring case. Integer values such as 1
                    // fall to the default and give false.
                    result = Boolean.valueOf(value.asRawValue().getString());
                    break;
                case NIL:
                    break;
                case BOOLEAN:
                    result = value.asBooleanValue().getBoolean();
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Converts a MessagePack Value (or NIL) to a Java or MessagePack specific String.
     * <p/>
     * A Raw Value is returned as its string. Boolean, integer and float Values are converted to their text, any other
     * Value (or NIL) gives NULL.
     *
     * @param value the Value to convert to String
     * @return a <b>String</b> representation of the value
     */
    public static String toText(Value value) {
        String result = null;
        if (value != null) {
            switch (value.getType()) {
                case NIL:
                    break;
                case BOOLEAN:
                    result = String.valueOf(value.asBooleanValue().getBoolean());
                    break;
                case INTEGER:
                    result = String.valueOf(value.asIntegerValue().getBigInteger());
                    break;
                case FLOAT:
                    result = String.valueOf(value.asFloatValue().getDouble());
                    break;
                case RAW:
                    result = value.asRawValue().getString();
                    break;
                default:
                    break;
            }
        }
        return result;
    }


    @SuppressLint("NewApi")
    public static <T extends AsyncTask<P, Pr, Res>, P, Pr, Res> T executeAsyncTask(T task, P... params) {
        // From ICS on, the task runs on the shared thread pool, so several tasks can run in
        // parallel instead of one after another.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            task.execute(params);
        } else {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }

        return task;
    }


    public static BitmapLruCache getBitmapCache() {
        return bitmapCache;
    }

    public static String nullSafe(String value) {
        if (value == null) {
            return null;
        } else {
            return value;
        }
    }

    public static void startSplashWithReason(Context context, String splashReason, String reasonTitle) {
        Intent reason = new Intent();
        // The extra keys must match the reading side exactly as spelled here.
        reason.putExtra("com.houstrip.mobile.host.android.EXTRA_SPLASH_REASON", splashReason);
        reason.putExtra("com.houstrip.mobile.host.android.EXTRA_SPLASH_REASON_TITLE", reasonTitle);
        AppUtils.startSplashScreen(context, reason);
    }

    public static void startSplashScreen(Context context, Intent reason) {
        Intent splashScreen = new Intent(context, SplashScreenActivity.class);
        // The activity is started from the application context, so FLAG_ACTIVITY_NEW_TASK is
        // required. From API 11, CLEAR_TASK empties the whole task; below that, only CLEAR_TOP is
        // available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            splashScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            splashScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        splashScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        splashScreen.putExtras(reason);
        // This is put after the reason's extras, so it overrides the same key if the reason
        // carries it.
        splashScreen.putExtra("com.houstrip.mobile.host.android.EXTRA_REPARENT", true);
        context.getApplicationContext().startActivity(splashScreen);
    }


    /**
     * Indexes a list of server entities by their corresponding server ID
     *
     * @param entities the list of entities to index
     * @param <T>      any of the related syncable entities, like property, booking, or enquiry
     * @return a mapping of Server-ID integers to their corresponding entity
     */
    public static <T extends SyncableEntity> Map<Long, T> indexByServerId(List<T> entities) {
        // Null input gives null, not an empty map. With duplicate server IDs, the later entity
        // replaces the earlier one.
        Map<Long, T> indexed = null;

        if (entities != null) {
            indexed = new HashMap<Long, T>(entities.size());
            for (T eachEntity : entities) {
                indexed.put(eachEntity.getServerId(), eachEntity);
            }
        }

        return indexed;
    }

    public static void broadcastPendingSyncable(Context context, SyncableEntity entity) {
        Intent broadcastMessage = new Intent("com.talranex.mobile.hosts.android.action.PENDING_SYNCABLE");
        // The entity must also implement Parcelable, or this cast throws a ClassCastException. The
        // broadcast goes through LocalBroadcastManager and stays inside this process.
        broadcastMessage.putExtra("com.talranex.mobile.hosts.android.extras.SYNCABLE", (Parcelable) entity);

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context.getApplicationContext());
        manager.sendBroadcast(broadcastMessage);
    }

    @SuppressLint("NewApi")
    public static void applyBackground(Resources res, View view, int drawable) {
        // Setting a background drawable can replace the view's padding with the drawable's own, so
        // the padding is saved here and restored after.
        int bottom = view.getPaddingBottom();
        int left = view.getPaddingLeft();
        int right = view.getPaddingRight();
        int top = view.getPaddingTop();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(res.getDrawable(drawable));
        } else {
            view.setBackgroundDrawable(res.getDrawable(drawable));
        }

        view.setPadding(left, top, right, bottom);
    }

    public static void setBadgeCount(int count, TextView badge) {
        if (badge != null) {
            if (count > 0) {
                badge.setVisibility(View.VISIBLE);
                // Counts above 99 show "99+"; zero or a negative count hides the badge.
                if (count > 99) {
                    badge.setText("99+");
                } else {
                    badge.setText(String.valueOf(count));
                }

                // This makes the badge width depend on its label, so that special sizes are taken into account
                int widthSpec = View.MeasureSpec.makeMeasureSpec(500 * 10, View.MeasureSpec.UNSPECIFIED);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
                badge.measure(widthSpec, heightSpec);
                int width = badge.getMeasuredWidth();
                int height = badge.getMeasuredHeight();
                // The width is raised to at least the height, so a one-digit label is never
                // narrower than it is tall.
                if (width < height) {
                    badge.setWidth(height);
                }
            } else {
                badge.setVisibility(View.GONE);
            }
        }
    }

    public static void setupContactAction(View contactAction, final String name, final String phone) {
        // With a null phone, or no app that can dial or send SMS, no click listener is set.
        if (phone != null) {
            final Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
            final Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + phone));
            if (hasActivityFor(contactAction.getContext(), dialIntent)
                    || hasActivityFor(contactAction.getContext(), smsIntent)) {
                contactAction.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Context context = view.getContext();
                        // The chooser's base intent is the dial intent; SMS apps are added as
                        // extra initial entries.
                        Intent chooserIntent = Intent.createChooser(dialIntent, context.getString(R.string.contact_tenant, name));

                        PackageManager packageManager = context.getPackageManager();
                        List<ResolveInfo> dialApps = packageManager.queryIntentActivities(dialIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        Set<String> dialPackages = new HashSet<String>(dialApps.size());
                        for (ResolveInfo each : dialApps) {
                            dialPackages.add(each.activityInfo.packageName);
                        }

                        List<ResolveInfo> messageApps = packageManager.queryIntentActivities(smsIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        Intent[] initialIntents = new Intent[messageApps.size()];
                        for (int i = 0; i < messageApps.size(); i++) {
                            ResolveInfo each = messageApps.get(i);
                            String packageName = each.activityInfo.packageName;
                            Intent enhancedIntent = new Intent(smsIntent);
                            ComponentName component = new ComponentName(packageName, each.activityInfo.name);
                            enhancedIntent.setComponent(component);

                            // Apps that can also dial would otherwise show twice under the same
                            // label.
                            if (dialPackages.contains(packageName)) {
                                // Apps that both dial and message get a label telling the message action apart
                                initialIntents[i] = new LabeledIntent(enhancedIntent, packageName,
                                        context.getString(R.string.action_to_message, each.loadLabel(packageManager)),
                                        each.icon);
                            } else {
                                initialIntents[i] = enhancedIntent;
                            }
                        }
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents);

                        context.startActivity(chooserIntent);
                    }
                });
            }
        }
    }

    /**
     * Creates the intent chooser from the share action in the given context.
     * <p/>
     * Email and HTML sharing apps receive the HTML text (the plain note without it), the other sharing apps the plain
     * note, and calendar apps an all-day event.
     *
     * @param context          the Context from which the sharing will take place
     * @param note             the plain text to share
     * @param additionalNote   the description of the calendar event
     * @param htmlText         HTML text to send as an email
     * @param subject          the subject of the email
     * @param calendarTitle    the title of the calendar event
     * @param calendarCheckIn  the start of the calendar event
     * @param calendarCheckOut the end of the calendar event
     */
    public static void shareWithCalendarEvent(Context context, String note, String additionalNote,
                                              String htmlText, String subject,
                                              String calendarTitle, Date calendarCheckIn, Date calendarCheckOut) {
        // Nothing is shown unless at least one of the three texts is non-empty. Past this check,
        // calendarCheckIn and calendarCheckOut are dereferenced, so both must be non-null.
        if (!TextUtils.isEmpty(note) || !TextUtils.isEmpty(additionalNote) || !TextUtils.isEmpty(htmlText)) {
            Set<String> emailAppPackages = new HashSet<String>(10);
            PackageManager packageManager = context.getPackageManager();
            List<Intent> initialIntents = new ArrayList<Intent>(10);

            // First, a normal text sharing intent
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, note);
            Intent chooserIntent = Intent.createChooser(shareIntent, context.getString(R.string.share_note));

            List<ResolveInfo> basicResolvers = packageManager.queryIntentActivities(shareIntent,
                    PackageManager.MATCH_DEFAULT_ONLY);

            // First adding the rich-text before the simple ones
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_TEXT, htmlText != null ? Html.fromHtml(htmlText) : note);
            if (subject != null) {
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            List<ResolveInfo> emailApps = packageManager.queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo each : emailApps) {
                Intent eachIntent = new Intent(emailIntent);
                ComponentName component = new ComponentName(each.activityInfo.packageName, each.activityInfo.name);
                eachIntent.setComponent(component);
                initialIntents.add(eachIntent);
                emailAppPackages.add(each.activityInfo.packageName);
            }

            // Then the HTML sharing apps that were not added yet
            Intent htSharedIntent = new Intent(Intent.ACTION_SEND);
            htSharedIntent.setType("text/html");
            htSharedIntent.putExtra(Intent.EXTRA_TEXT, htmlText != null ? Html.fromHtml(htmlText) : note);
            if (subject != null) {
                htSharedIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }

            List<ResolveInfo> sharedMessageApps = packageManager.queryIntentActivities(htSharedIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo each : sharedMessageApps) {
                if (!emailAppPackages.contains(each.activityInfo.packageName)) {
                    Intent eachIntent = new Intent(htSharedIntent);
                    ComponentName componentName = new ComponentName(each.activityInfo.packageName, each.activityInfo.name);
                    eachIntent.setComponent(componentName);
                    initialIntents.add(eachIntent);
                    // HTML apps are recorded in the same set, so the plain-text pass below skips
                    // them too.
                    emailAppPackages.add(each.activityInfo.packageName);
                }
            }

            boolean nonFilteredIndexing = true;
            for (ResolveInfo eachBasic : basicResolvers) {
                if (nonFilteredIndexing) {
                    // The package of the first plain-text resolver is set on shareIntent only
                    // once. Every per-app copy made below inherits that package and also carries
                    // its own component.
                    shareIntent.setPackage(eachBasic.activityInfo.packageName);
                    nonFilteredIndexing = false;
                }

                // emailAppPackages holds every package already offered, so each package appears
                // once across the email, HTML and plain-text entries. The first list that adds a
                // package wins, in that order.
                if (!emailAppPackages.contains(eachBasic.activityInfo.packageName)) {
                    Intent basicIntent = new Intent(shareIntent);
                    ComponentName component = new ComponentName(eachBasic.activityInfo.packageName, eachBasic.activityInfo.name);
                    basicIntent.setComponent(component);
                    initialIntents.add(basicIntent);
                    emailAppPackages.add(eachBasic.activityInfo.packageName);
                }
            }

            Intent eventIntent = new Intent(Intent.ACTION_INSERT);
            eventIntent.setType("vnd.android.cursor.item/event");
            String descriptionExtra = CalendarContract.Events.DESCRIPTION;
            String beginTimeExtra = CalendarContract.EXTRA_EVENT_BEGIN_TIME;
            String endTimeExtra = CalendarContract.EXTRA_EVENT_END_TIME;
            String allDayExtra = CalendarContract.EXTRA_EVENT_ALL_DAY;
            String titleExtra = CalendarContract.Events.TITLE;

            // Below ICS the CalendarContract constants are not available, so the plain extra names
            // are used instead. The extras carry the same values either way.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                descriptionExtra = "description";
                beginTimeExtra = "beginTime";
                endTimeExtra = "endTime";
                allDayExtra = "allDay";
                titleExtra = "title";
            }
            eventIntent.putExtra(descriptionExtra, additionalNote);
            eventIntent.putExtra(beginTimeExtra, calendarCheckIn.getTime());
            eventIntent.putExtra(endTimeExtra, calendarCheckOut.getTime());
            eventIntent.putExtra(allDayExtra, true);
            eventIntent.putExtra(titleExtra, calendarTitle);

            List<ResolveInfo> eventApps = packageManager.queryIntentActivities(eventIntent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo each : eventApps) {
                Intent eachEvent = new Intent(eventIntent);
                eachEvent.setComponent(new ComponentName(each.activityInfo.packageName, each.activityInfo.name));

                // Each calendar entry is inserted at index 0, so calendar apps come before the
                // email, HTML and plain-text entries in the chooser. Several calendar apps end up
                // in reverse resolve order.
                initialIntents.add(0, eachEvent);
            }

            Intent[] array = new Intent[initialIntents.size()];
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents.toArray(array));

            context.startActivity(chooserIntent);
        }

    }

    public static void setupEmailAction(View emailAction, final String[] emails) {
        if (emailAction != null) {
            emailAction.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Context context = view.getContext();

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("message/rfc822");

                    // A null list leaves the recipient field empty.
                    if (emails != null) {
                        intent.putExtra(Intent.EXTRA_EMAIL, emails);
                    }

                    try {
                        // When no app handles the email intent, a toast is shown instead of
                        // letting the exception escape.
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(context, R.string.no_mail_app, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void setViewAlpha(View view, float alpha) {
        // Below Honeycomb this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setAlpha(alpha);
        }
    }

    /**
     * Helper method to show a notification in the application. Subsequent calls with the same
     * {@code notificationId} update the existing notification.
     *
     * @param context        any valid context, used to retrieve the notification service
     * @param notificationId the identifier of the notification
     * @param contentTitle   The title for the notification, visible once it is set and expanded
     * @param tickerMsg      The ticker message for the notification, as it appears in the status bar
     * @param summary        A small summary that would appear in the expanded view, under the main texts
     * @param messageLines   A list of lines to display in the notification, represented as Inbox Style; the first
     *                       line is the main text
     * @param launchIntent   A linked intent to execute when the user taps on the notification
     * @param timestamp      An UNIX timestamp of the notification
     * @param rawSound       the file name of a raw resource to play as the notification sound, or empty for none
     */
    public static void showNotification(
            Context context,
            int notificationId,
            String contentTitle,
            String tickerMsg,
            String summary,
            List<String> messageLines,
            Intent launchIntent,
            long timestamp,
            String rawSound) {

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context);
        notifBuilder.setAutoCancel(true);
        notifBuilder.setWhen(System.currentTimeMillis());
        notifBuilder.setSmallIcon(R.drawable.ic_notification_talranex);
        // With request code 0, an existing PendingIntent for an equal intent (extras are not
        // compared) is reused, and FLAG_UPDATE_CURRENT gives it this intent's extras. Android 12
        // and later refuse one that states no mutability, so it is marked immutable.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notifBuilder.setContentIntent(pendingIntent);

        notifBuilder.setContentTitle(contentTitle);
        notifBuilder.setTicker(tickerMsg);
        String mainText = null;
        if (AppUtils.sizeOf(messageLines) > 0) {
            mainText = messageLines.get(0);
        }
        notifBuilder.setContentText(mainText);

        NotificationCompat.InboxStyle notificationStyle = new NotificationCompat.InboxStyle();
        notificationStyle.setSummaryText(summary);
        // messageLines must be non-null, because it is iterated here. An empty list gives no main
        // text and no lines.
        for (String each : messageLines) {
            notificationStyle.addLine(each);
        }
        notifBuilder.setStyle(notificationStyle);

        // rawSound must contain a '.', since the name is cut at the first one; "chime.mp3" looks
        // up raw resource "chime". A sound name without a dot makes substring throw. An empty or
        // null name keeps the builder's default sound settings.
        if (!TextUtils.isEmpty(rawSound)) {

            String extension = ".";
            String soundName = rawSound.substring(0, rawSound.indexOf(extension));
            Resources appResources = context.getResources();
            int identifier = appResources.getIdentifier(soundName, "raw", context.getPackageName());
            String sourceUri = "android.resource://" + context.getPackageName() + "/" + identifier;
            notifBuilder.setSound(Uri.parse(sourceUri));
            // Lights and vibration use the defaults, but the sound does not, so the custom sound
            // is not overridden.
            notifBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
        }

        Notification notification = notifBuilder.build();
        nm.notify(notificationId, notification);
    }

    public static int sizeOf(Object[] array) {
        int result = 0;
        if (array != null) {
            result = array.length;
        }
        return result;
    }

       public static String[] toStringArray(Value value) {
        String[] result = null;
        // Anything other than an array gives null rather than an empty array. Each element goes
        // through toText, so a NIL element becomes a null entry.
        if (value != null && value.getType() == ValueType.ARRAY) {
            ArrayValue array = value.asArrayValue();
            result = new String[array.size()];
            for (int i = 0; i < result.length; i++) {
                Value v = array.get(i);
                result[i] = AppUtils.toText(v);
            }
        }
        return result;
    }

    public static long[] toLongArray(Value value) {
        long[] result = null;
        // Non-array input gives null; each element goes through toLong, so unconvertible elements
        // become 0.
        if (value != null && value.getType() == ValueType.ARRAY) {
            ArrayValue array = value.asArrayValue();
            result = new long[array.size()];
            for (int i = 0; i < result.length; i++) {
                Value v = array.get(i);
                result[i] = AppUtils.toLong(v);
            }
        }
        return result;
    }

    /**
     * A null collection counts as size 0, matching the array overload.
     */
    public static int sizeOf(Collection<?> collection) {
        int result = 0;
        if (collection != null) {
            result = collection.size();
        }
        return result;
    }



    public static int getTextWidth(TextView txt) {
        Rect bounds = new Rect();
        Paint paint = new Paint();
        paint.setTypeface (txt.getTypeface());
        paint.setTextSize (txt.getTextSize());
        paint.getTextBounds(txt.getText().toString(), 0, txt.getText().length(), bounds);
       // left + width equals bounds.right, the text's right edge measured from the drawing origin.
       // Only the view's typeface and text size are used.
       return bounds.left+bounds.width(); //bounds.width gives relative width so adding the left should give absolute
    }
    
    
    @SuppressLint("NewApi")
	public static int[] getScreenSize(Context context) {
		int screenSize[] = new int[2];

		Point size = new Point();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
			Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				display.getSize(size);
			} else {
				size.x = display.getWidth();
				size.y = display.getHeight();
			}
		} else {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				display.getSize(size);
			} else {
				size.x = display.getWidth();
				size.y = display.getHeight();
			}
		}

		// Returns {width, height} in pixels.
		screenSize[0] = size.x;
		screenSize[1] = size.y;
		return screenSize;
	}
      
	public static Intent createViewIntent(final String url) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}


    public static String capitalize(String val, Locale locale) {
        String result = val;
        if (val != null) {
            // Only the first character is upper-cased, using the given locale; the rest is kept as
            // is. "abc" gives "Abc", and with a Turkish locale "istanbul" gives "İstanbul".
            if (val.length() == 1) {
                result = val.toUpperCase(locale);
            } else {
                result = val.substring(0, 1).toUpperCase(locale) + val.substring(1);
            }
        }
        return result;
    }

    public static String getPushDialogTitle(Context context, String pushUri) {
        String title = null;
        if (!TextUtils.isEmpty(pushUri)) {
            // The order of these checks decides the type when a URI contains several keywords.
            // Booking (minus express enquiry) wins over express enquiry, which wins over enquiry,
            // then message, then review. An empty or null URI gives null.
            if (isBookingPush(pushUri)) {
                title = context.getString(R.string.push_dialog_booking);
            } else if (isExpressEnquiryPush(pushUri)) {
                title = context.getString(R.string.push_dialog_express_enquiry);
            } else if (isEnquiryPush(pushUri)) {
                title = context.getString(R.string.push_dialog_enquiry);
            } else if (isMessagePush(pushUri)) {
                title = context.getString(R.string.push_dialog_message);
            } else if (isReviewPush(pushUri)) {
                title = context.getString(R.string.push_dialog_review);
            }
        }

        return title;
    }

    public static String getPushNotificationText(Context context, String pushUri) {
        String notifText = null;
        if (!TextUtils.isEmpty(pushUri)) {
            // This uses the same precedence as getPushDialogTitle; keep both chains in the same
            // order.
            if (isBookingPush(pushUri)) {
                notifText = context.getString(R.string.push_notification_booking);
            } else if (isExpressEnquiryPush(pushUri)) {
                notifText = context.getString(R.string.push_notification_express_enquiry);
            } else if (isEnquiryPush(pushUri)) {
                notifText = context.getString(R.string.push_notification_enquiry);
            } else if (isMessagePush(pushUri)) {
                notifText = context.getString(R.string.push_notification_message);
            } else if (isReviewPush(pushUri)) {
                notifText = context.getString(R.string.push_notification_review);
            }
        }

        return notifText;
    }

    public static String getPushActionText(Context context, String pushUri) {
        String actionText = null;
        if (!TextUtils.isEmpty(pushUri)) {
            // Every non-empty URI gets the same action text, whatever its type.
            actionText = context.getString(R.string.push_notification_action);
        }

        return actionText;
    }

    public static String getBookingNotificationText(Context context, long count) {
        // Only a count of exactly 1 uses the singular text; 0 and every other count use the plural
        // text with the number filled in. The same rule applies to the four methods below.
        return count == 1L ? context.getString(R.string.push_notification_booking_one) : context.getString(R.string.push_notification_booking_many, count);
    }

    public static String getEnquiryNotificationText(Context context, long count) {
        return count == 1L ? context.getString(R.string.push_notification_enquiry_one) : context.getString(R.string.push_notification_enquiry_many, count);
    }

    public static String getExpressEnquiryNotificationText(Context context, long count) {
        return count == 1L ? context.getString(R.string.push_notification_express_enquiry_one) : context.getString(R.string.push_notification_express_enquiry_many, count);
    }

    public static String getMessageNotificationText(Context context, long count) {
        return count == 1L ? context.getString(R.string.push_notification_message_one) : context.getString(R.string.push_notification_message_many, count);
    }

    public static String getReviewNotificationText(Context context, long count) {
        return count == 1L ? context.getString(R.string.push_notification_review_one) : context.getString(R.string.push_notification_review_many, count);
    }


    /**
     * pushUri must be non-null, because indexOf on null throws a NullPointerException. The callers
     * above check for empty text first.
     */
    public static boolean isBookingPush(String pushUri) {
        // An express enquiry URI contains "expired_booking_view", which itself contains "booking",
        // so it is excluded here to keep it from counting as a booking.
        return pushUri.indexOf("booking") >= 0 && !isExpressEnquiryPush(pushUri);
    }

    public static boolean isEnquiryPush(String pushUri) {
        return pushUri.indexOf("enquiry") >= 0;
    }

    public static boolean isExpressEnquiryPush(String pushUri) {
        return pushUri.indexOf("expired_booking_view") >= 0 && pushUri.contains("type=ee");
    }

    public static boolean isMessagePush(String pushUri) {
        return pushUri.indexOf("message") >= 0;
    }

    public static boolean isReviewPush(String pushUri) {
        return pushUri.indexOf("review") >= 0;
    }

    public static void startSyncService(Context context, boolean multipleTrials) {
        Intent intent = new Intent(context, SyncDataService.class);
        intent.putExtra("com.talranex.mobile.hosts.android.EXTRA_MULTIPLE_TRIALS", multipleTrials);
        intent.putExtra("com.talranex.mobile.hosts.android.EXTRA_EXIT_ON_OTHER_RUNNING", false);
        context.startService(intent);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(View parent, int viewId) {
        // The cast is unchecked, so a wrong type shows up as a ClassCastException where the result
        // is assigned.
        return (T) parent.findViewById(viewId);
    }

    public static int getAbsoluteTop(View oView) {
        // This sums getTop up the parent chain until the parent is the root view, so scroll
        // offsets are not counted. For example, a view 10 below the top of a container that is 40
        // below the root gives 50. The view must sit below the root, with View parents all the way
        // up.
        if (oView.getParent() == oView.getRootView())
            return oView.getTop();
        else
            return oView.getTop() + getAbsoluteTop((View) oView.getParent());
    }

    public static void chainAnimations(View view, List<Animation> animations) {
        Animation.AnimationListener lastListener = null;

        // Walks the list backwards so that each listener built for animation i is attached to
        // animation i-1 on the next pass. When animation i-1 ends, animation i is set on the view.
        // Only the first animation is set directly. An empty list does nothing, and a single
        // animation gets no listener.
        for (int i = animations.size() - 1; i >= 0; i--) {
            final Animation currentAnimation = animations.get(i);
            if (lastListener != null) {
                currentAnimation.setAnimationListener(lastListener);
            }

            if (i != 0) {
                final View finalView = view;
                lastListener = new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Do nothing
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // Do nothing
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        finalView.setAnimation(currentAnimation);
                    }
                };

            } else {
                view.setAnimation(currentAnimation);
            }
        }
    }

    public static int classifyEmailType(String emailMessage, boolean isPremium) {
        int checkResult = HtValidationResult.EMPTY_MESSAGE;

        // A message that is null, or only whitespace after trimming, is EMPTY_MESSAGE whether or
        // not isPremium is set. Otherwise, without isPremium the result is always VALID.
        if (emailMessage != null && (emailMessage = emailMessage.trim()).equals("") == false) {

            // The content checks only run when requested
            if (isPremium) {
                // No email addresses nor any known email providers are allowed
                boolean emailFound = Pattern.compile("gmail|hotmail|h0tmail|h0tymail|yahoo", Pattern.CASE_INSENSITIVE)
                        .matcher(emailMessage).find()
                        || Pattern.compile("(@|\\bat\\b|\\(at\\)|\\[at\\]|\\{at\\})\\s*([\\w-]{3,})\\s*(\\.|\\bdot\\b|\\(dot\\)|\\[dot\\])\\s*(\\b(com|org|net|co|info|de|fr|me|uk|es|be|nl|at|io|tr)\\b)",
                        Pattern.CASE_INSENSITIVE | Pattern.COMMENTS | Pattern.MULTILINE).matcher(emailMessage).find();
                // The checks run in a fixed order and the first hit decides the result: email
                // gives SECURITY_FAIL, then phone gives PHONE_FAIL, then website gives URL_FAIL. A
                // message with both an address and a phone number reports only SECURITY_FAIL.
                if (emailFound) {
                    checkResult = HtValidationResult.SECURITY_FAIL;
                } else {
                    // No phone numbers nor Skype contacts are allowed
                    boolean phoneFound = emailMessage.toLowerCase(Locale.US).contains("skype");
                    if (!phoneFound) {
                        // A candidate phone number starts with 0 or + at the start of the text or
                        // after whitespace, followed by at least seven digits, separators or
                        // spaces.
                        Pattern phonePattern = Pattern.compile("(\\s|^)([0+][-0-9\\.\\(\\)\\/\\s]{7,})");
                        Pattern datePattern = Pattern.compile("\\d{1,2}[\\/\\.]\\d{1,2}[\\/\\.]\\d{2,4}");

                        Matcher phoneMatcher = phonePattern.matcher(emailMessage);
                        while (phoneMatcher.find()) {
                            // A match that looks like a date is not taken as a phone number
                            if (!datePattern.matcher(phoneMatcher.group()).find()) {
                                phoneFound = true;
                                break;
                            }
                        }
                    }

                    if (phoneFound) {
                        checkResult = HtValidationResult.PHONE_FAIL;
                    } else {
                        // No websites are allowed, except the app's own ones
                        boolean websiteFound = false;
                        Matcher websiteMatcher = Pattern.compile("www\\.([-a-z0-9]+\\.)+[a-z]{2,}", Pattern.CASE_INSENSITIVE).matcher(emailMessage);
                        while (websiteMatcher.find()) {
                            // The exemption is a substring test on the whole match, so any www
                            // address containing the exempted word passes.
                            if (!websiteMatcher.group().toLowerCase(Locale.US).contains("talranex")) {
                                websiteFound = true;
                                break;
                            }
                        }

                        // Checking for forbidden TLDs
                        if (!websiteFound) {
                            // This pass needs one character before the name that is not a letter,
                            // digit, '-' or '@', and a non-word character after the ending. A bare
                            // domain at the very start or very end of the message is left to the
                            // other two passes.
                            Matcher extensionsMatcher = Pattern.compile("[^-a-z0-9@]([-a-z0-9]+\\.)(com|org|net|co|info|de|fr|me|it|uk|es|be|nl|at)\\W",
                                    Pattern.CASE_INSENSITIVE).matcher(emailMessage);
                            while (extensionsMatcher.find()) {
                                if (!extensionsMatcher.group().toLowerCase(Locale.US).contains("talranex")) {
                                    websiteFound = true;
                                    break;
                                }
                            }
                        }

                        // Checking for URLs
                        if (!websiteFound) {
                            // Only http and https schemes are matched; the same exemption applies
                            // as in the www pass.
                            Matcher urlMatcher = Pattern.compile("https?:\\/\\/([-a-z0-9]+\\.)+[a-z]{2,}", Pattern.CASE_INSENSITIVE).matcher(emailMessage);
                            while (urlMatcher.find()) {
                                if (!urlMatcher.group().toLowerCase(Locale.US).contains("talranex")) {
                                    websiteFound = true;
                                    break;
                                }
                            }
                        }

                        checkResult = websiteFound ? HtValidationResult.URL_FAIL : HtValidationResult.VALID;
                    }
                }
            } else {
                checkResult = HtValidationResult.VALID;
            }
        }
        return checkResult;
    }

    public static void showValidationError(Context context, int validationResult) {
        // Zero and VALID show nothing. Zero is not one of the HtValidationResult values, and any
        // other unknown value also falls through without a dialog.
        if (validationResult != 0 && validationResult != HtValidationResult.VALID) {
            switch (validationResult) {
                case HtValidationResult.EMPTY_MESSAGE:
                    showAlertRes(context, R.string.empty_message_error_title, R.string.empty_message_error_text);
                    break;
                case HtValidationResult.SECURITY_FAIL:
                    showAlertRes(context, R.string.security_check_fail_title, R.string.security_check_fail_text);
                    break;
                case HtValidationResult.PHONE_FAIL:
                    showAlertRes(context, R.string.security_check_fail_phone_title, R.string.security_check_fail_phone_text);
                    break;
                case HtValidationResult.URL_FAIL:
                    showAlertRes(context, R.string.security_check_fail_url_title, R.string.security_check_fail_url_text);
                    break;
                default:
                    break;
            }
        }
    }


    public static void matchHeights(View first, View second) {

        int widthSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);

        first.measure(widthSpec, heightSpec);
        second.measure(widthSpec, heightSpec);

        int firstHeight = first.getMeasuredHeight();
        int secondHeight = second.getMeasuredHeight();

        // The shorter view's layout height is set to the taller measured height; equal heights
        // change nothing. Both views need layout params.
        if (firstHeight > secondHeight) {
            ViewGroup.LayoutParams secondParams = second.getLayoutParams();
            secondParams.height = firstHeight;
            second.setLayoutParams(secondParams);
        } else if (firstHeight < secondHeight) {
            ViewGroup.LayoutParams firstParams = first.getLayoutParams();
            firstParams.height = secondHeight;
            first.setLayoutParams(firstParams);
        }
    }

    public static String buildBookingUrl(Context context, Booking booking) {
        StringBuilder bookingUrl = new StringBuilder();
        bookingUrl.append("http://");
        bookingUrl.append(ApiClient.getHost()).append("/");
        AppUser currentUser = AppUtils.getCurrentUser(context);
        String isoLanguage = currentUser.getLocale().getLanguage();
        bookingUrl.append(isoLanguage.substring(0, 2)).append("/pms/properties/");
        bookingUrl.append(booking.getPropertyId()).append("/bookings/");
        bookingUrl.append(booking.getServerId());
        return bookingUrl.toString();
    }

    /**
     * Sets the hint to be displayed within the title
     *
     * @param context       the app context
     * @param textView      the TextView where this will be set
     * @param titleOverride the title to override, or null to use the TextView text
     * @param hint          the hint how to properly fillout a form field
     */
    public static void setHintText(Context context, TextView textView, String titleOverride, String hint) {
        String title = titleOverride == null ? textView.getText().toString() : titleOverride;
        String wholeText = title + " " + hint;

        // The hint span starts right after the title and its separating space. For title "Name"
        // and hint "(required)", it covers characters 5 to 15.
        int start = title.length() + 1;
        int end = wholeText.length();

        SpannableString colored = new SpannableString(wholeText);
        colored.setSpan(new TextAppearanceSpan(context, R.style.FormHint_Text), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        InputFilter[] filters = textView.getFilters();
        // Filters are removed while the styled text is set so that a length filter cannot cut off
        // the hint, then restored below.
        textView.setFilters(new InputFilter[0]);

        textView.setText(colored);
        // The tag keeps the plain title so it can be read back without the hint.
        textView.setTag(title);

        textView.setFilters(filters);
    }

    /**
     * Sends an event from the UI interaction with specified values.
     *
     * @param itemName the visible name (English and internal value) for the UI item that the user is interacting with
     */
    public static final void trackEvent(String itemName) {
        // Every UI event uses the same category and action and differs only by its label; no value
        // is sent.
        EasyTracker.getTracker().sendEvent("UI Interaction", "User Action",
                itemName, null);
    }


    /**
     * <p>
     * A utility class used to store validation responses from booking messages.
     * </p>
     */
    public static final class HtValidationResult {
        // @formatter:off
        public static final int VALID = 1;                  /*!< The message was correct and validated */
        /**
         * Results run from 1 to 5. Zero is not used, which is what lets showValidationError treat
         * it as "no result".
         */
        public static final int EMPTY_MESSAGE = 2;          /*!< The message was empty */
        public static final int SECURITY_FAIL = 3;          /*!< The message contains an email address or provider. */
        public static final int URL_FAIL = 4;               /*!< The message contains an URL. */
        public static final int PHONE_FAIL = 5;             /*!< The message content a phone number. */
        // @formatter:on

        /**
         * Returns all validation results
         *
         * @return the <b>int[]</b> list of validation results
         */
        public static int[] values() {
            // A copy is returned so callers cannot change the shared array.
            return ALLOWED_VALUES.clone();
        }


        private static final int[] ALLOWED_VALUES = new int[]{HtValidationResult.VALID, HtValidationResult.EMPTY_MESSAGE,
                HtValidationResult.SECURITY_FAIL, HtValidationResult.URL_FAIL, HtValidationResult.PHONE_FAIL};

        protected HtValidationResult() {
        }
    }


}
