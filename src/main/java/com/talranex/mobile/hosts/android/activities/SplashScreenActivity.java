package com.talranex.mobile.hosts.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.analytics.tracking.android.EasyTracker;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.database.AppUserDaoUtil;
import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.representations.AppUser;
import com.talranex.mobile.hosts.android.ui.BusyDialog;
import com.talranex.mobile.hosts.android.util.ApiClient;
import com.talranex.mobile.hosts.android.util.AppUserRequest;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.PrefsStore;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;

import org.apache.http.HttpStatus;

import java.util.HashMap;
import java.util.Map;

/**
 * The launcher and login screen. With a stored user it goes on to the sync screen, which opens
 * the main menu. Otherwise it shows the login form, which logs in with POST device.msgpack. The
 * extras are those AppUtils.startSplashWithReason and PasswordResetHelper put: a reason and its
 * title are shown in an alert; a username and password log in at once.
 */
public class SplashScreenActivity extends SherlockActivity {
    public static final String EXTRA_SPLASH_REASON = "com.houstrip.mobile.host.android.EXTRA_SPLASH_REASON";
    public static final String EXTRA_SPLASH_REASON_TITLE = "com.houstrip.mobile.host.android.EXTRA_SPLASH_REASON_TITLE";
    public static final String EXTRA_USERNAME = "com.houstrip.mobile.host.android.EXTRA_USERNAME";
    public static final String EXTRA_PASSWORD = "com.houstrip.mobile.host.android.EXTRA_PASSWORD";

    private BusyDialog busyDialog = null;
    private EditText emailEdit;
    private EditText passwordEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_splash);
        TypefaceUtils.applyFonts(this, findViewById(android.R.id.content));

        Intent intent = getIntent();
        String username = intent.getStringExtra(EXTRA_USERNAME);
        String password = intent.getStringExtra(EXTRA_PASSWORD);
        if (username == null && AppUtils.getCurrentUser(this) != null) {
            startSync();
            return;
        }

        emailEdit = (EditText) findViewById(R.id.splash_email);
        passwordEdit = (EditText) findViewById(R.id.splash_password);
        emailEdit.setText(username != null ? username : PrefsStore.getUsername(this));
        findViewById(R.id.splash_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login(emailEdit.getText().toString().trim(), passwordEdit.getText().toString());
            }
        });
        startOnClick(R.id.splash_forgot_password, ForgotPasswordActivity.class);
        startOnClick(R.id.splash_no_account, NoAccountActivity.class);
        startOnClick(R.id.splash_change_host, ChangeHostActivity.class);

        String reason = intent.getStringExtra(EXTRA_SPLASH_REASON);
        if (reason != null) {
            AppUtils.showAlert(this, intent.getStringExtra(EXTRA_SPLASH_REASON_TITLE), reason);
        }
        if (username != null && password != null) {
            passwordEdit.setText(password);
            login(username, password);
        }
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

    @Override
    protected void onDestroy() {
        dismissBusyDialog();
        super.onDestroy();
    }

    private void startOnClick(int viewId, final Class<?> activity) {
        findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SplashScreenActivity.this, activity));
            }
        });
    }

    private void login(final String email, String password) {
        if (email.length() == 0 || password.length() == 0) {
            AppUtils.showAlertRes(this, R.string.splash_empty_fields_title, R.string.splash_empty_fields_text);
            return;
        }
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showNoInternetDialog(this);
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("email", email);
        params.put("password", password);
        params.put("api_secret", ApiClient.apiSecret);
        params.put("device_identifier", AppUtils.getDeviceIdentifier(this));
        params.put("device_model", AppUtils.getDeviceModel());

        AppUserRequest request = new AppUserRequest(Request.Method.POST,
                ApiClient.buildApiUrl(getResources().getConfiguration().locale, "device.msgpack", null),
                new Response.Listener<AppUser>() {
                    @Override
                    public void onResponse(AppUser user) {
                        dismissBusyDialog();
                        if (!user.canUseApplication()) {
                            startActivity(new Intent(SplashScreenActivity.this, BecomeHostActivity.class));
                            return;
                        }
                        storeUser(user);
                        PrefsStore.setUsername(SplashScreenActivity.this, email);
                        startSync();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissBusyDialog();
                        // As the other requests do: a network failure gets the no-internet alert,
                        // a refusal the login alert, anything else the connection alert.
                        if (error instanceof NetworkError) {
                            AppUtils.showNoInternetDialog(SplashScreenActivity.this);
                        } else if (error.networkResponse != null
                                && (error.networkResponse.statusCode == HttpStatus.SC_UNAUTHORIZED || error.networkResponse.statusCode == HttpStatus.SC_FORBIDDEN
                                        || error.networkResponse.statusCode == HttpStatus.SC_NOT_FOUND)) {
                            AppUtils.showAlertRes(SplashScreenActivity.this, R.string.splash_login_refused_title, R.string.splash_login_refused_text);
                        } else {
                            AppUtils.showAlertRes(SplashScreenActivity.this, R.string.connection_failed_title, R.string.connection_failed_text);
                        }
                    }
                }, params);
        request.setShouldCache(false);
        AppUtils.hideKeyboard(this, passwordEdit);
        dismissBusyDialog();
        busyDialog = new BusyDialog(this);
        busyDialog.show();
        ApiClient.getRequestQueue(this).add(request);
    }

    private void storeUser(AppUser user) {
        DatabaseHelper dbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        try {
            AppUserDaoUtil.storeAppUser(dbHelper.getAppUserDao(), user);
        } finally {
            OpenHelperManager.releaseHelper();
        }
        AppUtils.setCurrentUser(this, user);
    }

    private void startSync() {
        Intent intent = new Intent(this, SyncScreenActivity.class);
        intent.putExtra(SyncScreenActivity.EXTRA_NEXT_MAIN, true);
        startActivity(intent);
        finish();
    }

    private void dismissBusyDialog() {
        if (busyDialog != null) {
            busyDialog.dismiss();
            busyDialog = null;
        }
    }
}
