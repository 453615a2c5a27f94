// Stand-in for the YouTube Android Player API's YouTubeInitializationResult (a video service, not rebuilt).
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/** The stand-in player always starts, so no result is ever reported. */
public enum YouTubeInitializationResult {
	;

	public boolean isUserRecoverableError() {
		return false;
	}

	public Dialog getErrorDialog(Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity).setMessage(toString()).create();
	}
}
