/*
 * Robolectric tests of PhotoDetailActivity and its fragment, run over real HTTP against the API
 * server. Before each test a RequestQueue subclass that records every added request in sent is
 * started and written by reflection into RequestContextManager's static context; after it the
 * queue is stopped, the context nulled and the record cleared, so only server data carries over
 * between tests. Helpers create posts and comments through TestSupport.post, read server state
 * with api and article, open the screen from an Article or an intent and wait in shown until it
 * has loaded. Each test signs in as the role it needs, acts through views, menus and dialogs, then
 * checks both the screen and the server.
 */
package kr.co.caltetec.kstar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
import kr.co.caltetec.kstar.model.MemDB;
import kr.co.caltetec.kstar.model.photo.Article;
import kr.co.caltetec.kstar.model.photo.ModelViewHolder;
import kr.co.caltetec.kstar.model.photo.RequestContext;
import kr.co.caltetec.kstar.network.CustomPostRequest;
import kr.co.caltetec.kstar.network.FansomeUri;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowToast;

/** The photo detail screen's jobs, against the API replacement. */
@RunWith(RobolectricTestRunner.class)
public class PhotoDetailTest {

	/** Every request the app queues, so reports that nobody answers visibly can be checked. */
	static final List<Request<?>> sent = new ArrayList<Request<?>>();
	/**
	 * Per-test queue; openPending stops it to hold the screen's first fetch back, and the recreate
	 * and rotate tests start it again.
	 */
	RequestQueue mQueue;

	@Before
	public void recordRequests() throws Exception {
		// NoCache sends every request to the network, so repeated fetches see current server
		// state; overriding add records each request before the real queue takes it.
		mQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack())) {
			@Override
			public <T> Request<T> add(Request<T> request) {
				sent.add(request);
				return super.add(request);
			}
		};
		mQueue.start();
		// Writes the private static sRequestContext, so requests the app makes during the test go
		// through this recording queue.
		setRequestContext(new RequestContext(mQueue));
	}

	@After
	public void stopQueue() throws Exception {
		// The queue's threads are stopped first; since sent is static, clearing it keeps counts
		// such as commentRequests to the current test.
		mQueue.stop();
		setRequestContext(null);
		sent.clear();
	}

	static void setRequestContext(RequestContext context) throws Exception {
		Field f = RequestContextManager.class.getDeclaredField("sRequestContext");
		f.setAccessible(true);
		f.set(null, context);
	}

	/**
	 * A request counts when its URL ends with the stat-report path and its body, decoded as UTF-8,
	 * contains "type=" plus the given type; for example reported("share") looks for "type=share".
	 */
	static boolean reported(String type) throws Exception {
		for (Request<?> r : sent) {
			if (r.getUrl().endsWith(FansomeUri.getStatReport()) && new String(r.getBody(), "UTF-8").contains("type=" + type)) {
				return true;
			}
		}
		return false;
	}

	/** Reads the API replacement directly, as the signed-in user, to check what a job left there. */
	public static JSONObject api(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.buildAPIUrl(path)).openConnection();
		c.setRequestProperty("Cookie", LocalData.getLoginCookie());
		// Codes of 400 and up are read from the error stream, so a failed call still parses to
		// JSON; the deletion test reads a 404 code this way.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new JSONObject(IOUtils.toString(in, "UTF-8"));
		}
	}

	/** An article as a list keeps it: read through MemDB, where screens share one instance per id. */
	public static Article article(String id) throws Exception {
		// Because the result is the shared instance, tests can poll its fields, as the like test
		// polls doesLike, to see updates a screen makes.
		return MemDB.getInstance().readValue(api(FansomeUri.getPhotoDetail(id)), Article.class);
	}

	/** Posts to celeb 5 as the signed-in user: a PNG from the image host, or a YouTube link. */
	static Article post(String youtubeId) throws Exception {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("content", "Post " + UUID.randomUUID());
		// A non-null id becomes an attachLink; otherwise an image is copied from the image host to
		// a temp file and attached from that file.
		if (youtubeId != null) {
			p.put("attachLink", "youtube://video/" + youtubeId);
		} else {
			File png = File.createTempFile("upload", ".png");
			FileUtils.copyURLToFile(new URL(AppConfig.IMAGE_SERVER_HOST + "/images/c5-profile.png"), png);
			p.put("attachments", CustomPostRequest.FileAttachment.ImageFromMedia(Uri.fromFile(png)));
		}
		// The post reply holds data.id; the article is then re-read through article() so counts
		// and flags come from the server.
		return article(TestSupport.post(FansomeUri.getPostPhoto("5"), p).getJSONObject("data").getString("id"));
	}

	static void comment(Article a, String text) throws Exception {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("comment", text);
		TestSupport.post(FansomeUri.getPostCommentToPhoto(a.id), p);
	}

	/** Opens the article as another screen would hand it on: through a Parcel. */
	static PhotoDetailActivity open(Article a) throws Exception {
		Parcel p = Parcel.obtain();
		a.writeToParcel(p, 0);
		// Rewinds to the start so createFromParcel reads what writeToParcel wrote; without it the
		// read would begin after the written data.
		p.setDataPosition(0);
		return open(PhotoDetailActivity.createIntent(KStarApplication.getInstance(), Article.CREATOR.createFromParcel(p)));
	}

	static PhotoDetailActivity open(Intent intent) throws Exception {
		return shown(Robolectric.buildActivity(PhotoDetailActivity.class, intent).setup().get());
	}

	/** Waits until the screen shows its post and its comments. */
	static PhotoDetailActivity shown(final PhotoDetailActivity a) throws Exception {
		// Waits for the fragment, a loaded comment adapter and a non-empty writer comment; posts
		// made by post() always have content, so the last check shows the post itself arrived.
		TestSupport.until(() -> a.mFragment != null && a.mFragment.mListAdapter != null
				&& a.mFragment.mListAdapter.hasBeenLoaded() && a.mFragment.mWriterComment.getText().length() > 0);
		return a;
	}

	/** Scrolls the comments up to the list's top, below the header, and returns the index'th row. */
	static View commentRow(PhotoDetailActivity a, int index) {
		// Selecting the position equal to the header count puts the first comment at the top;
		// idling the looper lets the list lay out before its visible holders are read.
		a.mFragment.mSingleListView.setSelection(a.mFragment.mSingleListView.getHeaderViewsCount());
		ShadowLooper.idleMainLooper();
		List<ModelViewHolder<kr.co.caltetec.kstar.model.photo.Comment>> rows = a.mFragment.getAllVisibleViewHolders();
		return rows.get(index).getRootView();
	}

	static void confirm() {
		// Idling before lets the dialog show, idling after lets the positive button's handler run.
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Depth-first search that checks the view itself before its children and returns the first
	 * match, or null when the tree holds none.
	 */
	public static <V extends View> V find(View v, Class<V> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				V found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static Intent started(PhotoDetailActivity a) {
		// Each call takes the next launched intent off the shadow's record, and gives null when
		// none is left, which the translate test relies on.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void viewByIdShowsThePostAndMarksItsNewsRead() throws Exception {
		// The author posts, a second user comments, and the author logs back in with the saved
		// credential, so the comment leaves a news item at the top of the author's list.
		TestSupport.signIn(null, false);
		Pair<String, String> author = LocalData.getLoginCredential();
		Article post = post(null);
		TestSupport.signIn(null, false);
		comment(post, "First!");
		TestSupport.logIn(author.first, author.second);
		final String newsId = api(FansomeUri.getNews()).getJSONArray("list").getJSONObject(0).getString("id");

		// Opens by post id and news id, so the screen fetches the post itself and has a news item
		// to mark.
		PhotoDetailActivity a = open(PhotoDetailActivity.createIntent(KStarApplication.getInstance(), post.id, newsId));
		PhotoDetailFragment f = a.mFragment;
		assertEquals(post.content, f.mWriterComment.getText().toString());
		assertEquals("Sora Yoon", f.mCelebNameTextView.getText().toString());
		assertEquals("0", f.mLikeButton.getText().toString());
		assertEquals("Comments 1", f.mCommentHeaderTextView.getText().toString());
		assertEquals("First!", f.mListAdapter.getItem(0).comment);
		// Marking the news read happens after the screen shows, so the server is polled until the
		// item's isChecked is true.
		TestSupport.until(() -> api(FansomeUri.getNews()).getJSONArray("list").getJSONObject(0).getBoolean("isChecked"));
	}

	@Test
	public void linkWithoutExtrasShowsItsPost() throws Exception {
		TestSupport.signIn(null, false);
		// A view intent with the web link and no extras: the screen must find the article from the
		// link's path alone.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.APP_SERVER_HOST + "/article/1"),
				KStarApplication.getInstance(), PhotoDetailActivity.class);
		assertEquals("Rehearsal today!", open(link).mFragment.mWriterComment.getText().toString());
	}

	/** Opens the post by id while its fetch is held back in the queue. */
	ActivityController<PhotoDetailActivity> openPending(Article post) {
		// Stopping the queue holds back the fetch that setup starts, so the recreate and rotation
		// below happen while it is pending.
		mQueue.stop();
		return Robolectric.buildActivity(PhotoDetailActivity.class,
				PhotoDetailActivity.createIntent(KStarApplication.getInstance(), post.id)).setup();
	}

	@Test
	public void recreatedWhileThePostIsFetchedFetchesItAgain() throws Exception {
		TestSupport.signIn(null, false);
		Article post = post(null);
		ActivityController<PhotoDetailActivity> c = openPending(post);
		c.recreate();
		mQueue.start();
		assertEquals(post.content, shown(c.get()).mFragment.mWriterComment.getText().toString());
	}

	@Test
	public void rotatedWhileThePostIsFetchedShowsItAfterwards() throws Exception {
		TestSupport.signIn(null, false);
		Article post = post(null);
		ActivityController<PhotoDetailActivity> c = openPending(post);
		// Adding the land qualifier and then calling configurationChange delivers a rotation to
		// the running activity, unlike recreate above.
		RuntimeEnvironment.setQualifiers("+land");
		c.configurationChange();
		mQueue.start();
		assertEquals(post.content, shown(c.get()).mFragment.mWriterComment.getText().toString());
	}

	@Test
	public void likeFromButtonAndUnlikeFromMenuUpdateTheSharedArticle() throws Exception {
		TestSupport.signIn(null, false);
		final Article post = post(null);
		PhotoDetailActivity a = open(post);

		// The like count goes 0 to 1 and back to 0; both the shared Article and the button text
		// must follow, and the server must end unliked.
		a.mFragment.mLikeButton.performClick();
		TestSupport.until(() -> post.doesLike);
		assertEquals(1, post.likesCount);
		assertEquals("1", a.mFragment.mLikeButton.getText().toString());

		shadowOf(a).clickMenuItem(R.id.action_like);
		TestSupport.until(() -> !post.doesLike);
		assertEquals(0, post.likesCount);
		assertEquals("0", a.mFragment.mLikeButton.getText().toString());
		assertFalse(api(FansomeUri.getPhotoDetail(post.id)).getBoolean("doesLike"));
	}

	@Test
	public void commentIsPostedOnceAndListedWhileABlankOneIsDropped() throws Exception {
		TestSupport.signIn(null, false);
		final PhotoDetailActivity a = open(post(null));

		a.mFragment.mCommentEditText.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A comment of only spaces is dropped without any request, so the count stays 0 without
		// waiting.
		find(dialog.getWindow().getDecorView(), EditText.class).setText("   ");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(0, commentRequests());

		a.mFragment.mCommentEditText.performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Surrounding spaces are trimmed: " Nice photo " is listed as "Nice photo".
		find(dialog.getWindow().getDecorView(), EditText.class).setText(" Nice photo ");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.until(() -> a.mFragment.mListAdapter.getCount() == 1);
		assertEquals("Nice photo", a.mFragment.mListAdapter.getItem(0).comment);
		assertEquals("Comments 1", a.mFragment.mCommentHeaderTextView.getText().toString());
		assertEquals("Comment posted.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, commentRequests());
	}

	static int commentRequests() {
		int n = 0;
		for (Request<?> r : sent) {
			// Counts POSTs whose URL ends with /comment; after one blank and one real comment the
			// test expects exactly 1, so a second send would show as 2.
			n += r.getMethod() == Request.Method.POST && r.getUrl().endsWith("/comment") ? 1 : 0;
		}
		return n;
	}

	@Test
	public void commentDeletionIsOfferedToItsWriterAndThePermissionAndDeletesAfterConfirming() throws Exception {
		// One user posts and a second comments, keeping the commenter's credential for logging
		// back in.
		TestSupport.signIn(null, false);
		Article post = post(null);
		TestSupport.signIn(null, false);
		Pair<String, String> writer = LocalData.getLoginCredential();
		comment(post, "mine");

		TestSupport.signIn(null, false);
		// A third user sees no delete button on the comment, while the commenter sees it.
		assertEquals(View.GONE, commentRow(open(post), 0).findViewById(R.id.comment_delete).getVisibility());
		TestSupport.logIn(writer.first, writer.second);
		assertEquals(View.VISIBLE, commentRow(open(post), 0).findViewById(R.id.comment_delete).getVisibility());

		TestSupport.signInAdmin();
		// The admin opens a copy re-read from the server so the comment is included, deletes it
		// and confirms.
		final PhotoDetailActivity a = open(article(post.id));
		commentRow(a, 0).findViewById(R.id.comment_delete).performClick();
		confirm();
		TestSupport.until(() -> a.mFragment.mListAdapter.getCount() == 0);
		assertEquals("Comments 0", a.mFragment.mCommentHeaderTextView.getText().toString());
		assertEquals("Comment deleted.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, api(FansomeUri.getCommentsListOfPhoto(post.id)).getJSONArray("list").length());
	}

	@Test
	public void postDeletionIsOfferedToItsAuthorAndThePermissionAndLeavesTheLists() throws Exception {
		TestSupport.signIn(null, false);
		Pair<String, String> author = LocalData.getLoginCredential();
		final Article post = post(null);
		// The author's profile becomes the KStarUser that the uploaded-by-me list needs.
		KStarUser me = Util.readJSONObject(api(FansomeUri.getUserProfile(null)), KStarUser.class);

		TestSupport.signIn(null, false);
		// Another user gets no delete right on the post; the admin does.
		assertFalse(open(post).mCanDeletePhoto);
		TestSupport.signInAdmin();
		assertTrue(open(post).mCanDeletePhoto);

		TestSupport.logIn(author.first, author.second);
		// The list is loaded with the one post first, so deleting from the detail screen must
		// empty an already shown list, 1 to 0.
		final PhotoListActivity list = Robolectric.buildActivity(PhotoListActivity.class,
				PhotoListActivity.createIntent(KStarApplication.getInstance(), me, PhotoListActivity.Mode.UploadedByMe)).setup().get();
		TestSupport.until(() -> list.mFragment.mListAdapter.getCount() == 1);
		final PhotoDetailActivity a = open(post);
		assertTrue(a.mMenuDelete.isVisible());
		shadowOf(a).clickMenuItem(R.id.action_delete);
		confirm();
		TestSupport.until(() -> a.isFinishing());
		assertEquals("Photo deleted.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, list.mFragment.mListAdapter.getCount());
		// After deletion the detail call answers with code 404 in its JSON body.
		assertEquals(404, api(FansomeUri.getPhotoDetail(post.id)).getInt("code"));
	}

	@Test
	public void shareSendsTheWebLinkAndReportsIt() throws Exception {
		TestSupport.signIn(null, false);
		PhotoDetailActivity a = open(article("1"));
		shadowOf(a).clickMenuItem(R.id.action_share);
		// Share launches a chooser wrapping ACTION_SEND whose text holds the celeb's name and the
		// content and ends with the article's web link.
		Intent chooser = started(a);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		String link = AppConfig.APP_SERVER_HOST + "/article/1";
		assertTrue(text, text.contains("Luna Seo") && text.contains("Rehearsal today!") && text.endsWith(link));
		// The shared link must answer 200, and a share stat report must have been queued.
		assertEquals(200, ((HttpURLConnection) new URL(link).openConnection()).getResponseCode());
		assertTrue(reported("share"));
	}

	@Test
	public void saveDownloadsTheOriginalThenScansItAndCancelStopsIt() throws Exception {
		TestSupport.signIn(null, false);
		final Article photo = article("1");
		PhotoDetailActivity a = open(photo);
		// A long click on the media asks whether to save; confirm() accepts.
		a.mFragment.mMediaViewHolder.getRootView().performLongClick();
		confirm();
		TestSupport.until(() -> "Photo saved.".equals(ShadowToast.getTextOfLatestToast()));
		List<Intent> broadcasts = shadowOf(KStarApplication.getInstance()).getBroadcastIntents();
		// The last broadcast is the media scan request for the saved file.
		Intent scan = broadcasts.get(broadcasts.size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		File saved = new File(scan.getData().getPath());
		assertEquals("KStar", saved.getParentFile().getName());
		assertTrue(saved.getName().endsWith(".png"));
		// The saved file must match, byte for byte, a fresh download of the original photo link.
		assertTrue(FileUtils.contentEquals(saved, download(photo.getOriginalPhotoLink())));

		// The broadcast count before the cancelled save; it must not grow, so no scan follows a
		// cancel.
		int scans = broadcasts.size();
		// The download waits until the dialog is cancelled: the local server answers too fast to race.
		PausedExecutorService background = new PausedExecutorService();
		// Background AsyncTask work now waits in the paused executor until runAll, so the cancel,
		// the looper idle, the work and the final idle run in that order.
		ShadowPausedAsyncTask.overrideExecutor(background);
		shadowOf(a).clickMenuItem(R.id.action_save_photo);
		ShadowDialog.getLatestDialog().cancel();
		ShadowLooper.idleMainLooper();
		background.runAll();
		ShadowLooper.idleMainLooper();
		assertEquals("Saving cancelled.", ShadowToast.getTextOfLatestToast());
		assertEquals(scans, shadowOf(KStarApplication.getInstance()).getBroadcastIntents().size());
		// After cancelling, the fragment no longer holds a saving task.
		assertNull(a.mFragment.mCurrentSavingTask);
	}

	/**
	 * Downloads into a temp file, used as the reference for the byte comparison.
	 */
	static File download(String link) throws Exception {
		File f = File.createTempFile("original", ".png");
		FileUtils.copyURLToFile(new URL(link), f);
		return f;
	}

	@Test
	public void youtubePostOpenedByIdPlaysInTheOverlayAndItsReferenceOpensTheApp() throws Exception {
		TestSupport.signIn(null, false);
		// A random video id ties the overlay text, reference text and launched link to this post
		// alone.
		String video = "v" + UUID.randomUUID().toString().substring(0, 8);
		Article post = post(video);
		PhotoDetailActivity a = open(PhotoDetailActivity.createIntent(KStarApplication.getInstance(), post.id));

		assertEquals(View.VISIBLE, a.findViewById(R.id.overlay_container).getVisibility());
		assertEquals("YouTube " + video, find(a.findViewById(R.id.overlay_video_view), TextView.class).getText().toString());
		// The player, pinned to the top, covers the media view alone: the celeb's name comes under it.
		View media = a.mFragment.mMediaViewHolder.getRootView();
		// Polls until layout gives the media view a height equal to the player's; it then sits at
		// top 0 and the celeb name row begins at its bottom.
		TestSupport.until(() -> media.getHeight() > 0 && media.getHeight() == a.findViewById(R.id.overlay_video_view).getHeight());
		assertEquals(0, media.getTop());
		assertEquals(media.getBottom(), a.mFragment.mCelebNameRootView.getTop());
		// Showing the video sends a video stat report, and the save menu is hidden for a video
		// post.
		assertTrue(reported("video"));
		assertFalse(a.mMenuSavePhoto.isVisible());

		assertEquals(View.VISIBLE, a.mFragment.mReferenceSection.getVisibility());
		assertEquals("YouTube video " + video, a.mFragment.mReferenceTextView.getText().toString());
		a.mFragment.mReferenceSection.performClick();
		Intent app = started(a);
		assertEquals(Intent.ACTION_VIEW, app.getAction());
		// Tapping the reference opens the video through the vnd.youtube: scheme with the video id.
		assertEquals("vnd.youtube:" + video, app.getDataString());
	}

	@Test
	public void sourceWriterCelebAndCommenterOpenTheirScreensAndTheMediaTheFullView() throws Exception {
		TestSupport.signIn(null, false);
		PhotoDetailActivity a = open(article("1"));
		PhotoDetailFragment f = a.mFragment;
		// The seed article's source link opens its original page; writer and celeb name both open
		// the celeb profile with id "1", and the media opens the full viewer.
		assertEquals(View.VISIBLE, f.mLinkToAppTextView.getVisibility());
		f.mLinkToAppTextView.performClick();
		assertEquals("http://instagram.example/p/luna1", started(a).getDataString());
		f.mWriterRootView.performClick();
		assertEquals("1", started(a).getStringExtra(CelebProfileActivity.kIntentKeyCelebId));
		f.mCelebNameRootView.performClick();
		assertEquals("1", started(a).getStringExtra(CelebProfileActivity.kIntentKeyCelebId));
		f.mMediaViewHolder.getRootView().performClick();
		assertEquals(PhotoViewerActivity.class.getName(), started(a).getComponent().getClassName());
		// The seed's official YouTube and Twitter posts open their own video and status.
		a = open(article("2"));
		a.mFragment.mLinkToAppTextView.performClick();
		assertEquals("vnd.youtube:lunaMV00001", started(a).getDataString());
		a = open(article("3"));
		a.mFragment.mLinkToAppTextView.performClick();
		assertEquals("twitter://status?status_id=1", started(a).getDataString());

		// signIn returns the new user's id, so the author's and the commenter's profile extras can
		// be matched to the users who acted.
		String authorId = TestSupport.signIn(null, false);
		Article post = post(null);
		String writerId = TestSupport.signIn(null, false);
		comment(post, "hi");
		a = open(post);
		a.mFragment.mWriterRootView.performClick();
		assertEquals(authorId, ((KStarUser) started(a).getParcelableExtra(UserProfileActivity.kIntentExtraKeyUser)).id);
		commentRow(a, 0).performClick();
		assertEquals(writerId, ((KStarUser) started(a).getParcelableExtra(UserProfileActivity.kIntentExtraKeyUser)).id);
	}

	@Test
	public void translateIsOfferedOnlyWithThePermission() throws Exception {
		TestSupport.signIn(null, false);
		Article post = post(null);
		comment(post, "annyeong");
		PhotoDetailActivity a = open(post);
		// Without the permission, long clicks on the post and a comment launch nothing, so started
		// gives null.
		a.mFragment.mWriterComment.performLongClick();
		commentRow(a, 0).performLongClick();
		assertNull(started(a));

		TestSupport.signInAdmin();
		a = open(post);
		a.mFragment.mWriterComment.performLongClick();
		// With the admin permission, a long click opens the translate page with the text and a
		// target language of en; a comment's long click does the same with its own text.
		Uri uri = started(a).getData();
		assertEquals("translate.google.com", uri.getHost());
		assertEquals(post.content, uri.getQueryParameter("text"));
		assertEquals("en", uri.getQueryParameter("tl"));
		commentRow(a, 0).performLongClick();
		assertEquals("annyeong", started(a).getData().getQueryParameter("text"));
	}
}
