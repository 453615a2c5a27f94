/*
 * Turns Volley failures and other exceptions into user-facing toasts or dialogs and into silent
 * ACRA crash reports. getUserFriendlyMessage picks the message text and, for HTTP statuses outside
 * nonErrorStatusCode, files a report with the response details. handleVolleyError builds on it,
 * redirecting to LoadActivity on a 403 and otherwise showing a toast. The
 * handleUnexpectedException overloads show an unknown-error message and report the exception,
 * optionally with extra key-value data. Toasts are shown only when the caller is on the main
 * looper; calls from other threads skip them.
 */
package kr.co.caltetec.kstar.network;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.assist.FailReason;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kr.co.caltetec.kstar.KStarApplication;
import kr.co.caltetec.kstar.LoadActivity;
import kr.co.caltetec.kstar.LocalData;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.Util;
import kr.co.caltetec.kstar.model.KStarServerError;
import kr.co.caltetec.kstar.model.LocalEventManager;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.json.JSONObject;

public class ErrorUtil {

    /* status codes that are not reported and whose body carries a server error description */
    private static List<Integer> nonErrorStatusCode = new ArrayList<Integer>();
    static {
        // Of these, only 403 also gets separate handling, in handleVolleyError's session-expiry
        // redirect.
        nonErrorStatusCode.add(400);
        nonErrorStatusCode.add(403);
        nonErrorStatusCode.add(404);
    }

    /**
     * A missing networkResponse means no HTTP answer arrived, so connectivity decides between the
     * no-network message and the timeout message.
     */
    public static String getUserFriendlyMessage(VolleyError error) {
        Context ctx = KStarApplication.getInstance();
        String string;

        if (error.networkResponse == null) {
            if (!isNetworkAvailable()) {
                string = ctx.getResources().getString(R.string.error_no_network_available);
            } else {
                error.printStackTrace();
                string = ctx.getResources().getString(R.string.error_server_timeout);
            }
        } else {
            // For example, a 500 is reported here with the user ID, Facebook flag, status, body,
            // headers and notModified flag, and then gets the generic unknown-error text below,
            // while a 404 skips reporting.
            if (!nonErrorStatusCode.contains(error.networkResponse.statusCode)) {
                String volleyResponseString;
                try {
                    volleyResponseString = new String(error.networkResponse.data, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // If UTF-8 decoding is unavailable, the exception text is reported in place of
                    // the body.
                    volleyResponseString = e.toString();
                }

                ErrorReporter reporter = ACRA.getErrorReporter();
                String userId = LocalData.getLoginUserId();
                // No UserId entry is added when nobody is logged in.
                if (userId != null) {
                    reporter.putCustomData("UserId", userId);
                }
                reporter.putCustomData("FacebookAuthenticated", LocalData.getFacebookAuthenticated() ? "Y" : "N");

                reporter.putCustomData("Volley Response Status Code", "" + error.networkResponse.statusCode);
                reporter.putCustomData("Volley Response Body", volleyResponseString);

                StringBuilder sb = new StringBuilder();
                // Headers are joined as "name = value / " pairs, including a trailing separator.
                Iterator<Map.Entry<String, String>> it = error.networkResponse.headers.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> pairs = it.next();
                    // keep session cookies out of crash reports
                    if ("Set-Cookie".equalsIgnoreCase(pairs.getKey())) {
                        continue;
                    }
                    String data = pairs.getKey() + " = " + pairs.getValue();
                    sb.append(data);
                    sb.append(" / ");
                }
                reporter.putCustomData("Volley Response Header", sb.toString());
                reporter.putCustomData("Volley Response NotModified",
                        error.networkResponse.notModified ? "Y" : "N");

                reporter.handleSilentException(error);
            }

            // Repeats the same membership test so that listed statuses get the server's own
            // description text.
            if (nonErrorStatusCode.contains(error.networkResponse.statusCode)) {
                try {
                    String decoded = new String(error.networkResponse.data, "UTF-8");
                    JSONObject jo = new JSONObject(decoded);
                    KStarServerError fse = Util.readJSONObject(jo, KStarServerError.class);
                    string = fse.description;
                } catch (Exception e) {
                    // when server error message is unexpected, let's just move on.
                    e.printStackTrace();
                    // Any exception while decoding, parsing or mapping the body falls back to the
                    // generic message, which includes the response's toString.
                    string = ctx.getResources().getString(R.string.error_unknown_error, error.networkResponse.toString());
                }
            } else {
                string = ctx.getResources().getString(R.string.error_unknown_error, error.networkResponse.toString());
            }
        }
        return string;
    }

    /**
     * Shorthand that informs the user with the computed message and has no override.
     */
    public static void handleVolleyError(VolleyError error) {
        ErrorUtil.handleVolleyError(error, true, null);
    }

    public static void handleVolleyError(VolleyError error, boolean shouldInformUser,
                                         String overrideMessage) {
        Context ctx = KStarApplication.getInstance();
        // Computed first, so unlisted statuses are reported to ACRA whether or not a toast is
        // shown later.
        String errorMessage = ErrorUtil.getUserFriendlyMessage(error);

        // A 403 redirects regardless of shouldInformUser and ignores overrideMessage. Activities
        // are told to finish before LoadActivity starts with a session-expired text in the
        // showMessage extra.
        if (error.networkResponse != null && error.networkResponse.statusCode == 403) {
            // this means user session has expired.
            LocalEventManager.notifyFinishAllActivities();

            // redirect to login activity
            Intent intent = new Intent(KStarApplication.getInstance(), LoadActivity.class);
            // NEW_TASK is required because the activity is started from the application context
            // rather than from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("showMessage", KStarApplication.getInstance().getString(
                    R.string.session_expired_login_again));
            KStarApplication.getInstance().startActivity(intent);
        } else if (shouldInformUser && Looper.getMainLooper() == Looper.myLooper()) {
            // overrideMessage replaces only the toast text, since any report has already been
            // sent.
            if (overrideMessage != null)
                errorMessage = overrideMessage;

            Toast t = Toast.makeText(ctx, errorMessage, Toast.LENGTH_LONG);
            t.setGravity(Gravity.TOP, 0, 100);
            t.show();
        }
    }

    /**
     * Listener for callers without custom error handling. It shows the default message.
     */
    public static Response.ErrorListener createGeneralErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleVolleyError(error);
            }
        };
    }

    /**
     * The dialog is cancelable, and its OK button has no listener, so both simply dismiss it.
     */
    public static void showSimpleErrorMessage(Context ctx, String title, String message) {
        AlertDialog.Builder b = new AlertDialog.Builder(ctx);
        b.setTitle(title);
        b.setMessage(message);
        b.setCancelable(true);
        b.setPositiveButton(ctx.getString(android.R.string.ok), null);
        b.show();
    }

    public static void handleUnexpectedException(Exception ex) {
        handleUnexpectedException(ex, true);
    }

    /**
     * The toast puts the exception's toString into the unknown-error text. The stack trace is
     * printed and the exception is reported silently whether or not a toast was shown.
     */
    public static void handleUnexpectedException(Exception ex, boolean showUserToast) {
        Context ctx = KStarApplication.getInstance();
        if (showUserToast && Looper.getMainLooper() == Looper.myLooper()) {
            Toast t = Toast.makeText(ctx, ctx.getResources().getString(R.string.error_unknown_error, ex.toString()), Toast.LENGTH_LONG);
            t.setGravity(Gravity.TOP, 0, 100);
            t.show();
        }

        ex.printStackTrace();
        ACRA.getErrorReporter().handleSilentException(ex);
    }

    public static void handleUnexpectedException(Exception ex, Map<String, String> extra) {
        handleUnexpectedException(ex, extra, true);
    }

    public static void handleUnexpectedException(Exception ex, Map<String, String> extra,
                                                 boolean showUserToast) {
        Context ctx = KStarApplication.getInstance();
        if (showUserToast && Looper.getMainLooper() == Looper.myLooper()) {
            Toast t = Toast.makeText(ctx, ctx.getResources().getString(R.string.error_unknown_error, ex.toString()), Toast.LENGTH_LONG);
            t.setGravity(Gravity.TOP, 0, 100);
            t.show();
        }

        ex.printStackTrace();
        ErrorReporter reporter = ACRA.getErrorReporter();
        // Each extra entry becomes ACRA custom data before the report is sent. A null map throws
        // NullPointerException here.
        Iterator<Map.Entry<String, String>> it = extra.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pairs = it.next();
            reporter.putCustomData(pairs.getKey(), pairs.getValue());
        }
        reporter.handleSilentException(ex);
    }

    /**
     * True only when an active network exists and is connected, so a network that is absent or
     * still connecting counts as unavailable.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) KStarApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Shows a generic toast on the main thread only. The FailReason itself is neither inspected
     * nor reported.
     */
    public static void handleFailReason(FailReason failReason) {
        Context ctx = KStarApplication.getInstance();

        if (Looper.getMainLooper() == Looper.myLooper()) {
            Toast t = Toast.makeText(ctx, ctx.getResources().getString(R.string.error_unknown_error, "UniversalImageLoader failed"), Toast.LENGTH_LONG);
            t.setGravity(Gravity.TOP, 0, 100);
            t.show();
        }
    }

    /**
     * Wraps the text in a new Exception so that the report carries the calling stack. The text
     * goes under the "message" key, and no toast is shown.
     */
    public static void handleUnexpectedException(String string) {
        Map<String, String> param = new HashMap<String, String>();
        param.put("message", string);
        ErrorUtil.handleUnexpectedException(new Exception(), param, false);
    }

    /**
     * A false expression reports errorMessage silently, and execution continues either way.
     */
    public static void assertTrue(boolean expr, String errorMessage) {
        if (expr == false) {
            ErrorUtil.handleUnexpectedException(errorMessage);
        }
    }


}
