package com.talranex.mobile.hosts.android.util;

import com.android.volley.DefaultRetryPolicy;

/**
 * 
 * Customizes a DefaultRetryPolicy to use a long timeout instead of the
 * default one.
 * 
 */
public final class LongTimeoutRetryPolicy extends DefaultRetryPolicy {
	
	/**
	 * Every attempt waits a fixed 240000 ms. The parent's backoff-grown timeout is ignored.
	 */
	@Override
	public final int getCurrentTimeout() {
		return 240000; // 4 minutes
	}

}
