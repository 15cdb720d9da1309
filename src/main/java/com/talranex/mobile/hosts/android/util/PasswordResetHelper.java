/*
 * Validates a new password, sends it with a reset token as a PUT to the user's API endpoint, and
 * on a 204 reply restarts the splash screen carrying the credentials so sign-in can proceed. One
 * static busy dialog is shown while the request runs and is dismissed by whichever callback fires,
 * success or error.
 */
package com.talranex.mobile.hosts.android.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.ui.BusyDialog;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpStatus;

public final class PasswordResetHelper {

	/**
	 * Shared across calls, so at most one dialog is tracked; a new request replaces the previous
	 * one.
	 */
	private static BusyDialog busyDialog = null;

	/**
	 * Credentials are passed only when both are non-null; otherwise the splash screen starts with
	 * null arguments. The calling activity finishes in both cases.
	 */
	static void finishWithCredentials(final Activity activity, final String username, final String password) {
		if (username != null && password != null) {
			final Intent data = new Intent();
			data.putExtra("com.houstrip.mobile.host.android.EXTRA_USERNAME", username);
			data.putExtra("com.houstrip.mobile.host.android.EXTRA_PASSWORD", password);
			AppUtils.startSplashScreen(activity, data);
		} else {
			AppUtils.startSplashWithReason(activity, null, null);
		}
		activity.finish();
	}

	/**
	 * Shows a toast first, then hands the URI to whichever app handles ACTION_VIEW.
	 */
	public static void openInBrowser(final Activity activity, final Uri passwordResetUri) {
		Toast.makeText(activity, R.string.reset_password_open_in_browser, Toast.LENGTH_LONG).show();
		activity.startActivity(new Intent(Intent.ACTION_VIEW, passwordResetUri));
	}

	/**
	 * Nulling the field makes a repeated call do nothing and lets the next request create a fresh
	 * dialog.
	 */
	private static void dismissBusyDialog() {
		if (busyDialog != null) {
			busyDialog.dismiss();
			busyDialog = null;
		}
	}

	/**
	 * The checks run in order: match, at least 6 characters, then network. Each failure alerts and returns
	 * before any dialog or request.
	 */
	public static void resetPassword(final Activity activity, View view, final String token, final String username, final long userId, final String password, final String confirmation) {
		// Validate password information.
		if (password == null || confirmation == null || !password.equals(confirmation)) {
			AppUtils.showAlertRes(activity, R.string.passwords_do_not_match_title, R.string.passwords_do_not_match_text);
			return;
		}

		// A password shorter than 6 characters is rejected here.
		if (password.length() < 6) {
			// E.g. "abc12" (5 characters) is rejected here, while "abc123" passes on to the
			// network check.
			AppUtils.showAlertRes(activity, R.string.password_must_be_6_chars_or_more_title, R.string.password_must_be_6_chars_or_more_text);
			return;
		}

		// Ensure connectivity.
		if (!AppUtils.isNetworkAvailable(activity)) {
			AppUtils.showNoInternetDialog(activity);
			return;
		}

		// Create password reset request.
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", token);
		params.put("password", password);
		params.put("api_secret", ApiClient.apiSecret);

		// The path embeds userId, e.g. user/42.msgpack, and the device locale goes into the URL
		// builder.
		IntegerRequest resetRequest = new IntegerRequest(
				Request.Method.PUT,
				ApiClient.buildApiUrl(activity.getResources().getConfiguration().locale, "user/" + userId + ".msgpack", null),
				new Response.Listener<Integer>() {
					@Override
					public void onResponse(Integer statusCode) {
						// Dismissed before any alert or navigation so the dialog does not stay
						// over them.
						dismissBusyDialog();
						// Only 204 No Content counts as success; any other status, including 200,
						// shows the connection-failed alert.
						if (statusCode != null && statusCode == HttpStatus.SC_NO_CONTENT) {
							// Password change was successful, proceed to sign in with username/password.
							finishWithCredentials(activity, username, password);
						} else {
							AppUtils.showAlertRes(activity, R.string.connection_failed_title, R.string.connection_failed_text);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						dismissBusyDialog();
						// Connectivity errors reuse the no-internet dialog; a 404 reply gets its
						// own reset-failed alert, and anything else the generic one.
						if (error instanceof NetworkError) {
							AppUtils.showNoInternetDialog(activity);
						} else if (error.networkResponse != null && error.networkResponse.statusCode == HttpStatus.SC_NOT_FOUND) {
							AppUtils.showAlertRes(activity, R.string.reset_password_fail_title, R.string.reset_password_fail_text);
						} else {
							AppUtils.showAlertRes(activity, R.string.connection_failed_title, R.string.connection_failed_text);
						}
					}
				},
				params
		) {
		};

		// Close the soft keyboard.
		AppUtils.hideKeyboard(activity, view);

		// A dialog left from an earlier call is dismissed before the new one takes the shared
		// field.
		if (busyDialog != null) {
			dismissBusyDialog();
		}
		busyDialog = new BusyDialog(activity);
		busyDialog.show();

		// Use the request queue.
		resetRequest.setShouldCache(false);
		// Caching is switched off just before queueing, so this reply is not stored in Volley's
		// response cache.
		ApiClient.getRequestQueue(activity).add(resetRequest);
	}
}
