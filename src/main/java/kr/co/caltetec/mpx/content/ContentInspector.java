/*
 * Inspects a content URI in the background and gathers its MIME type, pixel size, an optional
 * decoded bitmap and local file copies. inspect picks one path by scheme. http and https links are
 * resolved through redirects and accepted only as YouTube links, whose thumbnail is downloaded and
 * decoded. Other URIs are copied to a temp file, decoded and renamed to their real type. Both
 * paths fill the same result fields, then post success or error to the listener on the handler of
 * the thread that called inspect. The setters affect decoding only when called before inspect.
 */
package kr.co.caltetec.mpx.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kr.co.caltetec.kstar.Util;
import kr.co.caltetec.kstar.network.ErrorUtil;
import kr.co.caltetec.mpx.externalservice.Youtube;
import kr.co.caltetec.mpx.network.NetworkUtil;

import org.apache.commons.lang3.StringUtils;

public class ContentInspector {
	Context mContext;
	Uri mUri;
	Listener mListener;
	AsyncTask<Void, Void, Void> mTask;
	
	/**
	 * Result fields are written on the worker thread and read through the getters after a
	 * callback; a failed inspection leaves the values from an earlier one in place.
	 */
	Bitmap mBitmap;
	Uri mLocallySavedOriginalFilePath;
	Uri mLocallySavedPreviewFilePath;
	
	String mContentType; 
	int mWidth;
	int mHeight;
	
	// Youtube-specific values
	String mYoutubeVideoId;
	
	boolean mSavePreviewInTempDir;
	boolean mShouldLoadBitmap;
	/**
	 * A value of 0 turns off both downsampling and scaling; setDesiredBitmapMinWidth clamps
	 * negatives to 0.
	 */
	int mDesiredWidth;
	/**
	 * Upper bound on inSampleSize, default 1024 and never below 1; it also ends the out-of-memory
	 * retry loop in loadPreviewFromFile.
	 */
	int mMaxInSampleSize;
	
	/**
	 * Set when a result, success or error, has been posted; fireInspectionResultIfDone replays
	 * nothing until it is true.
	 */
	boolean mInspectionFinished;
	Exception mLastInspectionError;
	
	public interface Listener {
		public void onInspectionComplete(ContentInspector ci);
		public void onInspectionError(Exception e);
	}
	
	interface TaskListener {
		void onSuccess();
		void onError(Exception e);
	}
	
	public ContentInspector(Context ctx, Uri uri, Listener listener) {
		mContext = ctx;
		mUri = uri;
		mListener = listener;
		
		mContentType = null;
		mShouldLoadBitmap = true;
		mDesiredWidth = 0;
		mMaxInSampleSize = 1024;
		
		mShouldLoadBitmap = true;
		
	}
	
	public ContentInspector setDesiredBitmapMinWidth(int desiredWidth) {
		mDesiredWidth = Math.max(0,  desiredWidth);
		return this;
	}
	
	public ContentInspector setMaximumInSampleSize(int maxSampleSize) {
		mMaxInSampleSize = Math.max(1, maxSampleSize);
		return this;
	}
	
	public ContentInspector setShouldLoadBitmap(boolean load) {
		mShouldLoadBitmap = load;
		return this;
	}
	
	/**
	 * Cancels any running task and then starts a new one. The Handler binds to the calling
	 * thread's Looper, so inspect must run on a thread with a Looper. Both report blocks post
	 * there, so listeners and mInspectionFinished are touched on that thread.
	 */
	public void inspect() {
		final Handler h = new Handler();

		final Util.Block reportErrorBlock = new Util.Block() {
			@Override public void run(final Object error) {
				h.post(new Runnable() {
					@Override public void run() { 
						mInspectionFinished = true;
						mLastInspectionError = (Exception)error;
						if (!(mListener == null)) {
							mListener.onInspectionError((Exception)error);
						}
						
					}
				});
			}
		}; 
		
		final Util.Block reportSuccessBlock = new Util.Block() {
			@Override public void run(Object arg) {
				h.post(new Runnable() {
					@Override public void run() { 
						mInspectionFinished = true;
						mLastInspectionError = null;
						if (!(mListener == null)) {
							mListener.onInspectionComplete(ContentInspector.this);
						}
					}
				});
			}
		};
		
		cancelAnyTask();
		
		// Only the two web schemes take the link path; file, content and any other scheme go to
		// processBitmapContentUri.
		if (mUri.getScheme().equals("http") || mUri.getScheme().equals("https")) {
			mTask = new AsyncTask<Void, Void, Void>() {
				@Override protected Void doInBackground(Void... params) {
					try {
						inspectLink(mUri);
						if (mContentType.equalsIgnoreCase("video/youtube")) {
							// process youtube thumbnail
							File thumbnailOriginalFile = createTempLocalFile("jpg");
							boolean success = Youtube.downloadThumbnail(mYoutubeVideoId, thumbnailOriginalFile, Youtube.ImageQuality.HIGH, true);
							if (!success) {
								throw new Exception("Cannot download youtube thumbnail.");
							}
							
							// When mShouldLoadBitmap is false only bounds are decoded, so bm is
							// null and no preview file is written.
							Pair<Bitmap, BitmapFactory.Options> result = loadPreviewFromFile(thumbnailOriginalFile);
							BitmapFactory.Options options = result.second;
							Bitmap bm = result.first;
							
							String actualExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(options.outMimeType);
							File previewFile = null;   
							
							if (bm != null && mShouldLoadBitmap) {
								previewFile = createTempLocalFile(actualExtension);
								preparePreviewUsingBitmap(bm, previewFile);
							}
								
							mWidth = options.outWidth;
							mHeight = options.outHeight;
							// A YouTube result keeps no original file; only the thumbnail preview,
							// if any, is stored.
							mLocallySavedOriginalFilePath = null;
							mBitmap = bm;
							mLocallySavedPreviewFilePath = previewFile != null ? Uri.fromFile(previewFile) : null;
						}
						else {
							throw new Exception("Should not happen!");
						}
						
						reportSuccessBlock.run(null);
					}
					catch (Exception e) { 
						reportErrorBlock.run(e);
					}
					
					// Cleared before the posted callback runs, so isInspectionInProgress() is
					// already false when the listener fires. A newer task started meanwhile keeps
					// its reference.
					if (mTask == this) mTask = null;
					return null;
				}
			};
		}
		else {
			mTask = new AsyncTask<Void, Void, Void>() {
				@Override protected Void doInBackground(Void... params) {
					try {
						processBitmapContentUri(mUri);
						reportSuccessBlock.run(null);
					}
					catch (Exception e) { 
						reportErrorBlock.run(e);
					}
					
					if (mTask == this) mTask = null;
					return null;
				}
			};
		}
		
		mTask.execute();
	}
	
	/**
	 * Writes bm as JPEG at quality 100 whatever previewFile's extension is; does nothing when bm
	 * is null or bitmap loading is off.
	 */
	protected void preparePreviewUsingBitmap(Bitmap bm, File previewFile) throws IOException {
		if (bm != null && mShouldLoadBitmap) {							
			FileOutputStream fos = new FileOutputStream(previewFile);
			
			bm.compress(Bitmap.CompressFormat.JPEG, 100, fos); // Hard code quality ratio to 100?
			fos.close();
		}
	}
	
	/**
	 * Decodes the file twice. A bounds-only pass fills outWidth, outHeight and outMimeType without
	 * allocating pixels. Then, if bitmap loading is on, a full decode runs at an inSampleSize
	 * derived from mDesiredWidth. The returned options are that same object, so after a full
	 * decode their sizes are the sampled ones.
	 */
	protected Pair<Bitmap, BitmapFactory.Options> loadPreviewFromFile(File file) throws Exception {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		
		Bitmap bm = null;
		
		if (mShouldLoadBitmap) {
			options.inJustDecodeBounds = false;
			
			// Decode bitmap with inSampleSize set
			int inSampleSize = 1;
			if (mDesiredWidth > 0) {
				inSampleSize = calculateInSampleSizeForDesiredWidth(options.outWidth, mDesiredWidth, mMaxInSampleSize);
			}
			
			// Each OutOfMemoryError doubles the sample size and retries, e.g. 16, 32, up to 1024
			// with the default cap. A null decode throws instead of retrying, since only
			// OutOfMemoryError is caught.
			while (bm == null && inSampleSize <= mMaxInSampleSize) {
				options.inSampleSize = inSampleSize;
				
				try {
					bm = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
					if (bm == null) {
						throw new Exception("Couldn't decode file.");
					}
				}
				catch (OutOfMemoryError e) {      
					inSampleSize = inSampleSize * 2;
				}
			}

			// EXIF orientation is read from the file on disk, because the decoded bitmap carries
			// none.
			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			bm = fixBitmap(bm, exif, mDesiredWidth, 0.9f);    
		}
		
		return Pair.create(bm, options);
	}
	
	/**
	 * Rotates bm by its EXIF orientation and shrinks it so the longer side fits maxSize, in one
	 * createBitmap call. Example: a 2000x1000 bitmap with maxSize 500 gets scale 0.25 and becomes
	 * 500x250. A square bitmap is never scaled, because both checks need one side strictly longer.
	 */
	protected Bitmap fixBitmap(Bitmap bm, ExifInterface exif, int maxSize, float sizeShrinkOnOOM) {
		sizeShrinkOnOOM = Math.max(0.01f, Math.min(sizeShrinkOnOOM, 0.99f));
		float scale = 1.0f;
		
		if (maxSize > 0) {
			int w = bm.getWidth();
			int h = bm.getHeight();
			
			if (w > h && w > maxSize) {
				float s = ((float)maxSize) / w;
				if (s < 1.0f) scale = s;
			}
			else if (h > w && h > maxSize) {
				float s = ((float)maxSize) / h;
				if (s < 1.0f) scale = s;
			}
		}
		
		int rotate = 0;
		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
								ExifInterface.ORIENTATION_NORMAL);

		// Only the three pure rotations are handled; flipped or transposed orientations leave
		// rotate at 0.
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
		}
		
		// With maxSize above 0, a new bitmap is created even when scale stays 1 and rotate is 0.
		if (rotate != 0 || maxSize > 0) {		
			Matrix m = new Matrix();
			
			m.setRotate(rotate);
			if (scale < 1.0f) m.postScale(scale, scale);
			
			try {
				bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
			}
			catch (OutOfMemoryError e) {
				// Fall back to the unmodified bitmap
				scale = scale * sizeShrinkOnOOM;
			}
		}
		
		return bm;
	}
	
	/**
	 * Copies the content to a temp file, reads its real MIME type and full size, and decodes a
	 * preview. It then renames the copy to the real extension and stores all results. The
	 * resolver's type, or image/jpeg when it has none, only picks the initial temp extension.
	 */
	protected void processBitmapContentUri(Uri uri) throws Exception {
		String guessedContentType = mContext.getContentResolver().getType(uri);
		if (guessedContentType == null) {
			guessedContentType = "image/jpeg";
		}
		
		String guessedExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(guessedContentType);
		InputStream is = null;
		BufferedOutputStream bos = null;
		
		File localSavedOriginalFile = createTempLocalFile(guessedExtension);
		
		try
		{
	    	is = mContext.getContentResolver().openInputStream( uri );
		    bos = new BufferedOutputStream( new FileOutputStream( localSavedOriginalFile, false ) );
            byte[] buf = new byte[1024];
            int read;
            while ((read = is.read(buf)) != -1) {
              bos.write(buf, 0, read);
            }
        } catch (FileNotFoundException e){
            // A missing or unreadable content URI is reported with the URI as extra data and then
            // rethrown, so inspect still posts the error.
            Map<String, String> extra = new HashMap<String, String>();
            extra.put("contentUri", uri.toString());
            ErrorUtil.handleUnexpectedException(e, extra, false);
            throw e;
		} finally {
	        // Both streams are closed whether copying succeeds or fails; closing the buffered
	        // output flushes its bytes before the file is decoded below.
	        if (is != null) is.close();
	        if (bos != null) bos.close();
		}
        
        // Real dimensions are read here because loadPreviewFromFile decodes with inSampleSize,
        // which overwrites outWidth and outHeight with sampled values.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(localSavedOriginalFile.getAbsolutePath(), options);
        String actualMimeType = options.outMimeType;
        int actualWidth = options.outWidth;
        int actualHeight = options.outHeight;

        Pair<Bitmap, BitmapFactory.Options> result = loadPreviewFromFile(localSavedOriginalFile);
        Bitmap bm = result.first;
        options = result.second;
        
		String actualExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(actualMimeType);
		
		// Rename original file to match the actual content type
		String[] filenameArray = localSavedOriginalFile.getAbsolutePath().split("\\.");
		// Replaces the text after the last dot, e.g. /tmp/x.jpg holding PNG data becomes
		// /tmp/x.png.
		filenameArray[filenameArray.length - 1] = actualExtension;
		String newFilepath = StringUtils.join(filenameArray, ".");
		localSavedOriginalFile.renameTo(new File(newFilepath));
		localSavedOriginalFile = new File(newFilepath);
		
        File previewFile = null;
		if (bm != null && mShouldLoadBitmap) {
			// The preview is always JPEG, matching what preparePreviewUsingBitmap writes.
			previewFile = createTempLocalFile("jpg");
			preparePreviewUsingBitmap(bm, previewFile);
		}

		// Results are assigned only after every step above has succeeded, so a failure leaves the
		// earlier values in place.
		mContentType = actualMimeType;
		mWidth = actualWidth;
		mHeight = actualHeight;
		mLocallySavedOriginalFilePath = Uri.fromFile(localSavedOriginalFile);
		mBitmap = bm;
		mLocallySavedPreviewFilePath = previewFile != null ? Uri.fromFile(previewFile) : null;
	}
	
	/**
	 * Doubles until the sampled width falls below desiredWidth, e.g. 4000 and 500: 4000, 2000,
	 * 1000, 500, then 250 at 16, so 16 is returned. When the cap stops the loop, maxSampleSize is
	 * returned.
	 */
	private int calculateInSampleSizeForDesiredWidth(int actualWidth, int desiredWidth, int maxSampleSize) {  
		int sampleSize = 1;	
		  
		do {
			int targetSize = (int)(((float)actualWidth) / sampleSize);
			if (targetSize < desiredWidth) break;
		  
			sampleSize = sampleSize * 2;
		} while (sampleSize <= maxSampleSize);
		
		return Math.min(sampleSize, maxSampleSize);
	}

	protected void inspectLink(Uri uri) throws Exception {
		// Resolves redirects, with 10 passed as the limit, so the YouTube check sees the final URL
		// rather than a short link.
		String finalUrl = NetworkUtil.getFinalUriFollowingRedirections(uri.toString(), 10);
		Uri uri2 = Uri.parse(finalUrl);
			
		if (Youtube.isYoutubeLink(uri2) == false) {

			Log.i("Fansome", "Unknown uri : " + uri2.toString());
			throw new Exception("Unknown host found.");
		}

		String videoId = Youtube.getVideoIdFromLink(uri2);
		if (videoId == null || videoId.isEmpty()) {
			throw new Exception("Cannot parse video id from uri : " + uri2.toString());
		}

		mContentType = "video/youtube";
		mYoutubeVideoId = videoId;
	}
	
	public String getContentType() {
		return mContentType;		
	}
	
	public String getYoutubeVideoId() {
		return mYoutubeVideoId;
	}
	
	/**
	 * Setting mTask to null makes isInspectionInProgress false at once. The cancelled task then
	 * skips its own clearing, because mTask == this no longer holds.
	 */
	public void cancelAnyTask() {
		if (mTask != null) { 
			mTask.cancel(true);
			mTask = null;
		}
	}
	
	protected File createTempLocalFile(String ext) {
		return Util.createTmpFile(ext);
	}
	
	public Uri getAbsolutePathForActualFile() {
		// Null whenever a YouTube id has been set, even if an earlier content inspection saved a
		// file.
		return mYoutubeVideoId != null ? null : mLocallySavedOriginalFilePath;
	}
	
	public Uri getFilePathForPreviewFile() {
		return mLocallySavedPreviewFilePath;
	}
	
	public Bitmap getBitmap() {
		return mBitmap;
	}
	
	public int getWidth() {
		return mWidth;
	}
	
	public int getHeight() {
		return mHeight;
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}
	
	/**
	 * Lets a listener attached after the result was posted, for example through setListener,
	 * receive it; each call delivers the same result again.
	 */
	public void fireInspectionResultIfDone() {
		if (mListener != null && mInspectionFinished) {
			if (mLastInspectionError != null) {
				mListener.onInspectionError(mLastInspectionError);
			}
			else {
				mListener.onInspectionComplete(this);
			}
		}
	}
	
	/**
	 * True from inspect until the worker finishes or cancelAnyTask runs.
	 */
	public boolean isInspectionInProgress() {
		return mTask != null;
	}
}
