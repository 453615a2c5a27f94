/*
 * Drives PhotoViewerActivity's full-screen fragment through loading, saving and failure. A photo
 * is opened, and its bitmap, zoom and caption overlay are checked. Saving is then checked through
 * the toast and the media-scan broadcast for the written file. A second test points the preview at
 * a path that does not exist, checks the error text and hidden image, and checks that retry swaps
 * the error for a progress bar until the load fails again.
 */
package kr.co.caltetec.mpx.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import kr.co.caltetec.kstar.KStarApplication;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.TestSupport;
import kr.co.caltetec.kstar.Util;
import kr.co.caltetec.kstar.model.photo.Article;
import kr.co.caltetec.kstar.network.FansomeUri;
import kr.co.caltetec.kstar.ui.PhotoDetailTest;
import kr.co.caltetec.kstar.ui.PhotoViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The full-screen photo viewer: loading, zoom, error with retry, and saving from its overlay. */
@RunWith(RobolectricTestRunner.class)
public class PhotoFullViewerTest {

	/**
	 * The cast fails if another fragment type sits in activity_fill_frag_root.
	 */
	static PhotoFullViewerFragment view(Article photo) {
		PhotoViewerActivity a = Robolectric.buildActivity(PhotoViewerActivity.class, PhotoViewerActivity.createIntent(photo)).setup().get();
		return (PhotoFullViewerFragment) a.getSupportFragmentManager().findFragmentById(R.id.activity_fill_frag_root);
	}

	@Test
	public void showsThePhotoZoomableAndSavesItFromTheOverlay() throws Exception {
		TestSupport.signIn(null, false);
		final PhotoFullViewerFragment f = view(PhotoDetailTest.article("1"));
		// The bitmap is filled in by an asynchronous load, so the checks after it only run once
		// the image has arrived.
		TestSupport.until(() -> f.mBitmap != null);
		assertTrue(f.mAttacher.canZoom());
		assertEquals(View.VISIBLE, f.mMainImageView.getVisibility());
		// No ProgressBar left under the master view shows that the loading indicator was removed
		// after the load.
		assertEquals(null, PhotoDetailTest.find(f.mMasterView, ProgressBar.class));
		assertEquals("Rehearsal today!", ((TextView) f.mOverlayView.findViewById(R.id.textview_description)).getText().toString());

		f.mOverlayView.findViewById(R.id.photo_save).performClick();
		// Saving finishes asynchronously, and its toast is the sign that the file was written.
		TestSupport.until(() -> "Photo saved.".equals(ShadowToast.getTextOfLatestToast()));
		List<Intent> broadcasts = shadowOf(KStarApplication.getInstance()).getBroadcastIntents();
		// The last broadcast is taken as the media scan of the new file. Its data URI's path gives
		// the saved file on disk.
		Intent scan = broadcasts.get(broadcasts.size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		File saved = new File(scan.getData().getPath());
		// A .jpg name with non-zero length shows that image data was written, not just an empty
		// file.
		assertTrue(saved.getName().endsWith(".jpg") && saved.length() > 0);
	}

	@Test
	public void aFailedLoadShowsWhatFailedAndRetryLoadsAgain() throws Exception {
		TestSupport.signIn(null, false);
		// Builds the article from the same API response the other tests use, then only its preview
		// path is changed so that the image load fails.
		Article photo = Util.readJSONObject(PhotoDetailTest.api(FansomeUri.getPhotoDetail("1")), Article.class);
		photo.preview.fileName = "/images/missing.png";
		final PhotoFullViewerFragment f = view(photo);
		TestSupport.until(() -> f.mMasterView.findViewById(R.id.error_textview) != null);
		TextView error = (TextView) f.mMasterView.findViewById(R.id.error_textview);
		// The message includes the image loader's failure type, IO_ERROR for the missing file.
		assertEquals("An unknown error occurred (UniversalImageLoader failed: IO_ERROR)", error.getText().toString());
		// The image view is INVISIBLE rather than GONE while the error shows.
		assertEquals(View.INVISIBLE, f.mMainImageView.getVisibility());

		// Retry removes the error view at once and shows a progress bar. The path is still
		// missing, so the error returns.
		f.mMasterView.findViewById(R.id.retry_view).performClick();
		assertEquals(null, f.mMasterView.findViewById(R.id.error_textview));
		assertNotNull(PhotoDetailTest.find(f.mMasterView, ProgressBar.class));
		TestSupport.until(() -> f.mMasterView.findViewById(R.id.error_textview) != null);
	}
}
