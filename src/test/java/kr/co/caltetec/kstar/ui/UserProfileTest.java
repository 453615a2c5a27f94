/*
 * Checks the user profile screen both as another user's page and as my own tab on the main screen,
 * plus the news list and the followed-celeb list, against the server TestSupport talks to. Each
 * test first builds server state by signing in as one or more users and posting to FansomeUri
 * endpoints, then signs in as the viewer, opens the screen and waits with TestSupport.until for
 * its loads. The last signIn decides whose eyes the screen sees through, so the order of sign-ins
 * in each test matters. Shared helpers come from CelebScreensTest; main, mine, text, editText and
 * background are the local ones.
 */
package kr.co.caltetec.kstar.ui;

import static kr.co.caltetec.kstar.ui.CelebScreensTest.api;
import static kr.co.caltetec.kstar.ui.CelebScreensTest.ctx;
import static kr.co.caltetec.kstar.ui.CelebScreensTest.nick;
import static kr.co.caltetec.kstar.ui.CelebScreensTest.part;
import static kr.co.caltetec.kstar.ui.CelebScreensTest.tap;
import static kr.co.caltetec.kstar.ui.CelebScreensTest.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import kr.co.caltetec.kstar.AppConfig;
import kr.co.caltetec.kstar.LocalData;
import kr.co.caltetec.kstar.MainActivity;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.TestSupport;
import kr.co.caltetec.kstar.model.KStarUser;
import kr.co.caltetec.kstar.model.LocalEventManager;
import kr.co.caltetec.kstar.model.News;
import kr.co.caltetec.kstar.model.celeb.Celeb;
import kr.co.caltetec.kstar.model.photo.Article;
import kr.co.caltetec.kstar.network.FansomeUri;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Another user's profile, my profile on the main screen, and the news list. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {

	/**
	 * setup runs the activity through create, start and resume; returning the controller lets a
	 * test pause and resume it later.
	 */
	static ActivityController<MainActivity> main() {
		return Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(ctx(), null, false)).setup();
	}

	/** My profile, the main screen's third part, once my profile and my celebs are in. */
	static UserProfileFragment mine(MainActivity a) throws Exception {
		// Index 2 picks the third navigation item; idling the main looper lets the fragment
		// transaction commit before the lookup by the tag "myProfile".
		a.getSupportActionBar().setSelectedNavigationItem(2);
		ShadowLooper.idleMainLooper();
		final UserProfileFragment f = (UserProfileFragment) a.getSupportFragmentManager().findFragmentByTag("myProfile");
		// The wait needs both the celeb list loaded and a non-empty name, so the assertions that
		// follow do not race either load.
		TestSupport.until(() -> f.mListAdapter.hasBeenLoaded() && f.mMyUsernameTextView.getText().length() > 0);
		return f;
	}

	static String text(TextView v) {
		return v.getText().toString();
	}

	/**
	 * Depth-first search that returns the first EditText at or below v, or null if there is none;
	 * it finds the dialog's input without knowing its id.
	 */
	static EditText editText(View v) {
		if (v instanceof EditText) return (EditText) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); ++i) {
			EditText e = editText(((ViewGroup) v).getChildAt(i));
			if (e != null) return e;
		}
		return null;
	}

	static int background(View v) {
		// Compares backgrounds by the drawable resource they were made from, which is how the read
		// and unread news rows are told apart.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void anotherUsersProfileShowsThemAndOpensTheirPhotosAndCelebs() throws Exception {
		String name = nick();
		// The profile's owner sets a message and likes the photo upload("4") returns, and only
		// then does a new viewer sign in.
		String other = TestSupport.signIn(name, true);
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("message", "Hi there");
		TestSupport.post(FansomeUri.getUpdateProfile(), p);
		TestSupport.post(FansomeUri.getLikePhoto(upload("4")), new HashMap<String, Object>());
		TestSupport.signIn(nick(), false);

		KStarUser u = CelebScreensTest.user(other);
		UserProfileActivity a = CelebScreensTest.open(UserProfileActivity.class, UserProfileActivity.createIntent(ctx(), u));
		final UserProfileFragment f = part(a);
		// The posting count is the last thing waited on; the other fields are asserted as already
		// loaded.
		TestSupport.until(() -> text(f.mPostingButton).equals("Uploaded 1"));
		assertEquals(name, text((TextView) a.getSupportActionBar().getCustomView()));
		assertEquals(name, text(f.mMyUsernameTextView));
		assertEquals("Hi there", text(f.mMyMessageTextView));
		assertEquals("Liked 1", text(f.mLikeButton));
		// On another user's page both the message edit button and the news section are hidden.
		assertEquals(View.GONE, f.mModifyMessageButton.getVisibility());
		assertEquals(View.GONE, f.getView().findViewById(R.id.news_layout).getVisibility());
		assertEquals("Following stars 2", text(f.mFollowingCelebHeaderTextView));
		// Two items and no holder row at index 0, unlike my own list, so position 0 is the celeb
		// "2".
		assertEquals(2, f.mListAdapter.getCount());
		assertEquals("2", f.mListAdapter.getItem(0).id);
		assertEquals("1", f.mListAdapter.getItem(1).id);

		f.mPostingButton.performClick();
		// getNextStartedActivity removes the intent it returns, so the next call sees only what
		// the like button starts.
		Intent uploaded = shadowOf(a).getNextStartedActivity();
		assertEquals(PhotoListActivity.Mode.UploadedByOther, uploaded.getSerializableExtra(PhotoListActivity.kIntentKeyMode));
		assertEquals(other, ((KStarUser) uploaded.getParcelableExtra(PhotoListActivity.kIntentKeyOwner)).id);
		f.mLikeButton.performClick();
		assertEquals(PhotoListActivity.Mode.LikedByOther, shadowOf(a).getNextStartedActivity().getSerializableExtra(PhotoListActivity.kIntentKeyMode));
		assertEquals("2", ((Celeb) tap(a, f, 0).getParcelableExtra(CelebProfileActivity.kIntentKeyCeleb)).id);
	}

	@Test
	public void myProfileEditsMyMessageAndPhoto() throws Exception {
		String name = nick();
		TestSupport.signIn(name, true);
		MainActivity a = main().get();
		UserProfileFragment f = mine(a);
		assertEquals(name, text(f.mMyUsernameTextView));
		assertEquals(View.VISIBLE, f.mModifyMessageButton.getVisibility());

		f.mModifyMessageButton.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The new text is typed into the dialog's input and confirmed; idling the looper shows it
		// on screen before the server confirms with a toast.
		editText(dialog.getWindow().getDecorView()).setText("New message");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("New message", text(f.mMyMessageTextView));
		TestSupport.until(() -> a.getString(R.string.user_profile_message_updated).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("New message", api(FansomeUri.getUserProfile(null)).getString("message"));

		f.mMyProfileImageView.performClick();
		// Item 1 of the photo menu starts a pick for a result, as the next assertion checks.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File png = File.createTempFile("pick", ".png");
		// The picked file holds a real PNG fetched from the image server, so the upload sends
		// valid image bytes.
		FileUtils.copyURLToFile(new URL(AppConfig.IMAGE_SERVER_HOST + "/images/c2-profile.png"), png);
		// The pick result is handed back with the file's URI as its data, as a gallery returns it.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		TestSupport.until(() -> a.getString(R.string.user_profile_photo_updated).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(api(FansomeUri.getUserProfile(null)).isNull("profileImage"));
	}

	/** The badge counts my unread news, and goes to zero once the news list has loaded. */
	@Test
	public void newsListShowsReadAndUnreadOpensThePostAndClearsTheBadge() throws Exception {
		// The owner uploads photo 1, a second user likes it and then comments on it, and the owner
		// logs back in with the saved credentials, leaving two unread news items.
		TestSupport.signIn(nick(), true);
		Pair<String, String> me = LocalData.getLoginCredential();
		String photo = upload("1");
		TestSupport.signIn(nick(), false);
		TestSupport.post(FansomeUri.getLikePhoto(photo), new HashMap<String, Object>());
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("comment", "Nice one");
		TestSupport.post(FansomeUri.getPostCommentToPhoto(photo), p);
		TestSupport.logIn(me.first, me.second);

		MainActivity a = main().get();
		final UserProfileFragment f = mine(a);
		// The badge becomes visible only after my profile's news count has loaded; 2 is the like
		// plus the comment.
		TestSupport.until(() -> f.mAlarmBadgeTextView.getVisibility() == View.VISIBLE);
		assertEquals("2", text(f.mAlarmBadgeTextView));

		f.mNewsButton.performClick();
		NewsListActivity n = CelebScreensTest.open(NewsListActivity.class, shadowOf(a).getNextStartedActivity());
		NewsListFragment list = part(n);
		ShadowLooper.idleMainLooper();
		// Opening the list and letting it load hides the badge in the profile fragment, which is
		// still alive under the new activity.
		assertEquals(View.INVISIBLE, f.mAlarmBadgeTextView.getVisibility());
		assertEquals(2, list.mListAdapter.getCount());
		// Item 0 is the comment, posted after the like at item 1.
		News comment = list.mListAdapter.getItem(0);
		assertTrue(comment.message.endsWith("commented on your photo."));
		// getSubText wraps the comment text in curly quotation marks.
		assertEquals("\u201cNice one\u201d", comment.getSubText());
		assertTrue(list.mListAdapter.getItem(1).message.endsWith("liked your photo."));
		// Each row is built with no view to reuse, so row0 and row1 are separate views whose
		// backgrounds can be checked on their own.
		View row0 = list.mListAdapter.getView(0, null, list.mFrameView);
		View row1 = list.mListAdapter.getView(1, null, list.mFrameView);
		assertEquals(R.drawable.selectable_news_unread, background(row0));

		// A tap opens the photo, marks the item checked and switches only that row to the read
		// background; the server's news count then falls from 2 to 1.
		row0.performClick();
		Intent open = shadowOf(n).getNextStartedActivity();
		assertEquals(photo, ((Article) open.getParcelableExtra("photo")).id);
		assertTrue(comment.isChecked);
		assertEquals(R.drawable.selectable_news_read, background(row0));
		assertEquals(R.drawable.selectable_news_unread, background(row1));
		TestSupport.until(() -> api(FansomeUri.getUserProfile(null)).getInt("newsCount") == 1);
	}

	@Test
	public void manageCelebsOpensThePickAndMyCelebsReloadAfterAChange() throws Exception {
		TestSupport.signIn(nick(), true);
		ActivityController<MainActivity> c = main();
		final UserProfileFragment f = mine(c.get());
		// Three items: the holder row at index 0 and the two followed celebs; the header counts
		// only the celebs.
		assertEquals(3, f.mListAdapter.getCount());
		assertEquals("Following stars 2", text(f.mFollowingCelebHeaderTextView));
		assertTrue(f.mListAdapter.getItem(0).isHolder());

		Intent pick = tap(c.get(), f, 0);
		assertEquals(CelebPickActivity.class.getName(), pick.getComponent().getClassName());
		// The mode travels as an int ordinal; -1 is the default, so a missing extra would fail the
		// assertion.
		assertEquals(CelebPickActivity.Mode.ModifyCurrent.ordinal(), pick.getIntExtra(CelebPickActivity.kIntentKeyMode, -1));

		// What the pick screen does on Next: the new list goes to the server and the event out.
		Map<String, Object> p = new HashMap<String, Object>();
		// Following only celeb "3" replaces the list of two with a list of one.
		p.put("celebs", "3");
		TestSupport.post(FansomeUri.getPostMultiCelebFollow(), p);
		LocalEventManager.notifyCelebFollowingListMayChanged();
		ShadowLooper.idleMainLooper();
		// Pausing and resuming the activity after the event gives the fragment its chance to
		// reload; the wait then expects the holder plus celeb "3" and a header of 1.
		c.pause().resume();
		TestSupport.until(() -> f.mListAdapter.getCount() == 2 && text(f.mFollowingCelebHeaderTextView).equals("Following stars 1"));
		assertTrue(f.mListAdapter.getItem(0).isHolder());
		assertEquals("3", f.mListAdapter.getItem(1).id);
	}

	/** A page of my celebs without its list, as an error body has none, shows no count; the next loads. */
	@Test
	public void aPageWithoutItsListShowsNoCountAndMyCelebsLoadAgain() throws Exception {
		TestSupport.signIn(nick(), true);
		final UserProfileFragment f = mine(main().get());
		// The celeb detail endpoint returns no "list", so the header shows no number; setting the
		// URL back with null loads my own list again.
		f.mListAdapter.setUrl(FansomeUri.getCelebDetail("1"));
		f.mListAdapter.refresh();
		TestSupport.until(() -> text(f.mFollowingCelebHeaderTextView).equals("Following stars"));
		f.mListAdapter.setUrl(FansomeUri.getFollowingCelebList(null));
		f.mListAdapter.refresh();
		TestSupport.until(() -> text(f.mFollowingCelebHeaderTextView).equals("Following stars 2"));
	}
}
