/*
 * Registers this device with the server or updates its record there, sending the platform, OS
 * release, app version, push setting, locale and, when one is stored, the GCM registration token.
 * The device ID saved in LocalData chooses the path. The ID returned by a successful response is
 * saved back, so the next send updates the record instead of registering again. A 404 clears the
 * saved ID and sends again, and that second send goes to the registration path.
 */
package kr.co.caltetec.kstar.network;

import android.os.Build;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import kr.co.caltetec.kstar.KStarApplication;
import kr.co.caltetec.kstar.LocalData;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.RequestContextManager;
import kr.co.caltetec.mpx.gcm.GCMUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoUpdateRequest {
    public static void send() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("platform", "android");
        params.put("version", Build.VERSION.RELEASE);
        // Numeric values become strings by concatenation with an empty string.
        params.put("note", "" + GCMUtil.getAppVersion());
        params.put("userSetting", "" + LocalData.getUserPushSetting());
        params.put("lang", KStarApplication.getInstance().getString(R.string.locale));

        // When no registration ID is stored, the token key is left out entirely rather than sent
        // as null.
        if (GCMUtil.hasRegistrationId()) {
            params.put("token", GCMUtil.getStoredRegistrationId());
        }

        String storedDeviceId = LocalData.getDeviceId();

        // For example, a saved ID "42" gives /api/device/42, and no saved ID gives /api/device.
        CustomPostRequest req = new CustomPostRequest(
                FansomeUri.getDeviceRegistrationOrUpdate(storedDeviceId),
                params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject result) {
                        try {
                            String deviceId = result.getString("id");
                            LocalData.setDeviceId(deviceId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ErrorUtil.handleUnexpectedException(e);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError ex) {
                        // A missing networkResponse, as on a timeout or with no connection, takes
                        // the else branch, as does any status other than 404.
                        if (ex.networkResponse != null && ex.networkResponse.statusCode == 404) {
                            // "not found" error means the stored device ID is not valid anymore.
                            LocalData.setDeviceId(null);

                            // Send the device info again to create a new device ID.
                            DeviceInfoUpdateRequest.send();
                        } else {
                            // Passes true for shouldInformUser, so a toast appears only if this
                            // callback runs on the main thread.
                            ErrorUtil.handleVolleyError(ex, true, null);
                        }
                    }
                }
        );

        RequestContextManager.getRequestContext().getRequestQueue().add(req);
    }
}
