/*
 * Static helpers used across the app for screen metrics, list auto-loading, picking and shrinking
 * photos, building image-server URLs, JSON mapping and styled text. Two pieces of shared state
 * live here: a Jackson mapper configured once in the static block, and a secure random source for
 * local identifiers. Photo picking is a two-step flow: an open-image method creates a temp file
 * Uri and an intent, and handleOpenImageIntentResult later picks either that Uri or the one the
 * picker returned. The photo-link builders all derive URLs the same way, so the cache lookup finds
 * the same keys the resized-link builder requested.
 */
package kr.co.caltetec.kstar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huewu.pla.lib.internal.PLA_AbsListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.caltetec.kstar.model.Media;
import kr.co.caltetec.kstar.network.ErrorUtil;
import kr.co.caltetec.kstar.ui.widget.FontableTextView;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class Util {

	/**
	 * Shared by every createRandomLocalIdentifier call; being a SecureRandom it seeds itself, so
	 * no setup is needed.
	 */
	private static SecureRandom random = new SecureRandom();
	/**
	 * Public and shared; the static block below configures it before any caller can use it, so
	 * readJSONObject always sees the lenient settings and the media module.
	 */
	public static ObjectMapper globalMapper = new ObjectMapper();

	static {
		// With both failure features off, unknown JSON fields and unrecognized subtypes are
		// skipped instead of throwing, so extra server fields do not break parsing.
		globalMapper.configure(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE, false);
		globalMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// Registers the media deserializers so polymorphic media JSON maps to the right
		// subclasses.
		globalMapper.registerModule(Media.getDeserializationModule());
	}
	
	@SuppressLint("NewApi")
	public static android.graphics.Point getScreenSize(Context ctx) {
		 // get the screen size of the device
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE); 
		Display display = wm.getDefaultDisplay();
		android.graphics.Point size = new android.graphics.Point();
		// getSize exists only from API 13; older devices read width and height one at a time
		// through the deprecated getters.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
		    display.getSize(size);
		} else {
			size.x = display.getWidth();
			size.y = display.getHeight();
		}
		return size;
	}
	
	public static int convertDIPToPixel(Context context, int dipValue) {
		// The result is truncated, not rounded: 20 dp at density 1.5 gives 30, and 15 dp at
		// density 1.33 gives 19.95, returned as 19.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, context.getResources().getDisplayMetrics());
	}
	
	public static int randInt(int min, int max) {

	    Random rand = new Random();

	    // Both bounds are inclusive: randInt(3, 5) draws nextInt(3), which gives 0 to 2, then adds
	    // 3 to give 3, 4 or 5.
	    return rand.nextInt((max - min) + 1) + min;
	}
	
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public static void setBackground(View iv, Drawable drawable) {
		// setBackground exists only from API 16; older versions fall back to the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			iv.setBackgroundDrawable(drawable);
		} else {
			iv.setBackground(drawable);
		}
	}
	
	public static CharSequence getUserFriendlyRelativeTimeString(Date timeStamp) {
		// The span is measured against the current time, so the same Date renders differently as
		// time passes.
		return DateUtils.getRelativeTimeSpanString(timeStamp.getTime());
	}
	
	@SuppressLint("SimpleDateFormat")
	public static Date parseServerTimeStamp(String serverTimeString) throws ParseException {
		// A new formatter is built per call because SimpleDateFormat is not thread-safe; the
		// literal 'Z' is only matched, so the UTC zone must be set explicitly.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Throws ParseException if the text does not match the pattern, for example when the
		// milliseconds part is missing.
		return formatter.parse(serverTimeString);
	}
	
	public static void setAutoLoadListener(PLA_AbsListView lv, final AutoLoadListener listener) {
		setAutoLoadListener(lv, listener, null);
	}

	/**
	 * Installing this listener replaces any scroll listener already on the list; pass the existing
	 * one as additionalListener to keep receiving events.
	 */
	public static void setAutoLoadListener(PLA_AbsListView lv, final AutoLoadListener listener, final PLA_AbsListView.OnScrollListener additionalListener) {
		lv.setOnScrollListener(new PLA_AbsListView.OnScrollListener() {
			int currentScrollState;
			int currentFirstVisibleItem;
			int currentVisibleItemCount;
			int currentTotalItemCount;
			
			@Override
			public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
				// onScroll stores the latest positions, and the load check runs only here, when
				// the scroll state changes, using those stored values.
				this.currentScrollState = scrollState;
				this.isScrollCompleted();
				
				if (additionalListener != null) {
					additionalListener.onScrollStateChanged(view, scrollState);
				}
			}

			@Override
			public void onScroll(PLA_AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				this.currentFirstVisibleItem = firstVisibleItem;
				this.currentVisibleItemCount = visibleItemCount;
				this.currentTotalItemCount = totalItemCount;
				
				if (additionalListener != null) {
					additionalListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
			}
			
			private void isScrollCompleted() {
				// Fires only when scrolling comes to rest on a list that shows at least one item.
				// Example: first 10, visible 5, total 15 gives 10 + 5 == 15, so onLoadMore is
				// called. A list that fits entirely on screen has first 0, so only onLoadTop
				// fires.
				if (this.currentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && this.currentVisibleItemCount > 0) {
					if(this.currentFirstVisibleItem == 0) {
						listener.onLoadTop();
					} else if (this.currentFirstVisibleItem + this.currentVisibleItemCount == this.currentTotalItemCount) {
						listener.onLoadMore();
					}
				}
			}
			
		});
		
	}

	public static void setAutoLoadListener(AbsListView lv, final AutoLoadListener listener) {
		setAutoLoadListener(lv, listener, null);
	}
	
	/**
	 * Same logic as the PLA_AbsListView overload, written for the platform AbsListView; a change
	 * to the load rule must be made in both.
	 */
	public static void setAutoLoadListener(AbsListView lv, final AutoLoadListener listener, final AbsListView.OnScrollListener additionalListener) {
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			int currentScrollState;
			int currentFirstVisibleItem;
			int currentVisibleItemCount;
			int currentTotalItemCount;
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				this.currentScrollState = scrollState;
				this.isScrollCompleted();
				
				if (additionalListener != null) {
					additionalListener.onScrollStateChanged(view, scrollState);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				this.currentFirstVisibleItem = firstVisibleItem;
				this.currentVisibleItemCount = visibleItemCount;
				this.currentTotalItemCount = totalItemCount;
				
				if (additionalListener != null) {
					additionalListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
			}
			
			private void isScrollCompleted() {
				if (this.currentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && this.currentVisibleItemCount > 0) {
					if(this.currentFirstVisibleItem == 0) {
						listener.onLoadTop();
					} else if (this.currentFirstVisibleItem + this.currentVisibleItemCount == this.currentTotalItemCount) {
						listener.onLoadMore();
					}
				}
			}
			
		});
		
	}
	
	public static void setAlpha(View view, float alpha) {
		// The start and end alpha are the same, and duration 0 with fillAfter keeps the view drawn
		// at that alpha. Only drawing is affected; the view's own alpha property does not change,
		// and a later startAnimation replaces this effect.
		AlphaAnimation alphaAnimation = new AlphaAnimation(alpha,alpha);  
		alphaAnimation.setDuration(0);  		
		alphaAnimation.setFillAfter(true);  
		view.startAnimation(alphaAnimation );
	}
	
	public static String createRandomLocalIdentifier() {
		// 130 random bits written in base 32 give at most 26 characters. The value can be shorter
		// when its leading bits are zero, because BigInteger drops leading zeros.
		return new BigInteger(130, random).toString(32);
	}

	public static Bitmap resizeBitmap(Bitmap bitmap, int maxSize) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		
		float multiplier = 1.0f;
		// Scales by the longer side that exceeds maxSize, keeping the aspect ratio. Example:
		// 2000x1000 with maxSize 500 gives multiplier 0.25, so 500x250. For 400x800, only the
		// height exceeds, so 0.625 gives 250x500.
		if (width > maxSize && height > maxSize) {
			if (width > height) {
				multiplier = (float) maxSize / width;
			} else {
				multiplier = (float) maxSize / height;
			}
		} else if (width > maxSize) {
			multiplier = (float) maxSize / width;
		} else if (height > maxSize) {
			multiplier = (float) maxSize / height;
		}
		
		if(multiplier < 1.0f) {
			return Bitmap.createScaledBitmap(bitmap, (int)(width * multiplier), (int)(height * multiplier), true);
		} else {
			// An image already within maxSize is returned as the same instance, not a copy, so
			// callers must not recycle it assuming it is new.
			return bitmap;
		}
	}
	
	public static String getRealImagePathFromURI(Context ctx, Uri contentUri) {
		String fileName = "";
		// For a content Uri, the media store's data column gives the file path. That column can be
		// null, and then the result is null, which getBitmapFromUriWithMaxSize treats as the
		// stream case.
		if (contentUri.getScheme().toString().compareTo("content") == 0) {
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = ctx.getContentResolver().query(contentUri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			fileName = cursor.getString(column_index);
			cursor.close();
		} else if (contentUri.getScheme().compareTo("file") == 0) {
			fileName = contentUri.getPath();
		} else {
			// For any other scheme, the result is an underscore followed by the last path segment,
			// not a real path.
			fileName = fileName + "_" + contentUri.getLastPathSegment();
		}
		
		return fileName;
	}
	
	public static Bitmap getBitmapFromUriWithMaxSize(Context ctx, Uri contentUri, int maxSize) {
		Bitmap thumb = null;
		InputStream is;
		try {
			int originalMax = 0;
			int width = 0;
			int height = 0;
			boolean landscape = false;
			Matrix m = new Matrix();
			int rotate = 0;
			// The path decides the decoding strategy: a null path decodes the full stream, while a
			// real path first reads only the bounds so it can subsample.
			String filePath = Util.getRealImagePathFromURI(ctx, contentUri);
			if (filePath == null) {
				try {
					is = ctx.getContentResolver().openInputStream(contentUri);
				} catch (FileNotFoundException e1) {
					Map<String, String> extra = new HashMap<String, String>();
					extra.put("contentUri", contentUri.toString());
					ErrorUtil.handleUnexpectedException(e1, extra);
					return null;
				}
				thumb = BitmapFactory.decodeStream(is);
				is.close();
				if (thumb == null) {
					return null;
				}
				width = thumb.getWidth();
				height = thumb.getHeight();
				// For streams, the full image is already decoded, so orientation comes from the
				// decoded bitmap itself.
				landscape = (height < width) ? true : false;
			} else {
				BitmapFactory.Options bounds = new BitmapFactory.Options();
		        // With inJustDecodeBounds set, decodeFile returns no bitmap and only fills
		        // outWidth and outHeight, so the real size is known before the image is loaded
		        // into memory.
		        bounds.inJustDecodeBounds = true;
		        BitmapFactory.decodeFile(filePath, bounds);
		        
		        if(bounds.outWidth > 0 && bounds.outHeight > 0) {
			        landscape = (bounds.outHeight < bounds.outWidth) ? true : false;
				    originalMax = (landscape) ?  bounds.outWidth : bounds.outHeight;
				    width = bounds.outWidth;
				    height = bounds.outHeight;
			        
			        BitmapFactory.Options opts = new BitmapFactory.Options();
				    // Subsampling uses the integer ratio of the longer side to maxSize. For
				    // example, 4000/1000 gives 4, and the decoder reads roughly a quarter per
				    // side. When the image is already smaller than maxSize, the ratio is 0, and
				    // the decoder treats that as full size.
				    opts.inSampleSize = originalMax / maxSize;
				    thumb = BitmapFactory.decodeFile(filePath, opts);
				} else {
					Map<String, String> extra = new HashMap<String, String>();
					extra.put("contentUri", contentUri.toString());
					ErrorUtil.handleUnexpectedException(new Exception("Image decoding error"), extra);
					return null;
				}
			}
			
		    // EXIF rotation is read only when there is a file path; stream-decoded images are
		    // never rotated.
		    if(filePath != null) {
			    ExifInterface exif = new ExifInterface(filePath);
			    int   rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,  ExifInterface.ORIENTATION_NORMAL);
			    switch(rotation) {
			        case ExifInterface.ORIENTATION_ROTATE_90: 
			        	rotate = 90;
			        	break;
			        case ExifInterface.ORIENTATION_ROTATE_180: 
			        	rotate = 180;
			        	break;
			        case ExifInterface.ORIENTATION_ROTATE_270: 
			        	rotate = 270;
			        	break;
			    }
		    }
		    
		    
		    // Rotation is set first and scaling is added after it with postScale, so a single
		    // createBitmap pass both turns and resizes the image.
		    m.setRotate(rotate);
		    // The factor brings the longer stored side of the decoded bitmap to exactly maxSize.
		    // For example, a subsampled 1000x750 landscape image with maxSize 800 gets 0.8, giving
		    // 800x600 before rotation.
		    float scaleRate = ((float)maxSize) / ((landscape) ? thumb.getWidth() : thumb.getHeight());
		    
			m.postScale(scaleRate, scaleRate);

			int targetSizeX = thumb.getWidth();
			int targetSizeY = thumb.getHeight();
			try {
				// If this transform fails, the details are reported, and thumb stays as the
				// decoded bitmap without rotation or scaling.
				thumb = Bitmap.createBitmap(thumb, 0, 0, targetSizeX, targetSizeY, m, true);
			} catch (Exception ex) {
				Map<String, String> sit = new HashMap<String, String>();
				sit.put("targetSizeX", "" + targetSizeX);
				sit.put("targetSizeY", "" + targetSizeY);
				sit.put("width", "" + width);
				sit.put("height", "" + height);
				sit.put("contentUri", "" + contentUri.toString());
				sit.put("maxSize", "" + maxSize);
				ErrorUtil.handleUnexpectedException(ex, sit);
			}
		} catch (IOException e) {
			e.printStackTrace();
			ErrorUtil.handleUnexpectedException(e);
		}
		
		return thumb;
	}
	
	public static Pair<Intent, Uri> createOpenImageIntentFromGallery(final Context ctx, String title) {
		// Determine Uri of camera image to save.
		Uri outputFileUri = Uri.fromFile(Util.createTmpFile());

		// ACTION_PICK restricted to images. The returned Uri points at a new temp file, and
		// handleOpenImageIntentResult falls back to it when no picked Uri comes back.
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		
		return new Pair<Intent, Uri>(intent, outputFileUri);
	}
	
	public static Pair<Intent, Uri> createOpenImageIntentFromCamera(final Context ctx, String title) {
		// Determine Uri of camera image to save.
		Uri outputFileUri = Uri.fromFile(Util.createTmpFile());

		// The camera app is asked to write the full-size photo into the temp file, which is why
		// the caller must keep the returned Uri.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		
		return new Pair<Intent, Uri>(intent, outputFileUri);
	}

	public static Pair<Intent, Uri> createOpenImageIntent(final Context ctx, String title) {
		// Determine Uri of camera image to save.
		Uri outputFileUri = Uri.fromFile(Util.createTmpFile());

		// Camera.
		final List<Intent> cameraIntents = new ArrayList<Intent>();
		final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		final PackageManager packageManager = ctx.getPackageManager();
		final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
		// One explicit intent per installed camera activity, each told to write to the same temp
		// file, so whichever camera the user picks, the photo lands at outputFileUri.
		for (ResolveInfo res : listCam) {
			final String packageName = res.activityInfo.packageName;
			final Intent intent = new Intent(captureIntent);
			intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			intent.setPackage(packageName);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

			cameraIntents.add(intent);
		}

		// Filesystem.
		final Intent galleryIntent = new Intent();
		galleryIntent.setType("image/*");
		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

		// Chooser of filesystem options.
		final Intent chooserIntent = Intent.createChooser(galleryIntent, title);
		

		// Add the camera options.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[] {}));
		
		return new Pair<Intent, Uri>(chooserIntent, outputFileUri);
	}
	
	public static Uri handleOpenImageIntentResult(Intent data, Uri outputFileUri) {
		final boolean isCamera;
		// A null result Intent is treated as a camera capture that wrote into outputFileUri. A
		// gallery pick returns its own data Uri, and that replaces the output Uri only when
		// present.
		if (data == null) {
			isCamera = true;
		} else {
			final String action = data.getAction();
			// A result with no action counts as a gallery pick; only an action equal to
			// ACTION_IMAGE_CAPTURE counts as the camera.
			if (action == null) {
				isCamera = false;
			} else {
				isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
			}
		}
		
		if (!isCamera) {
			Uri selectedImageUri = data == null ? null : data.getData();
			if(selectedImageUri != null) outputFileUri = selectedImageUri;
		}

		return outputFileUri;
	}
	
	/**
	 * Replaces the action bar title with a custom text view and returns it, so the caller sets the
	 * title text on the returned view.
	 */
	public static FontableTextView setCustomActionBarTextTitle(ActionBar ab, Context ctx, String fontName) {
		FontableTextView tv = new FontableTextView(ctx, fontName);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		tv.setPadding(Util.convertDIPToPixel(ctx, 20), 0, 0, 0);
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowTitleEnabled(false);
		ab.setHomeButtonEnabled(true);
		ab.setCustomView(tv, params);
		ab.setDisplayShowCustomEnabled(true);
		return tv;
	}
	
	public static File createTmpFile() {
		return createTmpFile("jpg");
	}
	
	public static File createTmpFile(String ext) {
		// The temp folder is created on demand under external storage. Calling mkdirs on an
		// existing folder does nothing.
		File root = new File(Environment.getExternalStorageDirectory() + File.separator + "Fansome" + File.separator);
        root.mkdirs();
        // The name comes from the current time in milliseconds, for example img_<millis>.jpg. A
        // null or empty ext gives a name with no extension.
        String fname = "img_" + System.currentTimeMillis();
        if(ext != null && !ext.isEmpty()) {
        	fname += "." + ext;
        }
        
        return new File(root, fname);
	}
	
	public static void deleteAllTmpFiles() {
		File root = new File(Environment.getExternalStorageDirectory() + File.separator + "Fansome" + File.separator);
        // The folder is created first because cleanDirectory throws when the directory does not
        // exist. Deleting files invalidates any temp Uri still held from the open-image methods.
        root.mkdirs();
        try {
			FileUtils.cleanDirectory(root);
		} catch (IOException e) {
			ErrorUtil.handleUnexpectedException(e);
		}
	}

	/**
	 * Captures a view's four padding values so they can be put back later with set, for example
	 * after a background change resets the padding.
	 */
	public static class ViewPadding {
		public int top;
		public int bottom;
		public int left;
		public int right;
		
		public ViewPadding(View v) {
			this.top = v.getPaddingTop();
			this.bottom = v.getPaddingBottom();
			this.left = v.getPaddingLeft();
			this.right = v.getPaddingRight();
		}
		
		public void set(View v) {
			v.setPadding(this.left, this.top, this.right, this.bottom);
		}
	}
	
	public static <T> T readJSONObject(JSONObject obj, Class<T> clazz) {
		T o = null;
		try {
			// Goes through the shared mapper by way of the JSON text. Any failure is reported and
			// returns null rather than throwing.
			o = globalMapper.readValue(obj.toString(), clazz);
		} catch (Exception e) {
			ErrorUtil.handleUnexpectedException(e);
		}
		return o;
	}

	public static <T> List<T> readJSONObjectList(JSONArray list, Class<T> clazz) {
		List<T> result;
		try {
			result = new ArrayList<T>();
			for(int idx = 0; idx < list.length(); ++idx) {
				JSONObject obj = list.getJSONObject(idx);
				// An element that fails to map adds a null entry, because readJSONObject swallows
				// its own errors. An element that is not a JSON object throws here instead, and
				// the whole list is replaced by an empty one.
				T inst = Util.readJSONObject(obj, clazz);
				result.add(inst);
			}
		} catch (Exception e) {
			ErrorUtil.handleUnexpectedException(e);
			result = new ArrayList<T>();
		}
		return result;
	}
	
	public static void logFacebookHashKey(Context ctx, String packageName) {
		try {
			PackageInfo info = ctx.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			// Logs a Base64 SHA-1 digest of each signing certificate of the given package. Any
			// failure, such as an unknown package, is silently ignored.
			for(Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
		        md.update(signature.toByteArray());
		        android.util.Log.d("KStar", Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		 } catch(Exception e) {
			 // ignore
		 }
	}
	
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener){
        // removeOnGlobalLayoutListener exists only from API 16; older versions use the older,
        // misspelled method.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }
	 
	/**
	 * Unlike the Character overloads, this keeps the marker strings in the text. Each span runs
	 * from the opener up to, but not including, the closer. The closer is searched from the opener
	 * onward, and a match counts only when both markers are found.
	 */
	public static SpannableStringBuilder buildColoredTextReplacing(String original, List<SpanInfo> spanInfos) {
		SpannableStringBuilder sb = new SpannableStringBuilder(original);
		for(SpanInfo info: spanInfos) {
			// Indices come from original, and sb holds the same text, so the positions line up.
			// Only the first occurrence of each opener is used. Example: in "hi @bob! ok" with
			// opener "@" and closer "!", the span covers "@bob".
			int start = original.indexOf(info.opener);
			if(start >= 0) {
				int end = original.indexOf(info.closer, start);
				if(end >= 0) {
					// The span object is attached as-is, so reusing one SpanInfo for two texts
					// moves its span between them.
					sb.setSpan(info.span, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				}
			}
		}
		return sb;
	}

	public static SpannableStringBuilder buildColoredTextReplacing(String original, Character startCharacter, Character endCharacter, int color) {
		return Util.buildColoredTextReplacing(original, startCharacter, endCharacter, color, false);
	}
	
	public static SpannableStringBuilder buildColoredTextReplacing(String original, Character startCharacter, Character endCharacter, int color, boolean bold) {
		SpannableStringBuilder builder;
		StringBuilder sb = new StringBuilder(original);
		// Only the first start character and the first end character are used, and the end must
		// come after the start, otherwise the text is returned unstyled.
		int startIndex = original.indexOf(startCharacter);
		int lastIndex = original.indexOf(endCharacter);
		if(startIndex >= 0 && lastIndex >= 0 && startIndex < lastIndex) {
			sb.replace(startIndex, startIndex + 1, "");
			// Removing the start character shifts every later character left by one, so the end
			// marker now sits at lastIndex - 1. Example: "a[bc]d" becomes "abcd", with the span
			// over indices 1 to 3, that is "bc".
			sb.replace(lastIndex - 1, lastIndex, "");
			lastIndex--;
			
			builder = new SpannableStringBuilder(sb.toString());
			builder.setSpan(new ForegroundColorSpan(color), startIndex, lastIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			if(bold) {
				builder.setSpan(new StyleSpan(Typeface.BOLD), startIndex, lastIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}
		} else {
			builder = new SpannableStringBuilder(original);
		}
		
		return builder;
	}
	
	public static Bundle getMetadataBundle(Context context) {
		Bundle bundle = null;
		
		try {
			// The result is null when the package is not found or when the manifest declares no
			// meta-data.
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			bundle = ai.metaData;
		} catch (PackageManager.NameNotFoundException | NullPointerException e) {
		}
		
		return bundle;
	}
	
	/**
	 * Blocks until the whole image is downloaded, so it must not run on the main thread, where
	 * Android rejects network calls. The result is null on an IO error or when the stream does not
	 * decode.
	 */
	public static Bitmap downloadBitmapFromUrlSync(String source) {
		Bitmap bitmap;
		HttpURLConnection connection = null;
		try {
			URL url = new URL(source);
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			bitmap = BitmapFactory.decodeStream(input);
		} catch (IOException e) {
			e.printStackTrace();
			bitmap = null;
		} finally {
			if (connection != null) {
				// Disconnecting in finally releases the connection whether decoding succeeded or
				// failed.
				connection.disconnect();
			}
		}

		return bitmap;
	}
	
	public static Bitmap scaleCenterCrop(Bitmap source, int newWidth, int newHeight) {
	    int sourceWidth = source.getWidth();
	    int sourceHeight = source.getHeight();

	    // Compute the scaling factors to fit the new height and width, respectively.
	    // To cover the final image, the final scaling will be the bigger
	    // of these two.
	    float xScale = (float) newWidth / sourceWidth;
	    float yScale = (float) newHeight / sourceHeight;
	    // The larger factor makes the image cover the target, and the overflow is cropped.
	    // Example: 200x100 into 50x50 gives xScale 0.25 and yScale 0.5, so the scale is 0.5 and
	    // the size is 100x50. Then left is -25 and top is 0, which trims 25 pixels from each side.
	    float scale = Math.max(xScale, yScale);

	     // Now get the size of the source bitmap when scaled
	    float scaledWidth = scale * sourceWidth;
	    float scaledHeight = scale * sourceHeight;

	     // Let's find out the upper left coordinates if the scaled bitmap
	     // should be centered in the new size give by the parameters
	    float left = (newWidth - scaledWidth) / 2;
	    float top = (newHeight - scaledHeight) / 2;

	     // The target rectangle for the new, scaled version of the source bitmap will now
	     // be
	    RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

	     // Finally, we create a new bitmap of the specified size and draw our new,
	     // scaled bitmap onto it.
	    Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
	    Canvas canvas = new Canvas(dest);
	    // A null source rectangle draws the whole source bitmap. The parts of targetRect outside
	    // dest are clipped, which is how the crop happens.
	    canvas.drawBitmap(source, null, targetRect, null);

	    return dest;
	}
	
	public static Bitmap getNotificationBigIcon(Resources r, int drawableId) {
		Bitmap notificationBigIcon = null;
		try {
			Bitmap bitmap = BitmapFactory.decodeResource(r, drawableId);
			notificationBigIcon = Util.getNotificationBigIcon(r, bitmap);
		} catch (Exception e) {
			ErrorUtil.handleUnexpectedException(e, false);
		}
		return notificationBigIcon;
	}
	
	public static Bitmap getNotificationBigIcon(Resources r, Bitmap bitmap) {
		Bitmap notificationBigIcon = null;
		try {
			// Sizes come from the platform's large-notification-icon dimensions, so the icon fits
			// that slot on each device. The result is null if scaling fails.
			int height = (int)r.getDimension(android.R.dimen.notification_large_icon_height);
			int width = (int)r.getDimension(android.R.dimen.notification_large_icon_width);
			notificationBigIcon = Util.scaleCenterCrop(bitmap, width, height);
		} catch (Exception e) {
			ErrorUtil.handleUnexpectedException(e, false);
		}
		return notificationBigIcon;
	}
	
    public static boolean isLandscape(Activity activity) {
        return activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }
	
    public static int getAppVersionCode() {
    	// Reads the application singleton, so no Context argument is needed. The result is 0 if
    	// the lookup fails.
    	Context context = KStarApplication.getInstance();
    	int appVersionCode = 0;
        try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			ErrorUtil.handleUnexpectedException(e, false);
		}
		return appVersionCode;
    }

    public static void setServerTimestamp(TextView timeStampTextView, String serverTimeStampString) {
		Date ts = null;
		try {
			ts = Util.parseServerTimeStamp(serverTimeStampString);
		} catch (Exception e) {
			Map<String, String> extra = new HashMap<String, String>();
			extra.put("timeStamp", serverTimeStampString);
			ErrorUtil.handleUnexpectedException(e, extra, false);
		}
		if (ts != null) {
			timeStampTextView.setText(Util.getUserFriendlyRelativeTimeString(ts));
			timeStampTextView.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE, not GONE, so the view keeps its space in the layout when the timestamp
			// cannot be parsed.
			timeStampTextView.setVisibility(View.INVISIBLE);
		}
    }
    
    public static String getResizedPhotoLink(String filePath, ImageView imageView, LocalData.ImageRequestPolicy overridePolicy) {
    	int idx = filePath.lastIndexOf("/");
		// fileName keeps the leading slash, so it can be appended directly after "/images/w" plus
		// the width.
		String fileName = filePath.substring(idx);
		int selectedWidth;
		int[] options = new int[]{200, 400, 800};
		
		int width = imageView.getWidth();
		int minWidthForDefault = options[1];
		LocalData.ImageRequestPolicy policy;
		if (overridePolicy == null) {
			policy = LocalData.getImageRequestPolicy();
		} else {
			policy = overridePolicy;
		}
		
		// Picks a target width from the view width and the policy. Example: the default policy
		// with a 600 px view gives 300, which is raised to min(400, 600) = 400. MINIMIZE_NETWORK
		// with a 1000 px view gives 200. A view not yet laid out has width 0, which selects 200.
		switch (policy) {
		case MAXIMIZE_QUALITY:
			break;
		case MINIMIZE_NETWORK:
			width /= 5;
			break;
		default:
			width /= 2;
			if (width < minWidthForDefault) {
				width = Math.min(minWidthForDefault, imageView.getWidth());
			}
			break;
		}
		
		selectedWidth = 0;
		// Chooses the smallest option that is at least as wide as the target. A target over 800
		// leaves selectedWidth at 0, which requests the original image.
		for(int w: options) {
			if (width <= w) {
				selectedWidth = w;
				break;
			}
		}
		
		String imagePathToRequest;
		if (selectedWidth == 0) {
			Uri.Builder b = Uri.parse(AppConfig.IMAGE_SERVER_HOST).buildUpon();
			b.path(filePath);
			imagePathToRequest = b.build().toString();
		} else {
			Uri.Builder b = Uri.parse(AppConfig.IMAGE_SERVER_HOST).buildUpon();
			b.path("/images/w" + selectedWidth + fileName);
			// These strings must match the ones built in getAllAvailablePhotoLink, because the
			// cache lookup compares URLs as exact keys.
			imagePathToRequest = b.toString();
		}
		
		return imagePathToRequest;
    }
    
    public static List<Pair<String, Integer>> getAllAvailablePhotoLink(String filePath) {
    	ArrayList<Pair<String, Integer>> pathes = new ArrayList<Pair<String, Integer>>();

		Uri.Builder b = Uri.parse(AppConfig.IMAGE_SERVER_HOST).buildUpon();
		b.path(filePath);
		// The original image comes first, tagged 0, followed by 800, 400 and 200, from highest to
		// lowest quality.
		pathes.add(Pair.create(b.build().toString(), 0));
		
    	int idx = filePath.lastIndexOf("/");
		String fileName = filePath.substring(idx);
		int[] options = new int[]{800, 400, 200};
		for(int w: options) {
			b = Uri.parse(AppConfig.IMAGE_SERVER_HOST).buildUpon();
			b.path("/images/w" + w + fileName);
			pathes.add(Pair.create(b.toString(), w));
		}
		
		return pathes;
    }
    
    public static Pair<String, Integer> getBestAvailableCachedImagePath(String filePath) {
		List<Pair<String, Integer>> pathes = Util.getAllAvailablePhotoLink(filePath);
    	for (Pair<String, Integer> p: pathes) {
    		// Checks both the memory and disc caches of the image loader, which must already be
    		// set up. Because the list runs from best to worst quality, the first hit is the best
    		// cached copy, and the result is null if none are cached.
    		List<Bitmap> foundInMem = MemoryCacheUtil.findCachedBitmapsForImageUri(p.first, ImageLoader.getInstance().getMemoryCache());
    		File foundInDisc = DiscCacheUtil.findInCache(p.first, ImageLoader.getInstance().getDiscCache());
    		if (foundInMem.size() > 0 || foundInDisc != null) {
    			return p;
    		}
    	}
    	return null;
    }

    public static String getFullUrl(String filePath, String serverAddr) {
    	Uri b = Uri.parse(filePath);
    	// Only a string with no scheme is treated as a path on the image server; a full URL is
    	// returned unchanged.
    	if (b.getScheme() == null) {
    		Uri.Builder builder = Uri.parse(AppConfig.IMAGE_SERVER_HOST).buildUpon();
    		builder.path(filePath);
    		filePath = builder.build().toString();
    	}
    	return filePath;
    }
    
    public static String getMimeType(String url) {
        String type = null;
        // The type is looked up from the URL's extension, and the result is null when there is no
        // extension or it is not known.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
     }
    
    private static final Pattern urlPattern = Pattern.compile(
	    "(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)"
	    + "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*"
	    + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
	    Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

    /**
     * Holds one span and the pair of marker strings that bound where it applies, for the SpanInfo
     * overload of buildColoredTextReplacing.
     */
    public static class SpanInfo {
    	public Object span;
    	public String opener;
    	public String closer;
    	
    	public static SpanInfo createColorSpanInfo(int color, String opener, String closer) {
    		SpanInfo si = new SpanInfo();
    		si.span = new ForegroundColorSpan(color);
    		si.opener = opener;
    		si.closer = closer;
    		return si;
    	}
    }
    
	public static Uri extractUriFromString(String string) {
		Uri uri = null;
		
		Matcher matcher = urlPattern.matcher(string);      
        if (matcher.find())      
        {      
	        int matchStart = matcher.start(1);
	        int matchEnd = matcher.end();
	        String url = string.substring(matchStart, matchEnd);
	        try {
	        	uri = Uri.parse(url);
	        } catch (Exception e) {
				ErrorUtil.handleUnexpectedException(e, false);
	        }
        }
        
        return uri;
	}

	public static interface Block {
		void run(Object arg);
	}

	/**
	 * Callbacks for setAutoLoadListener. onLoadTop fires when scrolling rests at the first item,
	 * and onLoadMore fires when it rests with the last item visible.
	 */
	public static interface AutoLoadListener {
		void onLoadTop();
		void onLoadMore();
	}

}
