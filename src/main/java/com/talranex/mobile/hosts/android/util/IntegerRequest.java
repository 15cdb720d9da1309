package com.talranex.mobile.hosts.android.util;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

/**
 * A Volley request for fetching a single integer from the server.
 * <p>
 * The return value is the server response code.
 *
 */
public class IntegerRequest extends BaseApiRequest<Integer> {
    private static final String TAG = IntegerRequest.class.getSimpleName();

    private final Response.Listener<Integer> mListener;

    public IntegerRequest(int method, String url, Response.Listener<Integer> listener, Response.ErrorListener errorListener, Map<String, String> extraHeaders) {
        super(method, url, errorListener, extraHeaders);
        mListener = listener;
    }

    /**
     * The body is ignored and only the HTTP status code is delivered, e.g. 204. Cache headers are
     * still parsed from the response.
     */
    @Override
    protected Response<Integer> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response.statusCode, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(Integer integer) {
        mListener.onResponse(integer);
    }
}
