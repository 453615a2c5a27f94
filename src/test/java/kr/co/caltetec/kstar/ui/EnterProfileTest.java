/*
 * Robolectric tests drive EnterProfileActivity, built and set up fresh in each test, through its
 * nickname check and its gallery photo flow; native graphics mode makes picked files really
 * decode. The photo tests tap the upload holder, pick item 1 of the source dialog, take the pick
 * intent the activity launched, and hand a result back through the shadow's receiveResult. The
 * activity's state, its started intents, its latest dialog and the server's saved profile are then
 * checked.
 */
package kr.co.caltetec.kstar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.UUID;

import javax.imageio.ImageIO;

import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.TestSupport;
import kr.co.caltetec.kstar.network.FansomeUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;

/** The profile step of sign-up: nickname check, profile photo, saving. Pictures decode for real. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EnterProfileTest {

	/**
	 * Takes 12 hex digits of a random UUID with the dashes removed, behind "n", so each call gives
	 * a 13-character name unlikely to be registered already.
	 */
	static String nick() {
		return "n" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
	}

	@Test
	public void nicknameCheckTellsATakenNameFromAFreeOne() throws Exception {
		String taken = nick();
		// The first sign-in claims the name; the second leaves the session on another account,
		// whose check must then find the name taken.
		TestSupport.signIn(taken, false);
		TestSupport.signIn(null, false);
		EnterProfileActivity a = Robolectric.buildActivity(EnterProfileActivity.class).setup().get();

		a.mUsernameEditText.setText(taken);
		// The check answers asynchronously, so the test polls until the error text fills in
		// instead of asserting right after setText.
		TestSupport.until(() -> a.mErrorTextView.getText().length() > 0);
		assertEquals("\"" + taken + "\" is already taken.", a.mErrorTextView.getText().toString());
		assertEquals(View.VISIBLE, a.mErrorTextView.getVisibility());

		// A fresh random name must clear the error; polling for empty text allows for the reply
		// arriving after the edit.
		a.mUsernameEditText.setText(nick());
		TestSupport.until(() -> a.mErrorTextView.getText().length() == 0);
		assertEquals(View.INVISIBLE, a.mErrorTextView.getVisibility());
	}

	@Test
	public void profileWithAPhotoFromTheGalleryIsSavedThenCelebPickOpens() throws Exception {
		TestSupport.signIn(null, false);
		EnterProfileActivity a = Robolectric.buildActivity(EnterProfileActivity.class).setup().get();
		a.mUploadImageHolder.performClick();
		// Item 1 of the photo source dialog is the gallery choice, as the ACTION_PICK assertion
		// below shows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent gallery = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		// The same intent is also the next entry in the plain started-activity record, so nothing
		// else was launched before the pick.
		assertEquals(gallery, shadowOf(a).getNextStartedActivity());

		File picked = File.createTempFile("picked", ".png");
		// An 800x600 RGB image written as PNG gives the activity a real file to decode.
		ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", picked);
		shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// Once the picture is accepted, the upload placeholder is hidden entirely (GONE, not
		// INVISIBLE).
		assertEquals(View.GONE, a.mUploadImageHolder.getVisibility());

		a.mUsernameEditText.setText(nick());
		a.mNextButton.performClick();
		Intent[] next = new Intent[1];
		// The one-element array lets the lambda keep the intent it found, since a lambda cannot
		// assign a local; polling lets the save finish before CelebPick starts.
		TestSupport.until(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		assertEquals(CelebPickActivity.class.getName(), next[0].getComponent().getClassName());
		assertEquals(CelebPickActivity.Mode.PickOnSignup.ordinal(), next[0].getIntExtra(CelebPickActivity.kIntentKeyMode, -1));
		// The profile read back from the server must carry a profileImage, so the photo was
		// uploaded and not only shown.
		assertFalse(TestSupport.get(FansomeUri.getUserProfile(null)).isNull("profileImage"));
	}

	@Test
	public void pictureThatCannotBeReadShowsTheErrorWithItsCause() throws Exception {
		EnterProfileActivity a = Robolectric.buildActivity(EnterProfileActivity.class).setup().get();
		a.mUploadImageHolder.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent gallery = shadowOf(a).getNextStartedActivityForResult().intent;

		// An empty file named .png cannot be decoded, so the error dialog must carry the decoding
		// failure's cause text.
		File notAnImage = File.createTempFile("picked", ".png");
		shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notAnImage)));
		assertEquals(a.getString(R.string.error_unknown_error, "GetImageUtil failed"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void galleryItemWithoutAPathThatIsNoPictureShowsTheError() throws Exception {
		EnterProfileActivity a = Robolectric.buildActivity(EnterProfileActivity.class).setup().get();
		a.mUploadImageHolder.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent gallery = shadowOf(a).getNextStartedActivityForResult().intent;

		// The gallery gives no file path for the item, only its content.
		Uri picked = Uri.parse("content://gallery.example/picture/7");
		// The cursor answers every column lookup with index 0 and a null string, so asking for the
		// item's file path yields nothing.
		shadowOf(a.getContentResolver()).setCursor(picked, new BaseCursor() {
			public int getColumnIndexOrThrow(String column) { return 0; }
			public boolean moveToFirst() { return true; }
			public String getString(int column) { return null; }
			public void close() { }
		});
		// The registered content stream is empty, so reading the item gives zero bytes and must
		// end in the same error as an unreadable file.
		shadowOf(a.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[0]));
		shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(a.getString(R.string.error_unknown_error, "GetImageUtil failed"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
