package com.talranex.mobile.hosts.android.util;

import android.content.Context;

import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.talranex.mobile.hosts.android.Constants;
import com.talranex.mobile.hosts.android.representations.AppUser;
import com.talranex.mobile.hosts.android.representations.Message;
import com.talranex.mobile.hosts.android.representations.Review;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpStatus;

/**
 * Static helpers for host API URLs, the shared Volley queue and push token registration.
 */
public class ApiClient {

    private final static String TAG = ApiClient.class.getSimpleName();

    private static RequestQueue requestQueue = null;
    private static String baseUrl = "https://www.holidayhost.example";
    private static String overrideUrl = Constants.EMPTY_VALUE;
    /**
     * MessageFormat is not thread-safe, so buildSqsPath is synchronized.
     */
    private static final MessageFormat sqsPathFormat = new MessageFormat("user/{0}/sqs.msgpack");

    // the API secret is the second quarter of this value
    public static String encodedSecret = "0000000000000000"
            + "YOUR_API_SECRET_"
            + "0000000000000000"
            + "0000000000000000";

    /**
     * Must stay declared after encodedSecret, because static fields initialise in textual order
     * and computeApiSecret reads fields by reflection while this runs.
     */
    public static final String apiSecret = computeApiSecret();
    
    /**
     * Keys are bare language codes; any other language falls back to en_GB.
     */
    public static final HashMap<String, Locale> supportedLocales = new HashMap<String, Locale>(7);
    static {
        supportedLocales.put("en", new Locale("en", "GB"));
        supportedLocales.put("de", new Locale("de", "DE"));
        supportedLocales.put("fr", new Locale("fr", "FR"));
        supportedLocales.put("es", new Locale("es", "ES"));
        supportedLocales.put("it", new Locale("it", "IT"));
        supportedLocales.put("pt", new Locale("pt", "PT"));
    }

    /**
     * Derives the API secret by reflection over the public static fields of
     * this class while the class is being initialised.
     */
    @SuppressWarnings({ "rawtypes" })
    private static final String computeApiSecret() {
        Field[] fields = ApiClient.class.getFields();
        String flag = null;
        for (Field field : fields) {
            readField: {
                Object value;
                try {
                    value = field.get(requestQueue);
                } catch (Exception e) {
                    break readField;
                }
                try {
                    flag = flag + ((Map) field.get(requestQueue)).get(1);
                    continue;
                } catch (Exception e) {
                    try {
                        if (((String) field.get(supportedLocales)).length() % 4 == 0
                                && ((String) field.get("/api/hostapp/v2/")).length() / 4 == ((String) field
                                        .get(getBaseUrl())).length() >> 2) {
                            return ((String) field.get(supportedLocales)).substring(
                                    ((String) field.get(Boolean.valueOf(true))).length() >> 2,
                                    ((String) field.get(Boolean.valueOf(true))).length() >> 1);
                        }
                        continue;
                    } catch (Exception e2) {
                        try {
                            flag = flag + value;
                            continue;
                        } catch (Exception e3) {
                        }
                    }
                }
            }
            flag = flag + String.valueOf(ApiClient.class);
        }
        return flag;
    }

    public static Locale defaultLocale() {
        return supportedLocales.get("en");
    }

    /**
     * builds a path to the api resource 'path', using an url like this: <br>
     * {scheme}://{baseUrl}/{locale}/api/hostapp/v2/{path}?
     * {params}
     * 
     * @param locale
     *            If not provided used the default is <i>en</i>. If provided but
     *            not supported, uses <i>en</i>.
     * @param path
     *            The resource to request
     * @param params
     *            Extra parameters like <i>session_token</i> and <i>api_secret</i>.
     * @return
     */
    public static String buildApiUrl(Locale locale, String path,
            Map<String, String> params) {

        if (locale == null) {
            locale = defaultLocale();
        } else if (!supportedLocales.containsKey(locale.getLanguage())) {
            locale = defaultLocale();
        }

        StringBuilder sb = new StringBuilder(getBaseUrl());

        sb.append("/").append(locale.getLanguage()).append("/api/hostapp/v2/")
                .append(path);

        // A query string is added only for one or more params; an empty map or null adds
        // nothing. HashMap gives no fixed parameter order.
        if (params != null && params.size() > 0) {
            sb.append("?");
            for (String param : params.keySet()) { // the session_token might be empty!!
            	// An empty value yields "session_token=". A null value is not allowed here.
            	sb.append(param).append("=").append(URLEncoder.encode(params.get(param))).append("&");
            }
            
            // Drops the trailing "&".
            sb.deleteCharAt(sb.length() - 1);

        }
        return sb.toString();
    }

    /**
     * builds a path to the cached_content_translations for a message.
     * 
     * @param locale
     *            If not provided used the default is <i>en</i>. If provided but
     *            not supported, uses <i>en</i>.
     * @param params
     *            Extra parameters like <i>session_token</i> and <i>api_secret</i>.
     * @return
     */
    public static String buildMessageTranslationUrl(Locale locale, Message message, Map<String, String> params) {

        if (locale == null) {
            locale = defaultLocale();
        } else if (!supportedLocales.containsKey(locale.getLanguage())) {
            locale = defaultLocale();
        }

        StringBuilder sb = new StringBuilder(getBaseUrl());

        sb.append("/").append(locale.getLanguage()).append("/cached_content_translations/fetch.msgpack");

        // params must not be null here. Without entries, the resource parameters are left off as
        // well.
        if (params.size() > 0) { 
            sb.append("?");
            for (String param : params.keySet()) { // the session_token might be empty!!
            	sb.append(param).append("=").append(URLEncoder.encode(params.get(param))).append("&");
            }
            // The trailing "&" from the loop separates the params from these resource parameters.
            sb.append("resource=message%2Fbase&resource_attribute=body_for_sender&resource_id=").append(message.getServerId());
        }
        return sb.toString();
    }

    /**
     * builds a path to the cached_content_translations for a review.
     * 
     * @param locale
     *            If not provided used the default is <i>en</i>. If provided but
     *            not supported, uses <i>en</i>.
     * @param params
     *            Extra parameters like <i>session_token</i> and <i>api_secret</i>.
     * @return
     */
    public static String buildReviewTranslationUrl(Locale locale, Review review, Map<String, String> params) {

        if (locale == null) {
            locale = defaultLocale();
        } else if (!supportedLocales.containsKey(locale.getLanguage())) {
            locale = defaultLocale();
        }

        StringBuilder sb = new StringBuilder(getBaseUrl());

        sb.append("/").append(locale.getLanguage()).append("/cached_content_translations/fetch.msgpack");

        if (params.size() > 0) { 
            sb.append("?");
            for (String param : params.keySet()) { // the session_token might be empty!!
            	sb.append(param).append("=").append(URLEncoder.encode(params.get(param))).append("&");
            }
            sb.append("resource=review&resource_attribute=body&resource_id=").append(review.getServerId());
        }
        return sb.toString();
    }

    public static String getBaseUrl() {
        // A host chosen in ChangeHostActivity wins; without a scheme it is taken as http.
        if (overrideUrl != null && overrideUrl.length() > 0) {
            return overrideUrl.contains("://") ? overrideUrl : "http://" + overrideUrl;
        }
    	new StringBuilder("Using production API server ").append(baseUrl);
        return baseUrl;
    }
    
    public static boolean isProduction() {
        // Always true.
        return true;
    }

    /**
     * Set the override URL for the application. It is cleared when the given
     * url is empty or the base URL ends with it.
     * 
     * @param url
     *            the url to add as base for the host API requests
     */
    public static void setOverrideUrl(String url) {
        // Clearing sets null, not EMPTY_VALUE. A url that baseUrl already ends with, such as
        // "holidayhost.example", clears it.
        if (url != null && !"".equals(url) && !baseUrl.endsWith(url)) {
            overrideUrl = url;
        } else {
            overrideUrl = null;
        }
    }

    /**
     * Returns the host of the API server without scheme.
     * 
     * @return
     */
    public static String getHost() {
        String url = getBaseUrl();
        return url.substring(url.indexOf("://") + 3);
    }

    /**
     * Synchronized so concurrent first calls create a single queue. The application context keeps
     * the queue from holding an Activity.
     */
    public synchronized static RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context
                    .getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Updates the user's device on the server side with the push token needed
     * for push notifications delivery. If we are not able to register the push
     * token on the server side, save it locally.
     * 
     * @param context
     * @param gcmKey
     *            The push token
     * @param user
     */
    public static void registerPushToken(final Context context,
            final String gcmKey, AppUser user) {

        // These params go in the PUT body through BaseApiRequest.getParams, because the URL is
        // built with null params.
        Map<String, String> params = new HashMap<String, String>();
        params.put("push_token", gcmKey);
        params.put("session_token", user.getSessionToken());
        params.put("api_secret", apiSecret);

        String url = ApiClient.buildApiUrl(context.getResources()
                .getConfiguration().locale,
                "device/" + user.getDeviceId() + ".msgpack", null);
        IntegerRequest req = new IntegerRequest(Request.Method.PUT,
                url,
        		// Listener
                new Response.Listener<Integer>() {
                    @Override
                    public void onResponse(Integer response) {
                        // Only 204 counts as success and clears the stored key. Any other answer,
                        // and every error including network errors, stores the key locally.
                        if (response != null && response == HttpStatus.SC_NO_CONTENT) {
                            PrefsStore.clearGcmKey(context);
                        } else {
                            PrefsStore.setGcmKey(context, gcmKey);
                        }
                    }
                },
                // ErrorListener
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error instanceof NetworkError) {
                        } else {
                            if (error.networkResponse != null) {
                            	new StringBuilder("GCM Key not updated, server returned ").append(error.networkResponse.statusCode);
                            }
                        }
                        PrefsStore.setGcmKey(context, gcmKey);
                    }
                }, params) {
        };
        // Caching is off so each PUT reaches the server.
        req.setShouldCache(false);
        getRequestQueue(context).add(req);
    }

    public synchronized static String buildSqsPath(long userId) {
        return sqsPathFormat.format(new Object[] { String.valueOf(userId) });
    }

}
