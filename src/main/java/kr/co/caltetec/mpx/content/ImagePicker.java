/*
 * Starts camera or gallery image intents and turns their results into an image URI for a listener.
 * Each create method stores the output URI returned with the intent. handleActivityResult passes
 * that URI and the result data to Util to get the final URI. Only that URI and the request key are
 * parceled, so after restoring, setContext and setListener must be called before use.
 */
package kr.co.caltetec.mpx.content;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import kr.co.caltetec.kstar.Util;

public class ImagePicker implements Parcelable {
	Context mContext;
	/**
	 * Set by the most recent create call; it must survive until the result arrives, which is why
	 * it is parceled.
	 */
	Uri mOutputFileUri;
	int mIntentResultKey;
	Listener mListener;
	
	public interface Listener {
		void onBitmapReady(Uri imageUri);
		void onError();
	}
	
	public ImagePicker(Context context, int intentResultKey, Listener listener) {
		mContext = context;
		mIntentResultKey = intentResultKey;
		mListener = listener;
	}

	public void setContext(Context ctx) {
		mContext = ctx;
	}
	
	public void setListener(Listener listener) {
		mListener = listener;
	}
	
	public Intent createIntentForCamera(String title) {
		Pair<Intent, Uri> result = Util.createOpenImageIntentFromCamera(mContext, title);
		mOutputFileUri = result.second; 
		return result.first;
	}

	public Intent createIntentForGallery(String title) {
		Pair<Intent, Uri> result = Util.createOpenImageIntentFromGallery(mContext, title);
		mOutputFileUri = result.second; 
		return result.first;
	}
	
	/**
	 * Returns true for any RESULT_OK, even when requestCode is not this picker's key and no
	 * listener is called; other result codes return false.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == Activity.RESULT_OK) {
			if (requestCode == mIntentResultKey) {
				final Uri out = Util.handleOpenImageIntentResult(data, mOutputFileUri);
				if (out != null) {
					mListener.onBitmapReady(out);
				}
				else {
					mListener.onError();
				}
			}
			
			return true;
		}
		
		return false;
	}
	
	protected ImagePicker(Parcel in) {
		// Reads the fields in the same order writeToParcel writes them.
		mOutputFileUri = (Uri)in.readValue(null);
		mIntentResultKey = in.readInt();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeValue(mOutputFileUri);
		out.writeInt(mIntentResultKey);
	}
	
	public static final Parcelable.Creator<ImagePicker> CREATOR = new Parcelable.Creator<ImagePicker>() {
		public ImagePicker createFromParcel(Parcel in) {
			return new ImagePicker(in);
		}
	
		public ImagePicker[] newArray(int size) {
			return new ImagePicker[size];
		}
	};

}
