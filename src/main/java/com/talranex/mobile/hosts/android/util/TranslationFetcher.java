/*
 * Fetches server translations for messages and reviews, stores each one on its entity in the
 * database, and reports once through Callback when every request has ended. Both fetchTranslations
 * variants build one TranslationRequest per item, carrying the session token and API secret as URL
 * parameters. They share a counter that every success or error listener increments. The listener
 * that brings the counter up to the number of requests calls finish, which releases the database
 * helper obtained at the start and posts onComplete to the main thread.
 */
package com.talranex.mobile.hosts.android.util;

import android.content.Context;
import android.os.Handler;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.database.SyncablesDaoUtil;
import com.talranex.mobile.hosts.android.representations.Message;
import com.talranex.mobile.hosts.android.representations.Review;
import com.talranex.mobile.hosts.android.representations.Translation;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class TranslationFetcher {
    private static final String TAG = TranslationFetcher.class.getSimpleName();

    /**
     * Called once per fetchTranslations call, on the main thread, after all requests have
     * succeeded or failed. It carries no result because the translations are written into the
     * passed entities and the database.
     */
    public interface Callback {
        public void onComplete();
    }

    @SuppressWarnings("unchecked")
    public static void fetchTranslations(final Context context, final Callback callback, List<Message> messages, List<Review> reviews) {
        if (callback == null) {
            // The callback is required up front because finish invokes it unconditionally.
            throw new NullPointerException("You must specify a listener to get the data back");
        }
        // Taken from the ORMLite helper manager here and released only in finish. Every path of
        // this method therefore has to end in exactly one finish call to keep the helper's usage
        // count balanced.
        final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);

        Map<String, String> extraParams = new HashMap<String, String>();
        extraParams.put("session_token", AppUtils.getCurrentUser(context).getSessionToken());
        extraParams.put("api_secret", ApiClient.apiSecret);

        final Locale         appLocale = context.getResources().getConfiguration().locale;
        // The list is fully built before any request is queued, so its size is final by the time a
        // listener compares against it.
        final List<Request>  requests  = new ArrayList<Request>();
        // Shared by all listeners; incrementAndGet keeps the count exact even when responses
        // arrive concurrently. For example, with two messages and one review, three requests are
        // queued, and only the third response to arrive sees 3 >= 3 and calls finish.
        final AtomicInteger  counter   = new AtomicInteger(0);

        final Dao messagesDao = helper.getMessagesDao();
        for (final Message message : messages) {
            String url = ApiClient.buildMessageTranslationUrl(appLocale, message, extraParams);
            Request<?> request = new TranslationRequest(url, new Response.Listener<Translation>() {
                @Override
                public void onResponse(Translation translation) {
                    // A null translation still counts as a finished request; only the database
                    // update is skipped.
                    if (translation != null) {
                        message.setTranslation(translation);
                        SyncablesDaoUtil.updateWithoutChanging(messagesDao, message);
                    }

                    if (counter.incrementAndGet() >= requests.size()) {
                        finish(context, callback, helper);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Errors count toward completion the same way as successes, so one failed
                    // request does not stop the callback from firing.
                    if (counter.incrementAndGet() >= requests.size()) {
                        finish(context, callback, helper);
                    }
                }
            });
            requests.add(request);
        }

        final Dao reviewsDao = helper.getReviewsDao();
        for (final Review review: reviews) {
            String url = ApiClient.buildReviewTranslationUrl(appLocale, review, extraParams);
            Request<?> request = new TranslationRequest(url, new Response.Listener<Translation>() {
                @Override
                public void onResponse(Translation translation) {
                    if (translation != null) {
                        review.setTranslation(translation);
                        SyncablesDaoUtil.updateWithoutChanging(reviewsDao, review);
                    }

                    if (counter.incrementAndGet() >= requests.size()) {
                        finish(context, callback, helper);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (counter.incrementAndGet() >= requests.size()) {
                        finish(context, callback, helper);
                    }
                }
            });
            requests.add(request);
        }

        // With no messages and no reviews, nothing would ever increment the counter. Finish is
        // therefore called directly to release the helper and still deliver the callback.
        if (requests.size() == 0) {
            finish(context, callback, helper);
        } else {
            RequestQueue requestQueue = ApiClient.getRequestQueue(context);
            for (Request request : requests) {
                // Caching is off, so each fetch asks the server again instead of reusing a stored
                // Volley response.
                request.setShouldCache(false);
                requestQueue.add(request);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static void fetchTranslations(final Context context, final Callback callback, final Message message, final Review review) {
        final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);

        Map<String, String> extraParams = new HashMap<String, String>();
        extraParams.put("session_token", AppUtils.getCurrentUser(context).getSessionToken());
        extraParams.put("api_secret", ApiClient.apiSecret);

        Locale         appLocale = context.getResources().getConfiguration().locale;
        final List<Request>  requests  = new ArrayList<Request>(2);
        final AtomicInteger  counter   = new AtomicInteger(0);

        if (message != null) {
            final Dao messagesDao = helper.getMessagesDao();
            String url = ApiClient.buildMessageTranslationUrl(appLocale, message, extraParams);
            Request<?> request = new TranslationRequest(url, new Response.Listener<Translation>() {
                @Override
                public void onResponse(Translation translation) {
                    if (translation != null) {
                        message.setTranslation(translation);
                        SyncablesDaoUtil.updateWithoutChanging(messagesDao, message);
                    }

                    if (counter.incrementAndGet() >= requests.size()) {
                        finish(context, callback, helper);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (counter.incrementAndGet() >= requests.size()) {
                        finish(context, callback, helper);
                    }
                }
            });
            requests.add(request);
        }

        if (review != null) {
            final Dao reviewsDao = helper.getReviewsDao();
            String url = ApiClient.buildReviewTranslationUrl(appLocale, review, extraParams);
            Request<?> request = new TranslationRequest(url, new Response.Listener<Translation>() {
                @Override
                public void onResponse(Translation translation) {
                    if (translation != null) {
                        review.setTranslation(translation);
                        SyncablesDaoUtil.updateWithoutChanging(reviewsDao, review);
                    }

                    if (counter.incrementAndGet() >= requests.size()) {
                        finish(context, callback, helper);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (counter.incrementAndGet() >= requests.size()) {
                        finish(context, callback, helper);
                    }
                }
            });
            requests.add(request);
        }

        // If both arguments were null, finish runs immediately, mirroring the empty-list case
        // above.
        if (requests.size() == 0) {
            finish(context, callback, helper);
        } else {
            RequestQueue requestQueue = ApiClient.getRequestQueue(context);
            for (Request request : requests) {
                request.setShouldCache(false);
                requestQueue.add(request);
            }
        }
    }//End of fetchTranslations

    /**
     * Releases the helper before the callback is posted, so the callback should not rely on this
     * helper instance. The Handler on the main looper makes onComplete run on the main thread,
     * whatever thread called finish. Even in the empty case, the callback is therefore queued
     * rather than called inline.
     */
    private static void finish(final Context context, final Callback callback, final DatabaseHelper helper) {
        if (helper != null) {
            OpenHelperManager.releaseHelper();
        }

        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete();
            }
        });
    }//End of finish
}
