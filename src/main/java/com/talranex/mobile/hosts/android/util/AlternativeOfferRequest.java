/*
 * Fetches an alternative offer with a GET request and turns the response body into an
 * AlternativeOffer. The BaseApiRequest constructor sets isJson or isMsgpack from the URL path
 * suffix. parseNetworkResponse uses those flags to pick the decoder, and deliverResponse passes
 * the parsed object to the listener given at construction. Encoding, JSON and msgpack read
 * failures become ParseError results, which Volley sends to the error listener.
 */
package com.talranex.mobile.hosts.android.util;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.talranex.mobile.hosts.android.representations.AlternativeOffer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.msgpack.MessagePack;
import org.msgpack.template.Templates;

/**
 * Class which contains the business logic for mapping the result of the alternative offer API into a
 * valid AlternativeOffer object.
 *
 *
 */
public class AlternativeOfferRequest extends BaseApiRequest<AlternativeOffer> {
	
	private static final String TAG = AlternativeOfferRequest.class.getSimpleName();
	private final Response.Listener<AlternativeOffer> offerListener;
	@Override
	protected void deliverResponse(AlternativeOffer response) {
		 this.offerListener.onResponse(response);
	}

    public AlternativeOfferRequest(final String url, final Response.Listener<AlternativeOffer> offerListener,
    		final Response.ErrorListener listener) {
		// Passing null for the extra params makes BaseApiRequest.getParams return Volley's own
		// params unchanged.
		super(Request.Method.GET, url, listener, null);
		this.offerListener = offerListener;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected Response<AlternativeOffer> parseNetworkResponse(
			NetworkResponse response) {
		Response<AlternativeOffer> parsed;
		try {
			// A path ending in neither "json" nor "msgpack" leaves both flags false. That request
			// reaches the IllegalStateException below, which none of the catch blocks handles, so
			// it leaves this method.
			if (this.isJson) {
				// The body's charset comes from the Content-Type header, with Volley's default
				// used when the header names none.
				String jsonString = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers));
				parsed = Response.success(
						new AlternativeOffer(jsonString),
						HttpHeaderParser.parseCacheHeaders(response));
			} else if (this.isMsgpack) {
				MessagePack msgpack = new MessagePack();
				// The body is read as a map of string keys to msgpack Value objects. The map is
				// raw, which is why the unchecked and rawtypes warnings are suppressed.
				Map map = msgpack.read(response.data, Templates.tMap(Templates.TString, Templates.TValue));
				parsed = Response.success(
						new AlternativeOffer(map),
						HttpHeaderParser.parseCacheHeaders(response));
			} else {
				throw new IllegalStateException("Request neither json nor msgpack");
			}
		} catch (UnsupportedEncodingException e) {
			// Each of the three catch blocks wraps its cause in a ParseError so that the error
			// listener receives it.
			parsed = Response.error(new ParseError(e));
		} catch (JSONException e) {
			parsed = Response.error(new ParseError(e));
		} catch (IOException e) {
			parsed = Response.error(new ParseError(e));
		}
		return parsed;
	}
	
	@Override
	protected VolleyError parseNetworkError(VolleyError error) {
		new StringBuilder("Error = ").append(error.getMessage());
		return error;
	}

}
