package kr.co.caltetec.mpx.ui;

import android.os.Bundle;

import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.assist.FailReason;

/**
 * getUserFriendlyDescription returns "Undefined error" unless the instance was built from a
 * String.
 */
public class MPXErrorArguments extends MPXArguments {
    String mErrorMessage = "Undefined error";
    Bundle mBundle = new Bundle();

    public MPXErrorArguments(FailReason failReason) {
    }

    public MPXErrorArguments(VolleyError volleyError) {

    }

    public MPXErrorArguments(String s) {
        mErrorMessage = s;
    }

    public MPXErrorArguments(Exception e) {

    }

    public CharSequence getUserFriendlyDescription() {
        return mErrorMessage;
    }

    public Bundle getBundle() {
        return mBundle;
    }
}
