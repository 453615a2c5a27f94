package kr.co.caltetec.kstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import kr.co.caltetec.kstar.network.FansomeUri;
import kr.co.caltetec.kstar.ui.NewsListActivity;
import kr.co.caltetec.kstar.ui.SignupEmailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The session cookie, the 403 path that ends every screen and starts over, and API URLs. */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

	@Test
	public void sessionFromTheReplyIsSentAndWithoutItA403FinishesScreensAndRestartsLoad() throws Exception {
		TestSupport.freshRequestQueue();
		String id = TestSupport.signIn(null, false);
		// Only the name=value part of the reply's Set-Cookie is kept, and it names this user.
		assertTrue(LocalData.getLoginCookie(), LocalData.getLoginCookie().matches("sid=[0-9a-f]+"));
		assertEquals(id, TestSupport.get(FansomeUri.getUserProfile(null)).getString("id"));

		LocalData.purgeLoginCookie();
		Activity plain = Robolectric.buildActivity(SignupEmailActivity.class,
				new Intent().putExtra(SignupEmailActivity.kIntentKeyMode, 0)).setup().get();
		// Its news list loads without a session: the server answers 403.
		Activity list = Robolectric.buildActivity(NewsListActivity.class).setup().get();
		TestSupport.until(() -> list.isFinishing());
		assertTrue(plain.isFinishing());

		Intent load = shadowOf(KStarApplication.getInstance()).getNextStartedActivity();
		assertEquals(LoadActivity.class.getName(), load.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, load.getFlags());
		Robolectric.buildActivity(LoadActivity.class, load).create();
		assertEquals("Your session has expired. Please log in again.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nicknameCheckSendsTheNameEncodedOnce() throws Exception {
		// FansomeUri encodes the name; buildAPIUrl must append it as it is.
		String name = "Luna 서 " + System.nanoTime();
		assertEquals(name, TestSupport.get(FansomeUri.getCheckUsername(name)).getString("username"));
	}
}
