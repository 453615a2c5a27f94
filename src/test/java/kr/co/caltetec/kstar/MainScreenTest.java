/*
 * Robolectric tests that drive MainActivity against the API server started for the run. Each test
 * signs in a fresh user through TestSupport and starts the activity. It then waits with
 * TestSupport.until for state that arrives over the network, rather than asserting at once. The
 * static helpers find a tab's fragment by its tag, unwrap list adapters, map on-screen rows to
 * their items and fake a finger drag to pull-to-refresh or to page. The height qualifiers decide
 * how many rows fit, and so whether a drag can reach a list's end.
 */
package kr.co.caltetec.kstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.huewu.pla.lib.MultiColumnListView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kr.co.caltetec.kstar.model.celeb.Celeb;
import kr.co.caltetec.kstar.model.photo.Article;
import kr.co.caltetec.kstar.model.photo.ModelViewHolder;
import kr.co.caltetec.kstar.network.FansomeUri;
import kr.co.caltetec.kstar.timeline.MPListableAdapter;
import kr.co.caltetec.kstar.ui.CelebProfileActivity;
import kr.co.caltetec.kstar.ui.CommonMultiColumnListFragment;
import kr.co.caltetec.kstar.ui.PhotoDetailActivity;
import kr.co.caltetec.kstar.ui.SettingFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen: the celeb ranking, the timeline, my profile and the way to the settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class MainScreenTest {

	/**
	 * The nickname is n plus 12 hex digits of a random UUID, so each test signs up a user that no
	 * earlier run has used.
	 */
	static String nick() {
		return "n" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
	}

	static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(KStarApplication.getInstance(), null, false)).setup().get();
	}

	/**
	 * Selecting a navigation item queues a fragment transaction; executing it at once makes that
	 * tab's fragment findable by tag straight after.
	 */
	static void select(MainActivity a, int tab) {
		a.getSupportActionBar().setSelectedNavigationItem(tab);
		a.getSupportFragmentManager().executePendingTransactions();
	}

	/**
	 * Throws NullPointerException while no fragment has that tag, so a tab must be selected before
	 * its part is looked up.
	 */
	static View part(MainActivity a, String tag) {
		return a.getSupportFragmentManager().findFragmentByTag(tag).getView();
	}

	static ListView rankingList(MainActivity a) {
		return ((PullToRefreshListView) part(a, "ranking").findViewById(R.id.main_list)).getRefreshableView();
	}

	/**
	 * The list may wrap its adapter in a HeaderViewListAdapter for headers or footers; unwrapping
	 * gives the MPListableAdapter, whose count and positions hold only the items.
	 */
	@SuppressWarnings("unchecked")
	static <T extends kr.co.caltetec.kstar.model.Model & android.os.Parcelable> MPListableAdapter<T> items(Adapter adapter) {
		return (MPListableAdapter<T>) (adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter);
	}

	/** The rows on screen, by the name (of the celeb) or id (of the article) of their item. */
	static Map<String, View> rows(ViewGroup list) {
		// Only children currently laid out are visited, so an item scrolled off screen is missing
		// from the map. Children whose tag is not a ModelViewHolder, such as headers, are skipped.
		Map<String, View> rows = new HashMap<String, View>();
		for (int i = 0; i < list.getChildCount(); ++i) {
			Object holder = list.getChildAt(i).getTag();
			if (holder instanceof ModelViewHolder) {
				Object item = ((ModelViewHolder<?>) holder).getItem();
				// Any item that is not a Celeb is cast to Article, so this works only for lists of
				// those two kinds.
				rows.put(item instanceof Celeb ? ((Celeb) item).name : ((Article) item).id, list.getChildAt(i));
			}
		}
		return rows;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Sends one down, ten moves and one up, all at x=100. The moves are 50 ms apart and each
	 * covers a tenth of the way: from 50 to 700 the first move is at y=115. The up comes at 600
	 * ms. A downward drag pulls to refresh, and 600 to 0 scrolls toward the end.
	 */
	static void drag(View v, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 10; ++i) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	/**
	 * A view that is removed from the hierarchy counts as not shown, even if its visibility is
	 * still VISIBLE.
	 */
	static boolean shown(View v) {
		return v != null && v.getVisibility() == View.VISIBLE && v.getParent() != null;
	}

	/**
	 * At 800dp the first page of ten does not all fit on screen, so the later drags can reach the
	 * list's end and load page two.
	 */
	@Test
	@Config(qualifiers = "h800dp")
	public void rankingShowsRanksAndFollowMarksReloadsOnPullAndOpensACeleb() throws Exception {
		TestSupport.signIn(nick(), true);
		MainActivity a = start();
		ListView lv = rankingList(a);
		MPListableAdapter<Celeb> ranking = items(lv.getAdapter());
		TestSupport.until(() -> ranking.getCount() == 10);

		assertEquals("Recommended", text(part(a, "ranking"), R.id.category_name));
		assertTrue(text(part(a, "ranking"), R.id.celeb_rank_updated_textview).startsWith("Ranking updated "));
		for (int i = 0; i < 5; ++i) {
			Celeb c = ranking.getItem(i);
			View row = rows(lv).get(c.name);
			// Rank text is the position plus one, and an updown of 0 shows "-". Before celeb 3 is
			// followed below, only celebs 1 and 2 carry the follow mark.
			assertEquals("" + (i + 1), text(row, R.id.cell_celeb_with_rank_rank_textview));
			assertEquals("" + c.score, text(row, R.id.cell_celeb_with_rank_score));
			assertEquals(c.updown == 0 ? "-" : "" + c.updown, text(row, R.id.cell_celeb_with_rank_change_textview));
			assertEquals(c.id.equals("1") || c.id.equals("2") ? View.VISIBLE : View.INVISIBLE,
					row.findViewById(R.id.cell_celeb_with_rank_follow_mark).getVisibility());
		}

		// Followed elsewhere: pulling the list down reloads it and shows the new mark.
		TestSupport.post(FansomeUri.getPostFollowCeleb("3"), new HashMap<String, Object>());
		// A downward drag of 650 pixels from near the top triggers pull-to-refresh.
		drag(part(a, "ranking").findViewById(R.id.main_list), 50, 700);
		// Jia Lin is celeb 3, as the intent extra checked below confirms. The mark appears once
		// the reload comes back.
		TestSupport.until(() -> rows(lv).get("Jia Lin").findViewById(R.id.cell_celeb_with_rank_follow_mark).getVisibility() == View.VISIBLE);

		rows(lv).get("Jia Lin").performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(CelebProfileActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("3", ((Celeb) next.getParcelableExtra(CelebProfileActivity.kIntentKeyCeleb)).id);

		// A page overflows this shorter screen; scrolled to its end, the list appends the second page, down to the seed's 11th celeb.
		TestSupport.until(() -> {
			// The drag is repeated each round, since one drag may not reach the end or may land
			// before the list has settled.
			drag(lv, 600, 0);
			return ranking.getCount() > 10;
		});
		// Exactly 11, so the second page adds one celeb, and that celeb has rank 11.
		assertEquals(11, ranking.getCount());
		assertEquals(11, ranking.getItem(10).rank);
	}

	@Test
	@Config(qualifiers = "h800dp")
	public void aPageWithoutItsListLeavesTheRankingPaging() throws Exception {
		TestSupport.signIn(nick(), true);
		MainActivity a = start();
		ListView lv = rankingList(a);
		MPListableAdapter<Celeb> ranking = items(lv.getAdapter());
		TestSupport.until(() -> ranking.getCount() == 10);

		// The next page is asked of an address whose answer has no list, as an error body has none.
		ranking.setUrl(FansomeUri.getCelebDetail("1"));
		// A toast is the sign that the page without a list was reported.
		TestSupport.until(() -> {
			drag(lv, 600, 0);
			return ShadowToast.shownToastCount() > 0;
		});
		// With the ranking URL back, paging must still work after the failure. The next loop
		// proves it by reaching rank 11.
		ranking.setUrl(FansomeUri.getCelebRanking("recommend"));
		TestSupport.until(() -> {
			drag(lv, 600, 0);
			return ranking.getCount() > 10;
		});
		assertEquals(11, ranking.getItem(10).rank);
	}

	@Test
	public void chosenCategoryReloadsTheRankingAndIsKept() throws Exception {
		TestSupport.signIn(nick(), true);
		MainActivity a = start();
		TestSupport.until(() -> rows(rankingList(a)).size() == 10);

		shadowOf(a).clickMenuItem(R.id.action_category);
		TestSupport.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Index 1 of the category dialog is Singers; choosing it reloads the ranking with that
		// category's three celebs.
		assertEquals("Singers", dialog.getListView().getAdapter().getItem(1));
		shadowOf(dialog).clickOnItem(1);
		TestSupport.until(() -> rows(rankingList(a)).size() == 3 && text(part(a, "ranking"), R.id.category_name).equals("Singers"));
		// The choice is stored as the key "singer". A new MainActivity reads it back, so its first
		// load shows the same three celebs.
		assertEquals("singer", LocalData.getLastSelectedCategory());

		MainActivity again = start();
		TestSupport.until(() -> rows(rankingList(again)).size() == 3);
		assertTrue(rows(rankingList(again)).keySet().containsAll(Arrays.asList("Luna Seo", "Jia Lin", "Taeyang Ko")));
	}

	/**
	 * At 470dp a page of ten photos overflows the screen. The eleven photos posted for celeb 5 are
	 * one more than a page, so the eleventh needs a second page.
	 */
	@Test
	@Config(qualifiers = "h470dp")
	public void timelinePagesThroughFollowedCelebsPhotosAndOpensOne() throws Exception {
		TestSupport.signIn(nick(), false);
		TestSupport.post(FansomeUri.getPostFollowCeleb("5"), new HashMap<String, Object>());
		for (int i = 0; i < 11; ++i) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("attachLink", "youtube://video/tl" + i);
			TestSupport.post(FansomeUri.getPostPhoto("5"), params);
		}
		MainActivity a = start();
		select(a, 1);
		MultiColumnListView grid = (MultiColumnListView) part(a, "timeline").findViewById(R.id.main_list);
		MPListableAdapter<Article> timeline = items(grid.getAdapter());
		TestSupport.until(() -> timeline.getCount() == 10);

		TestSupport.until(() -> {
			drag(grid, 1000, 0);
			return timeline.getCount() > 10;
		});
		for (int i = 0; i < timeline.getCount(); ++i) {
			// Every item across both pages belongs to celeb 5, the celeb followed above.
			assertEquals("5", timeline.getItem(i).celeb.id);
		}

		Article first = timeline.getItem(0);
		rows(grid).get(first.id).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(PhotoDetailActivity.class.getName(), next.getComponent().getClassName());
		// The clicked article reaches PhotoDetailActivity in the "photo" extra.
		assertEquals(first.id, ((Article) next.getParcelableExtra("photo")).id);
	}

	@Test
	public void myProfileAndSettingsOpenFromTheMainScreen() throws Exception {
		String nickname = nick();
		TestSupport.signIn(nickname, true);
		MainActivity a = start();
		select(a, 2);
		// The header takes this user's nickname only after the profile request answers, so the
		// test waits for it.
		TestSupport.until(() -> text(part(a, "myProfile"), R.id.my_profile_header_username_textview).equals(nickname));

		shadowOf(a).clickMenuItem(R.id.action_settings);
		// Settings is started for a result, so it is read from the for-result queue and not from
		// getNextStartedActivity.
		Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(SettingFragmentActivity.class.getName(), settings.getComponent().getClassName());
	}

	/** The receivers registered for the app's local events (LocalEventManager), all actions together. */
	static int receivers() throws Exception {
		// LocalBroadcastManager offers no count, so its private map is read by reflection. This
		// ties the helper to the support library's field name.
		Field f = LocalBroadcastManager.class.getDeclaredField("mReceivers");
		f.setAccessible(true);
		return ((Map<?, ?>) f.get(LocalBroadcastManager.getInstance(KStarApplication.getInstance()))).size();
	}

	/** Each part's view made again (as on a return from the back stack) leaves no receiver behind once the screen is gone. */
	@Test
	public void partsWhoseViewIsMadeAgainLeaveNoReceiverBehind() throws Exception {
		TestSupport.signIn(nick(), true);
		// Counted before the activity exists, so receivers that other code has already registered
		// cancel out.
		int before = receivers();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(KStarApplication.getInstance(), null, false)).setup();
		select(c.get(), 1);
		select(c.get(), 2);
		FragmentManager fm = c.get().getSupportFragmentManager();
		// Detaching and attaching each fragment destroys and remakes its view. The count can only
		// return to its starting value if every receiver registered with a view is unregistered
		// with it.
		for (String tag : new String[] { "ranking", "timeline", "myProfile" }) {
			fm.beginTransaction().detach(fm.findFragmentByTag(tag)).commit();
			fm.beginTransaction().attach(fm.findFragmentByTag(tag)).commit();
			fm.executePendingTransactions();
		}
		c.pause().stop().destroy();
		assertEquals(before, receivers());
		// The parts' first pages, asked for again and now never delivered, would hold their URLs back.
		TestSupport.freshRequestQueue();
	}

	@Test
	public void emptyTimelineShowsItsLayoutAndAFailedFirstPageOffersRetry() throws Exception {
		TestSupport.signIn(nick(), false);
		MainActivity a = start();
		select(a, 1);
		// An empty timeline hides the list layout with INVISIBLE rather than GONE, and it shows
		// the empty text.
		TestSupport.until(() -> part(a, "timeline").findViewById(R.id.content_list_layout).getVisibility() == View.INVISIBLE);
		assertTrue(shown(part(a, "timeline").findViewById(R.id.empty_timeline_text)));
		// A celeb followed since: a refresh brings its photos, shown in place of the empty layout.
		TestSupport.post(FansomeUri.getPostFollowCeleb("1"), new HashMap<String, Object>());
		((CommonMultiColumnListFragment<?>) a.getSupportFragmentManager().findFragmentByTag("timeline")).refreshListableList();
		// The refresh brings celeb 1's photos, so the grid's item count rises above zero.
		TestSupport.until(() -> items(((MultiColumnListView) part(a, "timeline").findViewById(R.id.main_list)).getAdapter()).getCount() > 0);
		assertEquals(View.VISIBLE, part(a, "timeline").findViewById(R.id.content_list_layout).getVisibility());
		assertFalse(part(a, "timeline").findViewById(R.id.empty_timeline_text).isShown());

		// APP_SERVER_HOST is static and shared by all tests, so the finally restores it even when
		// the wait throws. Port 1 has nothing listening, so the connection fails.
		String host = AppConfig.APP_SERVER_HOST;
		MainActivity failed;
		try {
			// Nothing listens there: the first page fails as with no network.
			AppConfig.APP_SERVER_HOST = "http://127.0.0.1:1";
			failed = start();
			TestSupport.until(() -> shown(part(failed, "ranking").findViewById(R.id.error_textview)));
		} finally {
			AppConfig.APP_SERVER_HOST = host;
		}
		assertEquals("Could not load the list. Tap to retry.", text(part(failed, "ranking"), R.id.error_textview));
		// The retry succeeds with the host restored, so the retried request's URL is built from
		// the host again at that time.
		part(failed, "ranking").findViewById(R.id.retry_view).performClick();
		TestSupport.until(() -> rows(rankingList(failed)).size() == 10);
		// Once rows load, the error text view is taken out of the hierarchy, not only hidden.
		assertNull(part(failed, "ranking").findViewById(R.id.error_textview));
		// A failed first page keeps the screen open, unlike a 403.
		assertFalse(failed.isFinishing());
	}
}
