package kr.co.caltetec.kstar;

import com.android.volley.toolbox.Volley;

import kr.co.caltetec.kstar.model.photo.RequestContext;

/**
 * Holds the one app-wide Volley queue, created on first use.
 */
public class RequestContextManager {

	private static RequestContext sRequestContext;

	public static synchronized RequestContext getRequestContext() {
		if (sRequestContext == null) {
			sRequestContext = new RequestContext(Volley.newRequestQueue(KStarApplication.getInstance()));
		}
		return sRequestContext;
	}
}
