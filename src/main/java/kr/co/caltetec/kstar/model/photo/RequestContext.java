/*
 * Carries one Volley RequestQueue, passed to view holders at construction and returned as is by
 * getRequestQueue.
 */
package kr.co.caltetec.kstar.model.photo;

import com.android.volley.RequestQueue;

public class RequestContext {

    RequestQueue mRequestQueue = null;

    public RequestContext(RequestQueue queue) {
        mRequestQueue = queue;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }
}
