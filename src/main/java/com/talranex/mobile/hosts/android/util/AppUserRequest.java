/*
 * Volley request that turns a server response into an AppUser and hands it to a listener. Volley
 * passes the raw response to parseNetworkResponse. That method reads the body as JSON text or as a
 * MessagePack map, depending on the format flags set in the base request. The resulting Response
 * then reaches deliverResponse, which forwards the value, while failures go to the error listener
 * given to the constructor.
 */
package com.talranex.mobile.hosts.android.util;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.talranex.mobile.hosts.android.representations.AppUser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.msgpack.MessagePack;
import org.msgpack.template.Templates;
import org.msgpack.type.Value;

public class AppUserRequest extends BaseApiRequest<AppUser> {
    private static final String TAG = AppUserRequest.class.getSimpleName();

    private final Response.Listener<AppUser> mListener;

    public AppUserRequest(int method, String url, Response.Listener<AppUser> listener, Response.ErrorListener errorListener, Map<String, String> extraHeaders) {
        super(method, url, errorListener, extraHeaders);
        mListener = listener;
    }

    @Override
    protected Response<AppUser> parseNetworkResponse (NetworkResponse response) {
        try {
            Response<AppUser> appUserResponse;

            // Exactly one branch runs. If neither flag is set, the IllegalStateException below is
            // not among the caught types, so it leaves the method instead of becoming a
            // ParseError.
            if (isJson) {
                String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                AppUser appUser = new AppUser(jsonString);

                appUserResponse =  Response.success(appUser, HttpHeaderParser.parseCacheHeaders(response));
            } else if (isMsgpack) {
                MessagePack msgpack = new MessagePack();
                // Values stay as generic MessagePack Values, so converting each field is left to
                // AppUser.
                Map<String, Value> map = msgpack.read(response.data, Templates.tMap(Templates.TString, Templates.TValue));

                AppUser appUser = new AppUser(map, true);
                appUserResponse = Response.success(appUser, HttpHeaderParser.parseCacheHeaders(response));
            } else {
                throw new IllegalStateException("Request neither json nor msgpack");
            }

            return appUserResponse;
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        } catch (IOException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(AppUser appUser) {
        mListener.onResponse(appUser);
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        new StringBuilder("Error = ").append(volleyError.getMessage());
        return volleyError;
    }
}
