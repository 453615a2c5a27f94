/*
 * Tests for a celeb's profile, its fan ranking and followers screens, and the photo lists, run
 * against the API. Helpers sign in fresh users, and read or post straight to the API with the
 * login cookie, both to set up state and to check what the screens sent. Screens are built with
 * Robolectric, and part waits until the hosted list fragment has loaded its first page. Tests that
 * stop the shared Volley request queue, to catch a screen mid-fetch, restart it in a finally block
 * so the pending and later requests are served.
 */
package kr.co.caltetec.kstar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.android.volley.RequestQueue;
import com.google.common.base.Strings;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kr.co.caltetec.kstar.AppConfig;
import kr.co.caltetec.kstar.KStarApplication;
import kr.co.caltetec.kstar.LocalData;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.RequestContextManager;
import kr.co.caltetec.kstar.TestSupport;
import kr.co.caltetec.kstar.Util;
import kr.co.caltetec.kstar.model.KStarUser;
import kr.co.caltetec.kstar.model.KStarUserWithRanking;
import kr.co.caltetec.kstar.model.LocalEventManager;
import kr.co.caltetec.kstar.model.MemDB;
import kr.co.caltetec.kstar.model.celeb.Celeb;
import kr.co.caltetec.kstar.model.photo.Article;
import kr.co.caltetec.kstar.network.CustomPostRequest;
import kr.co.caltetec.kstar.network.FansomeUri;
import kr.co.caltetec.kstar.timeline.MPListableAdapter;
import kr.co.caltetec.kstar.ui.upload.UploadPhotoActivity;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** A celeb's profile with following, its fan ranking and followers, and the photo lists. */
@RunWith(RobolectricTestRunner.class)
public class CelebScreensTest {

	/**
	 * 'n' plus 12 hex characters of a random UUID, so each test signs up users of its own.
	 */
	static String nick() {
		return "n" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
	}

	static Context ctx() {
		return KStarApplication.getInstance();
	}

	/** Reads the API replacement directly as the signed-in user. */
	static JSONObject api(String path) throws Exception {
		// Sends the stored login cookie so replies are as seen by the signed-in user, including
		// fields such as isFollowing.
		HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.buildAPIUrl(path)).openConnection();
		c.setRequestProperty("Cookie", LocalData.getLoginCookie());
		// HttpURLConnection's getInputStream throws on error codes, so status 400 and above reads
		// the error stream and still parses its body as JSON.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new JSONObject(IOUtils.toString(in, "UTF-8"));
		}
	}

	/** A celeb as a list (the ranking, a profile's celebs) holds it: read through MemDB. */
	static Celeb listed(String id) throws Exception {
		// Reads through MemDB's reader, while the other helpers and tests use Util.readJSONObject.
		return MemDB.getInstance().readValue(api(FansomeUri.getCelebDetail(id)), Celeb.class);
	}

	static KStarUser user(String id) throws Exception {
		return Util.readJSONObject(api(FansomeUri.getUserProfile(id)), KStarUser.class);
	}

	/** Uploads a small PNG for the celeb as the signed-in user; returns the new post's id. */
	static String upload(String celebId) throws Exception {
		File png = File.createTempFile("upl", ".png");
		// Writes the fixed image bytes to a temp file. Flag 0 is Base64.DEFAULT.
		FileUtils.writeByteArrayToFile(png, Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+P+/HgAFhAJ/wlseKgAAAABJRU5ErkJggg==", 0));
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("attachments", CustomPostRequest.FileAttachment.ImageFromMedia(Uri.fromFile(png)));
		// The reply's data.id is the new post's id.
		return TestSupport.post(FansomeUri.getPostPhoto(celebId), p).getJSONObject("data").getString("id");
	}

	static <A extends Activity> A open(Class<A> type, Intent intent) {
		// setup takes the activity through create, start and resume, and makes it visible.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The list part the screen hosts, once its first page is in. */
	@SuppressWarnings("unchecked")
	static <F extends CommonMultiColumnListFragment<?>> F part(final Activity a) throws Exception {
		final android.support.v4.app.FragmentActivity fa = (android.support.v4.app.FragmentActivity) a;
		// The fragment is looked up again on each poll, since it may not exist yet or may be
		// replaced. The wait ends only when its adapter exists and hasBeenLoaded is true.
		TestSupport.until(() -> {
			CommonMultiColumnListFragment<?> f = (CommonMultiColumnListFragment<?>) fa.getSupportFragmentManager().findFragmentById(R.id.activity_fill_frag_root);
			return f != null && f.mListAdapter != null && f.mListAdapter.hasBeenLoaded();
		});
		return (F) fa.getSupportFragmentManager().findFragmentById(R.id.activity_fill_frag_root);
	}

	/** The number the followers button shows above its label. */
	static int followers(CelebProfileFragment f) {
		// Splits on any whitespace, line breaks included. For example "12\nFollowers" gives "12",
		// parsed as 12.
		return Integer.parseInt(f.mFollowersButton.getText().toString().split("\\s")[0]);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Taps the row the list part makes for the position, as the list would show it. */
	static Intent tap(Activity a, CommonMultiColumnListFragment<?> f, int position) {
		// Builds a fresh row view for the position and clicks it. The activity it started is read
		// from the activity's shadow.
		f.mListAdapter.getView(position, null, f.mFrameView).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	static void drag(View v, float fromY, float toY) {
		// One time base, so every event belongs to the same gesture.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 10; ++i) {
			// Ten moves 50 ms apart. From 400 to 0 these land at 360, 320 and so on down to 0.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
		}
		// Held still before letting go, so the list comes to rest without a fling.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_MOVE, 100, toY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1600, MotionEvent.ACTION_UP, 100, toY, 0));
		// Runs the work the scroll posted to the main thread, such as loading a page or
		// refreshing.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void profileOpenedByIdShowsHeaderRankersAndOfficialPhotos() throws Exception {
		// Signs up two users. The second, me, is signed in when the profile opens and is expected
		// in the my-rank row.
		TestSupport.signIn(nick(), true);
		String me = nick();
		TestSupport.signIn(me, true);
		CelebProfileActivity a = open(CelebProfileActivity.class, CelebProfileActivity.createIntent(ctx(), "1"));
		CelebProfileFragment f = part(a);

		Celeb c = f.mCeleb;
		assertEquals("Luna Seo", f.mCelebNameTextView.getText().toString());
		// A left drawable on the name shows exactly when the celeb's rank is 3 or better.
		assertEquals(c.rank <= 3, f.mCelebNameTextView.getCompoundDrawables()[0] != null);
		assertEquals(a.getString(R.string.new_ranking_prefix, c.rank), f.mRankingTextView.getText().toString());
		assertEquals("Singer. Debut album 'Moonlight' (2012).", f.mProfileTextView.getText().toString());
		// The top fan may be another test's user, who set no nickname: that shows as no text.
		assertEquals(Strings.nullToEmpty(c.firstRanker.nickname), text(f.mMasterRankerView, R.id.fan_ranking_cell_name_textview));
		assertEquals(View.VISIBLE, f.mMyRankView.getVisibility());
		assertEquals(me, text(f.mMyRankView, R.id.fan_ranking_cell_name_textview));
		assertEquals(c.numFollowers, followers(f));
		// The main and cover images arrive asynchronously, after the list has loaded.
		TestSupport.until(() -> f.mMainImageView.getDrawable() != null && f.mCoverImageView.getDrawable() != null);
		assertTrue(f.mListAdapter.getCount() > 0);
		// Every photo on the profile belongs to celeb 1.
		for (int i = 0; i < f.mListAdapter.getCount(); ++i) {
			assertEquals("1", f.mListAdapter.getItem(i).celeb.id);
		}

		assertEquals(PhotoDetailActivity.class.getName(), tap(a, f, 0).getComponent().getClassName());
		f.mMasterRankerView.performClick();
		assertEquals(c.firstRanker.id, ((KStarUser) shadowOf(a).getNextStartedActivity().getParcelableExtra(UserProfileActivity.kIntentExtraKeyUser)).id);
		f.mFanRankingLayout.performClick();
		assertEquals(FanRankingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		f.mFollowersButton.performClick();
		assertEquals(FollowersActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		f.mPhotosButton.performClick();
		assertEquals(PhotoListActivity.Mode.PhotosOfCeleb, shadowOf(a).getNextStartedActivity().getSerializableExtra(PhotoListActivity.kIntentKeyMode));
		// A menu item carrying the add-photo id is passed straight to onOptionsItemSelected,
		// without inflating a real menu.
		a.onOptionsItemSelected(new ActionMenuItem(a, 0, R.id.action_add_photo, 0, 0, ""));
		Intent upload = shadowOf(a).getNextStartedActivity();
		assertEquals(UploadPhotoActivity.class.getName(), upload.getComponent().getClassName());
		assertEquals("1", upload.getStringExtra(UploadPhotoActivity.kIntentKeyCelebId));
	}

	@Test
	public void profileRecreatedWhileTheCelebIsFetchedFetchesItAgain() throws Exception {
		TestSupport.signIn(nick(), false);
		RequestQueue queue = RequestContextManager.getRequestContext().getRequestQueue();
		// A stopped queue keeps the celeb fetch pending, so the recreate below happens before it
		// returns.
		queue.stop();
		ActivityController<CelebProfileActivity> c;
		try {
			c = Robolectric.buildActivity(CelebProfileActivity.class, CelebProfileActivity.createIntent(ctx(), "1")).setup();
			c.recreate();
		} finally {
			queue.start();
		}
		// part waits on the recreated activity, so the name showing means the new fragment fetched
		// the celeb itself.
		CelebProfileFragment f = part(c.get());
		assertEquals("Luna Seo", f.mCelebNameTextView.getText().toString());
	}

	@Test
	public void addPhotoWhileTheCelebIsFetchedUploadsForItsId() throws Exception {
		TestSupport.signIn(nick(), false);
		RequestQueue queue = RequestContextManager.getRequestContext().getRequestQueue();
		queue.stop();
		CelebProfileActivity a;
		try {
			a = open(CelebProfileActivity.class, CelebProfileActivity.createIntent(ctx(), "1"));
			// Add-photo is chosen before the celeb has arrived, so the celeb id "1" can only come
			// from the intent.
			a.onOptionsItemSelected(new ActionMenuItem(a, 0, R.id.action_add_photo, 0, 0, ""));
			assertEquals("1", shadowOf(a).getNextStartedActivity().getStringExtra(UploadPhotoActivity.kIntentKeyCelebId));
		} finally {
			queue.start();
		}
		// Waits for the load after the restart, so the screen's pending request completes within
		// this test.
		part(a);
	}

	/** The follow button flips at once, the follower count follows, and the server has it after. */
	@Test
	public void followAndUnfollowFlipAtOnceAndTheCountFollows() throws Exception {
		TestSupport.signIn(nick(), false);
		// A one-element counter the anonymous receiver can increment. Exactly one change broadcast
		// is expected per follow.
		final int[] changes = new int[1];
		LocalEventManager.registerReceiverForCelebFollowingListMayChanged(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				changes[0]++;
			}
		});
		// Passes the Celeb object rather than an id, and keeps its follower count to compare
		// against.
		Celeb c = listed("3");
		int n = c.numFollowers;
		CelebProfileActivity a = open(CelebProfileActivity.class, CelebProfileActivity.createIntent(ctx(), c));
		final CelebProfileFragment f = part(a);
		assertEquals(a.getString(R.string.do_follow), f.mFollowButton.getText().toString());

		f.mFollowButton.performClick();
		// Label and count change at once, before any reply. The toast and the server check then
		// confirm the request went through.
		assertEquals(a.getString(R.string.do_unfollow), f.mFollowButton.getText().toString());
		assertEquals(n + 1, followers(f));
		// The toast uses a custom view, so its text is read from R.id.text inside it.
		TestSupport.until(() -> ShadowToast.getLatestToast() != null);
		assertEquals(a.getString(R.string.celeb_followed_successfully), text(ShadowToast.getLatestToast().getView(), R.id.text));
		assertEquals(1, changes[0]);
		assertTrue(api(FansomeUri.getCelebDetail("3")).getBoolean("isFollowing"));

		f.mFollowButton.performClick();
		assertEquals(a.getString(R.string.do_follow), f.mFollowButton.getText().toString());
		assertEquals(n, followers(f));
		// Waits for the second toast, from the unfollow.
		TestSupport.until(() -> ShadowToast.shownToastCount() == 2);
		assertEquals(a.getString(R.string.celeb_unfollowed_successfully), text(ShadowToast.getLatestToast().getView(), R.id.text));
		assertFalse(api(FansomeUri.getCelebDetail("3")).getBoolean("isFollowing"));
	}

	@Test
	public void followThatFailsIsRolledBack() throws Exception {
		TestSupport.signIn(nick(), false);
		// Celeb 4's JSON with its id replaced by "404" plus nanoTime, an id the server has no
		// celeb for, so the follow request fails.
		JSONObject json = api(FansomeUri.getCelebDetail("4")).put("id", "404" + System.nanoTime());
		Celeb gone = MemDB.getInstance().readValue(json, Celeb.class);
		CelebProfileActivity a = open(CelebProfileActivity.class, CelebProfileActivity.createIntent(ctx(), gone));
		// Read directly rather than through part.
		final CelebProfileFragment f = (CelebProfileFragment) a.getSupportFragmentManager().findFragmentById(R.id.activity_fill_frag_root);

		f.mFollowButton.performClick();
		assertEquals(a.getString(R.string.do_unfollow), f.mFollowButton.getText().toString());
		assertEquals(json.getInt("numFollowers") + 1, followers(f));
		// After the failure the label returns to follow, the count drops back to numFollowers and
		// the toast reads "Celeb not found.".
		TestSupport.until(() -> f.mFollowButton.getText().toString().equals(a.getString(R.string.do_follow)));
		assertFalse(gone.isFollowing);
		assertEquals(json.getInt("numFollowers"), followers(f));
		assertEquals("Celeb not found.", ShadowToast.getTextOfLatestToast());
	}

	/** My own row is appended below the loaded rankers only when I am not among them. */
	@Test
	public void fanRankingAppendsMyRankOnlyWhenIAmNotAmongTheRankers() throws Exception {
		// Signs up two users. The second, me, follows nothing yet.
		TestSupport.signIn(nick(), true);
		String me = TestSupport.signIn(nick(), false);
		Celeb c = Util.readJSONObject(api(FansomeUri.getCelebDetail("2")), Celeb.class);
		FanRankingActivity a = open(FanRankingActivity.class, FanRankingActivity.createIntent(ctx(), c));
		FanRankingFragment f = part(a);
		MPListableAdapter<KStarUserWithRanking> rows = f.mListAdapter;
		int count = rows.getCount();
		assertEquals(c.numFollowers, f.mNumUser);
		// With me not ranked, the rows end with a holder row and then my own row, which has rank
		// -1.
		assertTrue(rows.getItem(count - 2).isHolder());
		assertEquals(me, rows.getItem(count - 1).id);
		assertEquals(-1, rows.getItem(count - 1).rank);
		for (int i = 0; i < count - 2; ++i) {
			assertFalse(me.equals(rows.getItem(i).id));
		}
		assertEquals(rows.getItem(0).id, ((KStarUser) tap(a, f, 0).getParcelableExtra(UserProfileActivity.kIntentExtraKeyUser)).id);

		// Followed, liked and commented on one of its posts: ranked above the fans who did nothing.
		TestSupport.post(FansomeUri.getPostFollowCeleb("2"), new HashMap<String, Object>());
		String post = api(FansomeUri.getOfficialPhotosOfCeleb("2")).getJSONArray("list").getJSONObject(0).getString("id");
		TestSupport.post(FansomeUri.getLikePhoto(post), new HashMap<String, Object>());
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("comment", "Great");
		TestSupport.post(FansomeUri.getPostCommentToPhoto(post), p);
		a = open(FanRankingActivity.class, FanRankingActivity.createIntent(ctx(), c));
		f = part(a);
		rows = f.mListAdapter;
		int mine = 0;
		for (int i = 0; i < rows.getCount(); ++i) {
			// Reopened, the list has no holder row and lists me exactly once.
			assertFalse(rows.getItem(i).isHolder());
			if (me.equals(rows.getItem(i).id)) mine++;
		}
		assertEquals(1, mine);
	}

	@Test
	public void followersShowInFourColumnsWithTheCountInTheTitle() throws Exception {
		String me = TestSupport.signIn(nick(), true);
		Celeb c = Util.readJSONObject(api(FansomeUri.getCelebDetail("2")), Celeb.class);
		FollowersActivity a = open(FollowersActivity.class, FollowersActivity.createIntent(ctx(), c));
		FollowersFragment f = part(a);
		assertEquals(4, f.mColumnNum);
		// The title is set asynchronously to the followers title, a space and the count, for
		// example "Followers 7".
		TestSupport.until(() -> a.mTitleTextView.getText().toString().equals(a.getString(R.string.followers_title) + " " + c.numFollowers));
		// The user just signed up with the flag true is listed first.
		assertEquals(me, f.mListAdapter.getItem(0).id);
		assertEquals(me, ((KStarUser) tap(a, f, 0).getParcelableExtra(UserProfileActivity.kIntentExtraKeyUser)).id);
	}

	@Test
	public void photoListsCountPageRefreshDropDeletedPhotosAndOpenOne() throws Exception {
		String ownerNick = nick();
		String owner = TestSupport.signIn(ownerNick, false);
		String[] ids = new String[12];
		// Eleven uploads fill ids[0] to ids[10]. ids[11] is filled later.
		for (int i = 0; i < 11; ++i) ids[i] = upload("5");
		// Liking ids[0] makes it the only photo in the LikedByOther list.
		TestSupport.post(FansomeUri.getLikePhoto(ids[0]), new HashMap<String, Object>());

		final PhotoListActivity a = open(PhotoListActivity.class, PhotoListActivity.createIntent(ctx(), user(owner), PhotoListActivity.Mode.UploadedByOther));
		final CommonMultiColumnListFragment<Article> f = part(a);
		assertEquals(2, f.mColumnNum);
		// The first page holds 10 photos, newest first, so ids[10] is at position 0 and ids[0] is
		// left for the next page.
		assertEquals(10, f.mListAdapter.getCount());
		assertEquals(ids[10], f.mListAdapter.getItem(0).id);
		// The title ends with the total count, 11.
		assertEquals(a.getString(R.string.user_profile_uploaded_title, ownerNick) + " 11", a.mTitleTextView.getText().toString());

		// Drags upward at most 8 times, stopping once the next page arrives. That page appends the
		// oldest upload, ids[0], as item 10.
		for (int i = 0; i < 8 && f.mListAdapter.getCount() == 10; ++i) {
			drag(f.mMultiListView, 400, 0);
		}
		TestSupport.until(() -> f.mListAdapter.getCount() == 11);
		assertEquals(ids[0], f.mListAdapter.getItem(10).id);

		Article deleted = f.mListAdapter.getItem(3);
		// The local deletion event removes the photo from the adapter without a reload, taking the
		// count from 11 to 10.
		LocalEventManager.notifyPhotoDeletion(deleted);
		ShadowLooper.idleMainLooper();
		assertEquals(10, f.mListAdapter.getCount());
		assertEquals(-1, f.mListAdapter.getPosition(deleted));

		ids[11] = upload("5");
		f.mMultiListView.scrollTo(0, 0);
		// Dragging down from the top refreshes the list. The server still has all 11 earlier
		// uploads plus the new one, since the deletion was only local, so the title ends with "
		// 12".
		drag(f.mMultiListView, 0, 600);
		TestSupport.until(() -> a.mTitleTextView.getText().toString().endsWith(" 12"));
		assertEquals(ids[11], f.mListAdapter.getItem(0).id);
		Intent open = tap(a, f, 0);
		assertEquals(PhotoDetailActivity.class.getName(), open.getComponent().getClassName());
		// The tapped photo is passed as the "photo" extra.
		assertEquals(ids[11], ((Article) open.getParcelableExtra("photo")).id);

		PhotoListActivity liked = open(PhotoListActivity.class, PhotoListActivity.createIntent(ctx(), user(owner), PhotoListActivity.Mode.LikedByOther));
		CommonMultiColumnListFragment<Article> likedPart = part(liked);
		assertEquals(1, likedPart.mListAdapter.getCount());
		assertEquals(ids[0], likedPart.mListAdapter.getItem(0).id);

		Celeb c = Util.readJSONObject(api(FansomeUri.getCelebDetail("5")), Celeb.class);
		PhotoListActivity fans = open(PhotoListActivity.class, PhotoListActivity.createIntent(ctx(), c, PhotoListActivity.Mode.PhotosOfCeleb));
		CommonMultiColumnListFragment<Article> fansPart = part(fans);
		// The celeb's photo list also starts with the newest upload.
		assertEquals(ids[11], fansPart.mListAdapter.getItem(0).id);
		assertTrue(fans.mTitleTextView.getText().toString().startsWith(c.name + " "));
		fans.onOptionsItemSelected(new ActionMenuItem(fans, 0, R.id.action_add_photo, 0, 0, ""));
		// Add-photo on the celeb's list uploads for that celeb's id, "5".
		assertEquals("5", shadowOf(fans).getNextStartedActivity().getStringExtra(UploadPhotoActivity.kIntentKeyCelebId));
	}
}
