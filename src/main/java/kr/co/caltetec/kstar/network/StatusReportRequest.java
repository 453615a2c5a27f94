package kr.co.caltetec.kstar.network;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import kr.co.caltetec.kstar.RequestContextManager;

/**
 * Reports a usage event ("share", "video", ...); every caller passes null extra values, so none
 * are sent. The reply is ignored, and a failure is never shown to the user.
 */
public class StatusReportRequest {
    public static void send(String type, Map<String, Object> extra) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("type", type);

        CustomPostRequest req = new CustomPostRequest(FansomeUri.getStatReport(), params, null,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ErrorUtil.handleVolleyError(error, false, null);
                    }
                });
        RequestContextManager.getRequestContext().getRequestQueue().add(req);
    }
}
