package kr.co.caltetec.mpx;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RetryPolicy;

public class VolleyUtil {
    /**
     * The default timeout with no retry, for requests that must not be sent twice.
     */
    public static RetryPolicy createNoRetryPolicy() {
        return new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }
}
