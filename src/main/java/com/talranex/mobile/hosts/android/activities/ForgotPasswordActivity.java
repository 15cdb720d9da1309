/*
 * Lets a user ask for a password reset email. Tapping the send button reads the email field and
 * hands the text to requestPasswordReset. That method checks the address and the network, then
 * posts the address to the "user/password" API through the shared Volley queue while a busy dialog
 * is shown. The response and error listeners both close that dialog first. They then either store
 * the address and turn the screen into a confirmation message, or show one of three alerts
 * depending on how the request ended.
 */
package com.talranex.mobile.hosts.android.activities;

import android.content.Context;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.analytics.tracking.android.EasyTracker;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.ui.BusyDialog;
import com.talranex.mobile.hosts.android.util.ApiClient;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.IntegerRequest;
import com.talranex.mobile.hosts.android.util.PrefsStore;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;

import org.apache.http.HttpStatus;

import java.util.HashMap;
import java.util.Map;

public class ForgotPasswordActivity extends SherlockActivity {
    /**
     * Holds the one busy dialog shown during a request, or null when none is showing;
     * openProgressDialog and closeProgressDialog both depend on that null state.
     */
    private BusyDialog mProgressDialog;

    public ForgotPasswordActivity() {
        super();
        mProgressDialog = null;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgot_password);

        TypefaceUtils.applyFonts(this, findViewById(android.R.id.content));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.fp_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText emailEdit = (EditText)findViewById(R.id.fp_email);
                requestPasswordReset(emailEdit.getText().toString());
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    /**
     * Any dialog already showing is dismissed before a new one is created, so only one is ever
     * tracked; without this the earlier dialog would stay on screen with no reference left to
     * dismiss it.
     */
    private void openProgressDialog() {
        if (mProgressDialog != null) {
            closeProgressDialog();
        }
        mProgressDialog = new BusyDialog(this);
        mProgressDialog.show();
    }

    /**
     * Does nothing when no dialog is open, so both listeners can call it without checking first.
     */
    private void closeProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Nothing is queued unless the text is non-null and matches Patterns.EMAIL_ADDRESS; a bad
     * address shows the need_valid_email alert, and a missing connection shows the no-internet
     * dialog instead of sending.
     */
    private void requestPasswordReset(final String email) {
        if (email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            if (!AppUtils.isNetworkAvailable(this)) {
                AppUtils.showNoInternetDialog(this);
            }
            else {
                // Kept as a local because inside the anonymous listeners below "this" refers to
                // the listener, not the activity.
                final Context context = this;
                final Map<String, String> params = new HashMap<String, String>();
                params.put("email", email);
                // The POST body is built from this map: the entered address plus
                // ApiClient.apiSecret.
                params.put("api_secret", ApiClient.apiSecret);

                IntegerRequest request = new IntegerRequest(Request.Method.POST,
                        ApiClient.buildApiUrl(getResources().getConfiguration().locale, "user/password", null),
                        new Response.Listener<Integer>() {
                    @Override
                    public void onResponse(Integer response) {
                        closeProgressDialog();

                        // The null check must come first because comparing the Integer with an int
                        // unboxes it, which throws on null. Only 204 No Content counts as success,
                        // so any other code, even another 2xx, gets the generic connection-failed
                        // alert.
                        if (response != null && response == HttpStatus.SC_NO_CONTENT) {
                            // The address is saved under "value_reset_email" before the screen is
                            // switched to the confirmation.
                            PrefsStore.setStringValue(context, "value_reset_email", email);
                            showSuccessPasswordResetRequest(email);
                        }
                        else {
                            AppUtils.showAlertRes(context,
                                    R.string.connection_failed_title,
                                    R.string.connection_failed_text);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        closeProgressDialog();

                        // A Volley NetworkError is shown as the no-internet dialog, and a 404
                        // status gets the reset-specific alert; everything else, including errors
                        // with no networkResponse, falls through to connection failed.
                        if (error instanceof NetworkError) {
                            AppUtils.showNoInternetDialog(context);
                        }
                        else if ((error.networkResponse != null)
                                && (error.networkResponse.statusCode == HttpStatus.SC_NOT_FOUND)) {
                            AppUtils.showAlertRes(context,
                                    R.string.reset_email_request_fail_title,
                                    R.string.reset_email_request_fail_text);
                        }
                        else {
                            AppUtils.showAlertRes(context,
                                    R.string.connection_failed_title,
                                    R.string.connection_failed_text);
                        }
                    }
                }, params);
                // The keyboard is hidden and the dialog opened before the request is queued, so
                // the listeners that close the dialog run only after it exists. Caching is turned
                // off so the response is kept out of Volley's cache.
                AppUtils.hideKeyboard(this, findViewById(R.id.fp_email));
                openProgressDialog();
                request.setShouldCache(false);
                ApiClient.getRequestQueue(this).add(request);
            }
        }
        else {
            AppUtils.showAlertRes(this, R.string.need_valid_email_title, R.string.need_valid_email_text);
        }
    }

    /**
     * Turns the form into a confirmation. The header and text change, and the address is formatted
     * into reset_email_sent_text. The soft keyboard is closed using the field's window token, then
     * the field and the send button are hidden, so no further request can be started from this
     * screen.
     */
    private void showSuccessPasswordResetRequest(final String email) {
        ((TextView)findViewById(R.id.fp_header)).setText(R.string.reset_email_sent_title);
        ((TextView)findViewById(R.id.fp_text)).setText(getString(R.string.reset_email_sent_text, email));
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        final View emailEdit = findViewById(R.id.fp_email);
        imm.hideSoftInputFromWindow(emailEdit.getWindowToken(), 0);
        emailEdit.setVisibility(View.GONE);
        findViewById(R.id.fp_send).setVisibility(View.GONE);
    }

    /**
     * The up button finishes the activity and reports the item as handled; any other item is
     * passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                break;
            }
            default: {
                ret = super.onOptionsItemSelected(item);
                break;
            }
        }

        return ret;
    }
}
