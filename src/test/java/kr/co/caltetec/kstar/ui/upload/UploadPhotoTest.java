/*
 * Exercises posting content for a celeb: UploadPhotoActivity and its fragment, ImageUploadService
 * and ContentInspector, under Robolectric with native graphics against a server whose base URL
 * comes from the kstar.server system property. setUp registers image MIME types and signs in a new
 * user, and open waits until the screen has preselected celeb 3. In the main path a picked file or
 * link is inspected by the fragment, which sets a resource link and content type; Next finishes
 * the screen and starts the upload service, which the test runs itself before reading the outcome
 * from notifications and from list endpoints. The inspector tests call ContentInspector directly
 * and collect its callback.
 */
package kr.co.caltetec.kstar.ui.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.android.volley.Request;
import com.huewu.pla.lib.internal.PLA_AdapterView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.RequestContextManager;
import kr.co.caltetec.kstar.TestSupport;
import kr.co.caltetec.kstar.model.photo.Article;
import kr.co.caltetec.kstar.network.CustomRequest;
import kr.co.caltetec.kstar.network.FansomeUri;
import kr.co.caltetec.kstar.network.ImageUploadService;
import kr.co.caltetec.kstar.ui.PhotoDetailActivity;
import kr.co.caltetec.mpx.content.ContentInspector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Uploading a photo, GIF or YouTube link for a celeb, against the API replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadPhotoTest {

	/**
	 * Null when the property is not set; used to build links the server serves or redirects.
	 */
	static final String SERVER = System.getProperty("kstar.server");

	Application app;
	String me;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The types a device knows.
		for (String ext : new String[] { "png", "jpg", "gif" }) {
			// The replace turns "jpg" into "image/jpeg", while png and gif give "image/png" and
			// "image/gif".
			shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(ext, "image/" + ext.replace("jpg", "jpeg"));
		}
		// The new user's id, needed later to list that user's uploaded photos.
		me = TestSupport.signIn(null, false);
	}

	/** The upload screen opened for the seed's celeb 3, once the celeb list has pre-selected it. */
	UploadPhotoActivity open() throws Exception {
		final UploadPhotoActivity a = Robolectric.buildActivity(UploadPhotoActivity.class,
				UploadPhotoActivity.createIntent(app, "3")).setup().get();
		TestSupport.until(() -> "3".equals(a.mFragment.getCelebId()));
		return a;
	}

	static File image(String format, int width, int height) throws Exception {
		File f = File.createTempFile("picked", "." + format);
		// ImageIO writes an all-black RGB image of the given size in the named format.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, f);
		return f;
	}

	String latestDialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no alert dialog has been shown; String.valueOf turns the message into plain
		// text for comparison.
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	List<Notification> notifications(String text) {
		List<Notification> out = new ArrayList<Notification>();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			// Keeps every notification whose content text equals the given text; a missing text
			// becomes "null" and does not match.
			if (text.equals(String.valueOf(shadowOf(n).getContentText()))) out.add(n);
		}
		return out;
	}

	/** The ids of a list page as the app's own request reads it. */
	List<String> ids(String path) throws Exception {
		final JSONObject[] out = new JSONObject[1];
		// Goes through the app's own queue and CustomRequest so the page is read exactly as the
		// app reads it; an error response throws.
		RequestContextManager.getRequestContext().getRequestQueue().add(
				new CustomRequest(Request.Method.GET, path, r -> out[0] = r, e -> { throw new AssertionError(e); }));
		TestSupport.until(() -> out[0] != null);
		List<String> ids = new ArrayList<String>();
		// Each element of the page's "list" array holds an "id" string.
		JSONArray list = out[0].getJSONArray("list");
		for (int i = 0; i < list.length(); i++) ids.add(list.getJSONObject(i).getString("id"));
		return ids;
	}

	@Test
	public void uploadsAPickedPhotoForThePreselectedCeleb() throws Exception {
		UploadPhotoActivity a = open();
		final UploadPhotoFragment frag = a.mFragment;

		frag.openContentPicker();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // gallery
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image("png", 640, 480))));
		// The inspection runs asynchronously; the resource link being set marks it done.
		TestSupport.until(() -> frag.getResourceLink() != null);
		assertEquals("image/png", frag.getContentType());
		assertNotNull(frag.mPreviewFilePath);

		// The spaces around the comment are stripped by the time the post is made, as the
		// assertion on its content shows.
		frag.mCommentEditText.setText(" My first post ");
		shadowOf(a).clickMenuItem(R.id.action_next);
		assertTrue(a.isFinishing());
		Intent upload = shadowOf(a).getNextStartedService();
		// The started service is not run on its own; building it and calling handleIntent runs the
		// upload synchronously, so its notifications exist once this returns.
		Robolectric.buildIntentService(ImageUploadService.class, upload).create().handleIntent();

		Notification done = notifications(app.getString(R.string.upload_notification_finished)).get(0);
		// The finished notification's tap intent carries the created post.
		Intent tap = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals(PhotoDetailActivity.class.getName(), tap.getComponent().getClassName());
		Article post = tap.getParcelableExtra(PhotoDetailActivity.kIntentKeyPhoto);
		assertEquals("My first post", post.content);
		assertEquals("image/png", post.media.contentType);
		// The new post must show up both in the celeb's photos and in my uploaded photos.
		assertTrue(ids(FansomeUri.getPhotosOfCeleb("3")).contains(post.id));
		assertTrue(ids(FansomeUri.getUserUploadedPhotos(me)).contains(post.id));
	}

	/** The post form is the celeb list's header: a tap on its bare part selects no celeb. */
	@Test
	public void tapOnThePostFormKeepsTheCelebPicked() throws Exception {
		UploadPhotoFragment frag = open().mFragment;
		View form = frag.mCommentEditText;
		while (!(form.getParent() instanceof PLA_AdapterView)) form = (View) form.getParent();
		// Reported as the multi-column list reports a tap on a header it holds: at position 0.
		((PLA_AdapterView<?>) form.getParent()).performItemClick(form, 0, 0);
		// The celeb picked before the tap is still picked afterwards.
		assertEquals("3", frag.getCelebId());
	}

	@Test
	public void failedUploadsShowWhy() throws Exception {
		// A web page's link with a text/html type is refused with its own message instead of being
		// uploaded.
		Intent link = new Intent(app, ImageUploadService.class).setData(Uri.parse("http://example.com/page"))
				.putExtra(ImageUploadService.kIntentKeyCelebId, "3")
				.putExtra(ImageUploadService.kIntentKeyContentType, "text/html");
		Robolectric.buildIntentService(ImageUploadService.class, link).create().handleIntent();
		assertEquals(1, notifications("Only YouTube links can be posted.").size());

		Intent missingFile = new Intent(app, ImageUploadService.class).setData(Uri.parse("file:///no/such/file.png"))
				.putExtra(ImageUploadService.kIntentKeyCelebId, "3")
				.putExtra(ImageUploadService.kIntentKeyContentType, "image/png");
		Robolectric.buildIntentService(ImageUploadService.class, missingFile).create().handleIntent();
		// The missing file's FileNotFoundException text is formatted into the unknown-error
		// message.
		assertEquals(1, notifications(app.getString(R.string.error_unknown_error,
				"java.io.FileNotFoundException: /no/such/file.png (No such file or directory)")).size());
	}

	@Test
	public void youtubeLinkFromTheClipboardGivesItsThumbnail() throws Exception {
		final UploadPhotoFragment frag = open().mFragment;
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("link",
				SERVER + "/redirect?to=" + Uri.encode("http://www.youtube.com/watch?v=Yt-42")));

		frag.openContentPicker();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // link
		// The link dialog is confirmed without typing, so the URL it takes must come from the
		// clipboard set above.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.until(() -> frag.getResourceLink() != null);

		assertEquals("youtube://video/Yt-42", frag.getResourceLink().toString());
		assertEquals("video/youtube", frag.getContentType());
		assertNotNull(frag.mPreviewFilePath);
	}

	@Test
	public void otherLinksAndLargeGifsAreRefused() throws Exception {
		final UploadPhotoFragment frag = open().mFragment;

		// The contact page yields no image, so an error dialog shows.
		frag.extractContentFromLink(SERVER + "/pages/contact");
		final String noImage = app.getString(R.string.upload_failed_to_detect_image);
		TestSupport.until(() -> noImage.equals(latestDialogMessage()));

		// A GIF 1100 pixels wide is refused, and no resource link is set.
		frag.onBitmapReady(Uri.fromFile(image("gif", 1100, 10)));
		final String tooLarge = app.getString(R.string.upload_gif_too_large);
		TestSupport.until(() -> tooLarge.equals(latestDialogMessage()));
		assertNull(frag.getResourceLink());
	}

	/** A large picture is previewed rotated as its EXIF says and no larger than asked. */
	@Test
	public void inspectedPhotoIsTurnedAndScaledDown() throws Exception {
		// A 600 by 1200 JPEG tagged to turn 90 degrees: turned, it becomes 1200 by 600.
		File f = image("jpg", 600, 1200);
		ExifInterface exif = new ExifInterface(f.getAbsolutePath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
		exif.saveAttributes();

		final List<Object> result = new ArrayList<Object>();
		ContentInspector ins = new ContentInspector(app, Uri.fromFile(f), collect(result)).setDesiredBitmapMinWidth(400);
		ins.inspect();
		TestSupport.until(() -> !result.isEmpty());

		assertEquals(ins, result.get(0));
		assertEquals("image/jpeg", ins.getContentType());
		// The reported width is the stored 600, not the turned one.
		assertEquals(600, ins.getWidth());
		assertTrue(new File(ins.getAbsolutePathForActualFile().getPath()).length() > 0);
		Bitmap bm = ins.getBitmap();
		// Scaled to the desired width of 400, the turned 1200 by 600 keeps its 2:1 ratio, giving a
		// height of 200.
		assertEquals(400, bm.getWidth());
		assertEquals(200, bm.getHeight());
	}

	/**
	 * The copy kept in a folder whose name holds dots, as app data folders do, is where the
	 * inspector says; a picture so wide that its sample size passes the cap is still previewed.
	 */
	@Test
	public void inspectedCopyStaysInADottedFolderAndTheSampleSizeIsCapped() throws Exception {
		// External storage is placed in a temporary folder whose name contains dots.
		ShadowEnvironment.setExternalStorageDirectory(Files.createTempDirectory("kr.co.caltetec.kstar"));
		final List<Object> result = new ArrayList<Object>();
		ContentInspector ins = new ContentInspector(app, Uri.fromFile(image("png", 2048, 1024)), collect(result))
				.setDesiredBitmapMinWidth(2);
		ins.inspect();
		TestSupport.until(() -> !result.isEmpty());

		assertEquals(ins, result.get(0));
		assertTrue(new File(ins.getAbsolutePathForActualFile().getPath()).length() > 0);
		assertEquals(2, ins.getBitmap().getWidth());
	}

	/** A listener that keeps each result of an inspection: the inspector, or the error. */
	static ContentInspector.Listener collect(final List<Object> result) {
		// Either callback adds to the same list, so comparing result.get(0) with the inspector
		// tells success apart from an error.
		return new ContentInspector.Listener() {
			public void onInspectionComplete(ContentInspector ci) {
				result.add(ci);
			}

			public void onInspectionError(Exception e) {
				result.add(e);
			}
		};
	}
}
