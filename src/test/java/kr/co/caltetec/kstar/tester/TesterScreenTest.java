/*
 * Tests for the tester start, switched by system properties the app reads. With
 * LOAD_TEST_ACTIVITY_ON_LOAD set, LoadActivity's setup starts TestActivity. TEST_MEDIA_VIEW picks
 * the post its TestFragment fetches and shows in the media view holder, while TEST_FUTURE makes
 * the fragment show a waiting text and later a result. flagsOff clears all three properties after
 * each test so later tests start normally.
 */
package kr.co.caltetec.kstar.tester;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import kr.co.caltetec.kstar.LoadActivity;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start with the tester flag on (with all flags off, StartTest's normal start runs). */
@RunWith(RobolectricTestRunner.class)
public class TesterScreenTest {

	@After
	public void flagsOff() {
		System.clearProperty("kstar.test.LOAD_TEST_ACTIVITY_ON_LOAD");
		System.clearProperty("kstar.test.TEST_MEDIA_VIEW");
		System.clearProperty("kstar.test.TEST_FUTURE");
	}

	@Test
	public void flagOnStartOpensTesterScreenWhichShowsThePostsMedia() throws Exception {
		// The session kept from an earlier sign-in lets the tester fetch the post.
		TestSupport.signIn(null, false);
		// An empty value is enough to turn the flag on.
		System.setProperty("kstar.test.LOAD_TEST_ACTIVITY_ON_LOAD", "");
		System.setProperty("kstar.test.TEST_MEDIA_VIEW", "1");
		Activity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
		Intent tester = shadowOf(load).getNextStartedActivity();
		assertEquals(TestActivity.class.getName(), tester.getComponent().getClassName());

		// show waits until the media view holder has an item, so the fetch has returned before
		// visibility is checked.
		TestFragment f = show(tester);
		assertEquals(View.VISIBLE, f.mMediaViewHolder.getRootView().getVisibility());
		// The text view is hidden while media is shown.
		assertEquals(View.INVISIBLE, f.mTextView.getVisibility());

		// The seed's post 2 is a YouTube video.
		System.setProperty("kstar.test.TEST_MEDIA_VIEW", "2");
		assertEquals("youtube://video/lunaMV00001", show(tester).mMediaViewHolder.getItem().fileName);
	}

	@Test
	public void futureTestShowsItsWaitingTextThenTheResult() throws Exception {
		System.setProperty("kstar.test.TEST_FUTURE", "");
		TestActivity a = Robolectric.buildActivity(TestActivity.class).setup().get();
		final TestFragment f = (TestFragment) a.getSupportFragmentManager().findFragmentById(R.id.activity_fill_frag_root);
		// The waiting text is already set right after setup.
		assertEquals("Let's get future..", f.mTextView.getText().toString());
		// The result text replaces it only later, so the test polls for it.
		TestSupport.until(() -> f.mTextView.getText().toString().equals("5 seconds later.."));
	}

	static TestFragment show(Intent tester) throws Exception {
		TestActivity a = Robolectric.buildActivity(TestActivity.class, tester).setup().get();
		final TestFragment f = (TestFragment) a.getSupportFragmentManager().findFragmentById(R.id.activity_fill_frag_root);
		// The holder's item is set only when the post fetch returns.
		TestSupport.until(() -> f.mMediaViewHolder.getItem() != null);
		return f;
	}
}
