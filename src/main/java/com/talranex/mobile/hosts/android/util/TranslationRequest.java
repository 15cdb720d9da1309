/*
 * Volley GET request that decodes one Translation from a JSON or MessagePack body and passes it to
 * a typed listener. parseNetworkResponse builds the Translation according to the base request's
 * format flags, and Volley then hands the value to deliverResponse. getPriority asks the queue to
 * run these requests ahead of lower-priority ones.
 */
package com.talranex.mobile.hosts.android.util;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.talranex.mobile.hosts.android.representations.Translation;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.msgpack.MessagePack;
import org.msgpack.template.Templates;
import org.msgpack.type.Value;

public class TranslationRequest extends BaseApiRequest {
    private static final String TAG = TranslationRequest.class.getSimpleName();

    private final Response.Listener<Translation> translationListener;

    /**
     * The base class is used without a type argument, so the value arrives as Object. The cast
     * holds because parseNetworkResponse only ever produces successes carrying a Translation.
     */
    @Override
    protected void deliverResponse(Object response) {
        translationListener.onResponse((Translation) response);
    }

    /**
     * Always a GET with no extra headers, so any parameters have to be carried in the URL, as
     * TranslationFetcher does.
     */
    public TranslationRequest(String url, Response.Listener<Translation> translationListener, Response.ErrorListener errorListener) {
        super(Request.Method.GET, url, errorListener, null);
        this.translationListener = translationListener;
    }

    @Override
    protected Response<Translation> parseNetworkResponse (NetworkResponse response) {
        try {
            Response<Translation> translationResponse;

            // The charset comes from the response's Content-Type header, so the bytes are decoded
            // the way the server declared them.
            if (isJson) {
                String jsonString = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers));
                Translation translation =
                        new Translation(jsonString);
                translationResponse =  Response.success(translation,
                        HttpHeaderParser.parseCacheHeaders(response));
            } else if (isMsgpack) {
                MessagePack msgpack = new MessagePack();
                Map<String, Value> map = msgpack.read(response.data, Templates.tMap(Templates.TString, Templates.TValue));
                Translation translation = new Translation(map);
                translationResponse = Response.success(translation,
                        HttpHeaderParser.parseCacheHeaders(response));
            } else {
                throw new IllegalStateException("Request neither json nor msgpack");
            }

            return translationResponse;

        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        } catch (IOException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        new StringBuilder("Error = ").append(volleyError.getMessage());
        return volleyError;
    }

    @Override
    public Request.Priority getPriority() {
        return Request.Priority.HIGH;
    }
}
