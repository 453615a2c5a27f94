package kr.co.caltetec.kstar.utility;

import android.util.Log;

/**
 * Logs usage events: a name and a value telling where the event came from.
 */
public class Logger {
    public static void logSimpleValueWithMessage(String message, int value) {
        Log.i("Fansome", message + " : " + value);
    }
}
