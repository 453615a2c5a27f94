package kr.co.caltetec.mpx;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.FileOutputStream;

import kr.co.caltetec.kstar.Util;
import kr.co.caltetec.mpx.content.ImagePicker;

/**
 * Profile-picture picker: a dialog offers the camera or the gallery, the chosen intent goes to
 * the listener to be started for a result, and the result is decoded to at most maxSize pixels
 * and written to a temp JPEG file, whose Uri can be uploaded. The intents and the result Uri come
 * from ImagePicker. Only the picker state and the sizes are parcelled, so setContext and
 * setListener must be called again after restore.
 */
public class GetImageUtil implements Parcelable {

	public interface Listener {
		void onIntentReady(Intent intent);
		void onError();
		void onBitmapReady(Bitmap bitmap, Uri filePath);
	}

	Context mContext;
	Listener mListener;
	ImagePicker mPicker;
	int mTitleResId;
	int mCameraLabelResId;
	int mGalleryLabelResId;
	int mMaxSize;

	public GetImageUtil(Context ctx, int titleResId, int cameraLabelResId, int galleryLabelResId,
			int requestCode, int maxSize, Listener listener) {
		mContext = ctx;
		mTitleResId = titleResId;
		mCameraLabelResId = cameraLabelResId;
		mGalleryLabelResId = galleryLabelResId;
		mMaxSize = maxSize;
		mListener = listener;
		mPicker = new ImagePicker(ctx, requestCode, createPickerListener());
	}

	public void setContext(Context ctx) {
		mContext = ctx;
		mPicker.setContext(ctx);
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	/**
	 * Needs an Activity context for the dialog.
	 */
	public void show() {
		final String title = mContext.getString(mTitleResId);
		CharSequence[] items = { mContext.getString(mCameraLabelResId), mContext.getString(mGalleryLabelResId) };
		new AlertDialog.Builder(mContext)
				.setTitle(title)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = (which == 0) ? mPicker.createIntentForCamera(title) : mPicker.createIntentForGallery(title);
						mListener.onIntentReady(intent);
					}
				})
				.setCancelable(true)
				.show();
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return mPicker.handleActivityResult(requestCode, resultCode, data);
	}

	private ImagePicker.Listener createPickerListener() {
		return new ImagePicker.Listener() {
			@Override
			public void onBitmapReady(Uri imageUri) {
				Bitmap bitmap = Util.getBitmapFromUriWithMaxSize(mContext, imageUri, mMaxSize);
				if (bitmap == null) {
					mListener.onError();
					return;
				}
				File file = Util.createTmpFile();
				try {
					FileOutputStream out = new FileOutputStream(file);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
					mListener.onError();
					return;
				}
				mListener.onBitmapReady(bitmap, Uri.fromFile(file));
			}

			@Override
			public void onError() {
				mListener.onError();
			}
		};
	}

	protected GetImageUtil(Parcel in) {
		// Read order must match writeToParcel.
		mPicker = in.readParcelable(ImagePicker.class.getClassLoader());
		mPicker.setListener(createPickerListener());
		mTitleResId = in.readInt();
		mCameraLabelResId = in.readInt();
		mGalleryLabelResId = in.readInt();
		mMaxSize = in.readInt();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeParcelable(mPicker, flags);
		out.writeInt(mTitleResId);
		out.writeInt(mCameraLabelResId);
		out.writeInt(mGalleryLabelResId);
		out.writeInt(mMaxSize);
	}

	public static final Parcelable.Creator<GetImageUtil> CREATOR = new Parcelable.Creator<GetImageUtil>() {
		public GetImageUtil createFromParcel(Parcel in) {
			return new GetImageUtil(in);
		}

		public GetImageUtil[] newArray(int size) {
			return new GetImageUtil[size];
		}
	};
}
