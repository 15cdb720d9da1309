/*
 * Queues a request for the user's opportunities feed, but only when AppUtils reports network
 * access. The URL is built from the user's SQS path, with the session token and API secret as
 * query parameters. The return value tells the caller whether a request was queued.
 */
package com.talranex.mobile.hosts.android.util;

import android.content.Context;

import com.android.volley.Response;
import com.talranex.mobile.hosts.android.representations.AppUser;
import com.talranex.mobile.hosts.android.representations.Opportunities;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Class used to send opportunities requests
 */
public class OpportunitiesRequester {

	protected static String TAG = OpportunitiesRequester.class.getSimpleName();
		
	public static boolean sendOpportunitiesRequest(Context context, AppUser user, Response.Listener<Opportunities> listener,
			Response.ErrorListener errorListener){
		boolean internetAvailable = false;
        // Without network, nothing is queued, neither listener is called, and false is returned.
        if (AppUtils.isNetworkAvailable(context)) {
        	Map<String, String> params = new HashMap<String, String>();
        	params.put("session_token", user.getSessionToken());
        	params.put("api_secret", ApiClient.apiSecret);
        	String path = ApiClient.buildSqsPath(user.getServerId());
        	String url = ApiClient.buildApiUrl(user.getLocale(), path, params);
        	
        	OpportunitiesRequest request = new OpportunitiesRequest(url,listener,errorListener);
	        // Caching is off, so each call goes to the server instead of reusing a stored
	        // response.
	        request.setShouldCache(false);
	        ApiClient.getRequestQueue(context).add(request);
	        internetAvailable = true;
        }
        return internetAvailable;
	}
	
}
