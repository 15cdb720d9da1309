/*
 * Fetches opportunities with a GET request and decodes the MessagePack body into a string-keyed
 * map that builds an Opportunities object. Volley parses on its worker thread, then hands the
 * result to the listener through deliverResponse.
 */
package com.talranex.mobile.hosts.android.util;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.talranex.mobile.hosts.android.representations.Opportunities;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.msgpack.MessagePack;
import org.msgpack.template.Templates;

public class OpportunitiesRequest extends BaseApiRequest {
    private static final String tag = OpportunitiesRequest.class.getSimpleName();

    private final Response.Listener<Opportunities> listener;

    public OpportunitiesRequest(String url, Response.Listener<Opportunities> listener, Response.ErrorListener errorListener) {

        super(Method.GET, url, errorListener, null);

        this.listener = listener;
    }

    @Override
    protected Response<Opportunities> parseNetworkResponse(NetworkResponse response) {
        Response<Opportunities> parsed;
        try {

            // The whole body must be a MessagePack map with string keys; values stay generic for
            // Opportunities to interpret.
            @SuppressWarnings("rawtypes")
            Map map = new MessagePack().read(response.data, Templates.tMap(Templates.TString, Templates.TValue));

            Opportunities opportunities = new Opportunities(map);
            // The response's cache headers decide how Volley may cache this parsed result.
            parsed = Response.success(opportunities, HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException e) {
            // Decoding failures become a ParseError, which Volley routes to the error listener
            // instead of deliverResponse.
            parsed = Response.error(new ParseError(e));
        } catch (IOException e) {
            parsed = Response.error(new ParseError(e));
        }
        return parsed;
    }

    @Override
    protected void deliverResponse(Object response) {
        // Receives the object built in parseNetworkResponse, so the cast holds.
        listener.onResponse((Opportunities) response);
    }
}
