/*
 * Base class for the app's Volley API requests. The constructor reads the URL path to flag a
 * msgpack or JSON body, which subclasses check when parsing. It also installs a long-timeout retry
 * policy. getParams merges the extra form parameters given at construction over the ones Volley
 * supplies.
 */
package com.talranex.mobile.hosts.android.util;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class BaseApiRequest<T> extends Request<T> {

	private final static String TAG = BaseApiRequest.class.getSimpleName();
	
	/**
	 * Both flags stay false until the constructor checks the URL. Only the path is tested, so
	 * ".../sqs.msgpack?x=1" still counts as msgpack.
	 */
	protected boolean isMsgpack = false;
	protected boolean isJson = false;
	private Map<String, String> mParams;
	private String userInfo;
	
	public BaseApiRequest(int method, String url,
			Response.ErrorListener listener,Map<String, String> params) {
		super(method, url, listener);
		this.mParams = params;		
		URL surl;
		try {
			surl = new URL(url);
			this.userInfo = surl.getUserInfo();
			this.isMsgpack = surl.getPath().endsWith("msgpack");
			this.isJson = surl.getPath().endsWith("json");
		} catch (MalformedURLException e) {
			// this will not happen ever
		}
		this.setRetryPolicy(new LongTimeoutRetryPolicy());
	}
	
	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		// Volley's params are copied first and mParams second, so mParams wins on a duplicate key.
		// With no mParams, Volley's result is returned as it is, even if null.
		Map<String, String> requestParams = super.getParams();
		Map<String, String> allParams;
		
		if(mParams != null){
		    if(requestParams == null){
		        allParams = new HashMap<String, String>(mParams.size());
		    }else{
		        allParams = new HashMap<String, String>(requestParams.size());
		        Set<String> keys = requestParams.keySet();
		        for (String key : keys) {
                    allParams.put(key, requestParams.get(key));
                }
		    }
			Set<String> keys = mParams.keySet();
			for (String key : keys) {
				allParams.put(key, mParams.get(key));
			}
		}else{
		    allParams = requestParams;
		}
		return allParams;
	}
	
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return super.getHeaders();
	}

}
