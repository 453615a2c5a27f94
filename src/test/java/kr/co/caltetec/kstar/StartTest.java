/*
 * Robolectric tests of LoadActivity. Each test stores a login through TestSupport or LocalData,
 * then starts LoadActivity, with a VIEW link when one is given. It then checks the one activity
 * that LoadActivity opens next. opened polls for the first started intent, then keeps the main
 * looper running for half a second more to show that no second start follows.
 */
package kr.co.caltetec.kstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.widget.TextView;

import java.util.UUID;

import kr.co.caltetec.kstar.model.photo.Article;
import kr.co.caltetec.kstar.ui.CelebPickActivity;
import kr.co.caltetec.kstar.ui.EnterProfileActivity;
import kr.co.caltetec.kstar.ui.PhotoDetailActivity;
import kr.co.caltetec.kstar.ui.RequireLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The start at LoadActivity: sign-in with what is stored, and where it routes to. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** Starts LoadActivity (with the link, if any) and returns the one screen it opens. */
	static Intent start(Uri link) throws Exception {
		// A null link gives an ACTION_VIEW intent with no data, which is the plain start.
		return opened(Robolectric.buildActivity(LoadActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get());
	}

	static Intent opened(Activity a) throws Exception {
		// A one-element array, so the lambda can store the intent it finds.
		final Intent[] next = new Intent[1];
		TestSupport.until(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		// Let a second login, if one went out, come back too: only one screen may open.
		for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end; Thread.sleep(10)) {
			// Sleeping and idling in 10 ms slices lets replies from network threads reach the main
			// looper and run.
			ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
		}
		// A second queued start fails the test here.
		assertNull(shadowOf(a).getNextStartedActivity());
		return next[0];
	}

	static String nick() {
		return "n" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
	}

	@Test
	public void withoutStoredLoginShowsVersionAndOpensLoginScreen() throws Exception {
		Activity a = Robolectric.buildActivity(LoadActivity.class).setup().get();
		assertEquals("v1.0.0 - b1", ((TextView) a.findViewById(R.id.load_version_textview)).getText().toString());
		assertEquals(RequireLoginActivity.class.getName(), opened(a).getComponent().getClassName());
	}

	@Test
	public void storedLoginRoutesByWhatTheProfileLacks() throws Exception {
		// Three stored logins, each replacing the last. With no nickname, LoadActivity opens
		// EnterProfileActivity. With a nickname and false, it opens CelebPickActivity in
		// PickOnSignup mode. With true, it opens MainActivity.
		TestSupport.signIn(null, false);
		assertEquals(EnterProfileActivity.class.getName(), start(null).getComponent().getClassName());

		TestSupport.signIn(nick(), false);
		Intent pick = start(null);
		assertEquals(CelebPickActivity.class.getName(), pick.getComponent().getClassName());
		// The default of -1 makes a missing extra fail, since an ordinal is never negative.
		assertEquals(CelebPickActivity.Mode.PickOnSignup.ordinal(), pick.getIntExtra(CelebPickActivity.kIntentKeyMode, -1));

		TestSupport.signIn(nick(), true);
		assertEquals(MainActivity.class.getName(), start(null).getComponent().getClassName());
	}

	@Test
	public void rejectedLoginPurgesCredentialsAndOpensLoginScreen() throws Exception {
		// The server does not know this random address, and once the login is rejected no
		// credential remains stored.
		LocalData.storeLoginCredential(new Pair<String, String>("nobody-" + UUID.randomUUID() + "@example.com", "pw"));
		assertEquals(RequireLoginActivity.class.getName(), start(null).getComponent().getClassName());
		assertNull(LocalData.getLoginCredential());
	}

	@Test
	public void linkOpensItsArticleAfterSignInAndOtherLinksTheMainScreen() throws Exception {
		TestSupport.signIn(nick(), true);
		// An /article/<id> link opens PhotoDetailActivity with that article. Any other path opens
		// MainActivity with the link as its data.
		Intent detail = start(Uri.parse("http://api.service.example/article/1"));
		assertEquals(PhotoDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("1", ((Article) detail.getParcelableExtra("photo")).id);

		Uri other = Uri.parse("http://api.service.example/pages/embedfaqs");
		Intent main = start(other);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// The link reaches MainActivity unchanged as the intent's data.
		assertEquals(other, main.getData());
	}
}
