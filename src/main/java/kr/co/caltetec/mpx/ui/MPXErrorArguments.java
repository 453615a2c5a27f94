/*
 * Carries a message describing a failure, built from an image-load fail reason, a Volley error, an
 * exception or a plain string. Volley errors are worded by ErrorUtil. Fail reasons and exceptions
 * are put into the error_unknown_error string resource.
 */
package kr.co.caltetec.mpx.ui;

import android.os.Bundle;

import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.assist.FailReason;

import kr.co.caltetec.kstar.KStarApplication;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.network.ErrorUtil;

/**
 * getUserFriendlyDescription returns the message for what failed, worded as ErrorUtil words it.
 */
public class MPXErrorArguments extends MPXArguments {
    /**
     * Every constructor overwrites this default.
     */
    String mErrorMessage = "Undefined error";
    Bundle mBundle = new Bundle();

    public MPXErrorArguments(FailReason failReason) {
        mErrorMessage = KStarApplication.getInstance().getString(R.string.error_unknown_error, "UniversalImageLoader failed: " + failReason.getType());
    }

    public MPXErrorArguments(VolleyError volleyError) {
        mErrorMessage = ErrorUtil.getUserFriendlyMessage(volleyError);
    }

    public MPXErrorArguments(String s) {
        mErrorMessage = s;
    }

    public MPXErrorArguments(Exception e) {
        // The message embeds e.toString(), that is, the exception class name followed by its
        // message.
        mErrorMessage = KStarApplication.getInstance().getString(R.string.error_unknown_error, e.toString());
    }

    public CharSequence getUserFriendlyDescription() {
        return mErrorMessage;
    }

    public Bundle getBundle() {
        return mBundle;
    }
}
