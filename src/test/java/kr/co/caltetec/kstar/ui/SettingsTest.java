/*
 * Robolectric tests of SettingFragmentActivity's rows, each building a fresh activity through
 * start() and working its rows through confirm() and choose(). confirm taps a row and presses the
 * positive button of the latest dialog, idling the main looper before and after so the dialog
 * shows and its handler runs; choose taps a row, reads the checked item, then picks one unless
 * given a negative index. The Facebook active session is static and reset after every test, and
 * tests that change AppConfig's static hosts restore them in finally blocks.
 */
package kr.co.caltetec.kstar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.facebook.Session;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kr.co.caltetec.kstar.AppConfig;
import kr.co.caltetec.kstar.LoadActivity;
import kr.co.caltetec.kstar.LocalData;
import kr.co.caltetec.kstar.MainActivity;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.TestSupport;
import kr.co.caltetec.kstar.network.FansomeUri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The settings: Facebook, push option, photo quality, log out and the developer rows. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@After
	public void forgetFacebookSession() {
		// The active session is process-wide static, so clearing it keeps a session opened in one
		// test out of the next.
		Session.setActiveSession(null);
	}

	static SettingFragmentActivity start() {
		return Robolectric.buildActivity(SettingFragmentActivity.class).setup().get();
	}

	static String text(Activity a, int row, int id) {
		// Finds the row first and then the TextView by id inside it, since rows share the same
		// child ids such as title and summary.
		return ((TextView) a.findViewById(row).findViewById(id)).getText().toString();
	}

	/** Taps the row and then the OK of the confirmation it asks for. */
	static void confirm(Activity a, int row) {
		a.findViewById(row).performClick();
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Taps the row and picks an item of the list it shows; returns the item checked before. */
	static int choose(Activity a, int row, int item) {
		a.findViewById(row).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Read before clicking, so it reports the choice already stored; a negative item only
		// reads.
		int checked = d.getListView().getCheckedItemPosition();
		if (item >= 0) shadowOf(d).clickOnItem(item);
		return checked;
	}

	@Test
	public void facebookConnectsThroughTheSignInStandInAndDisconnects() throws Exception {
		// signIn returns the new user's id, compared below with the user the Facebook token signs
		// in as.
		String me = TestSupport.signIn(null, false);
		SettingFragmentActivity a = start();
		assertEquals("Connect Facebook", text(a, R.id.setting_facebook, R.id.title));

		confirm(a, R.id.setting_facebook);
		// Connecting finishes asynchronously, so the row title is polled until it flips.
		TestSupport.until(() -> text(a, R.id.setting_facebook, R.id.title).equals("Disconnect Facebook"));
		assertTrue(LocalData.getFacebookAuthenticated());
		// The server got the token: signing in with it is signing in as this user.
		Map<String, Object> login = new HashMap<String, Object>();
		login.put("mode", "facebook");
		login.put("accessToken", Session.getActiveSession().getAccessToken());
		// Polled, which allows the account link to reach the server after the title has already
		// changed.
		TestSupport.until(() -> TestSupport.post(FansomeUri.getFacebookAuth(), login).getJSONObject("user").getString("id").equals(me));

		// Disconnecting is checked right after confirming, with no wait: title back, flag off,
		// token gone.
		confirm(a, R.id.setting_facebook);
		assertEquals("Connect Facebook", text(a, R.id.setting_facebook, R.id.title));
		assertFalse(LocalData.getFacebookAuthenticated());
		assertNull(Session.getActiveSession().getAccessToken());
	}

	@Test
	public void pushOptionIsKeptAndSent() throws Exception {
		TestSupport.freshRequestQueue();
		TestSupport.signIn(null, false);
		SettingFragmentActivity a = start();
		// The push row starts on item 1; picking item 2 stores no-push and a disabled user
		// setting, and reopening then shows item 2 checked.
		assertEquals(1, choose(a, R.id.setting_push_option, 2));
		assertEquals(LocalData.PushOption.PushOptionNoPush, LocalData.getPushOption());
		assertEquals(LocalData.USER_PUSH_SETTING_DISABLED, LocalData.getUserPushSetting());
		// Sent: the server registered the device with it.
		TestSupport.until(() -> LocalData.getDeviceId() != null);
		assertEquals(2, choose(a, R.id.setting_push_option, -1));
	}

	@Test
	public void photoQualityIsKept() throws Exception {
		SettingFragmentActivity a = start();
		// The photo row starts on item 1; item 0 stores MAXIMIZE_QUALITY and is checked when
		// reopened.
		assertEquals(1, choose(a, R.id.setting_photo_policy, 0));
		assertEquals(LocalData.ImageRequestPolicy.MAXIMIZE_QUALITY, LocalData.getImageRequestPolicy());
		assertEquals(0, choose(a, R.id.setting_photo_policy, -1));
	}

	@Test
	public void logoutPurgesTheLoginAndRestartsTheAppAtLoadActivity() throws Exception {
		TestSupport.signIn(null, true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Settings is opened from the main menu, and its intent is kept so the settings result can
		// later be handed back to main.
		shadowOf(main).clickMenuItem(R.id.action_settings);
		ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
		SettingFragmentActivity a = Robolectric.buildActivity(SettingFragmentActivity.class, settings.intent).setup().get();
		// An opened session gives logout one to close.
		Session.openActiveSession(a, true, null);
		TestSupport.until(() -> Session.getActiveSession().isOpened());

		String host = AppConfig.APP_SERVER_HOST;
		try {
			// Nothing listens there: the logout fails and the screen stays, without its progress.
			AppConfig.APP_SERVER_HOST = "http://127.0.0.1:1";
			confirm(a, R.id.setting_logout);
			// The progress dialog is taken right after confirming; waiting until it hides shows
			// the failed logout was handled.
			Dialog progress = ShadowDialog.getLatestDialog();
			TestSupport.until(() -> !progress.isShowing());
		} finally {
			AppConfig.APP_SERVER_HOST = host;
		}
		// After the failed logout the screen stays open and the credential is kept.
		assertFalse(a.isFinishing());
		assertNotNull(LocalData.getLoginCredential());

		confirm(a, R.id.setting_logout);
		Dialog progress = ShadowDialog.getLatestDialog();
		// The successful logout finishes the screen after hiding its progress, removes the
		// credential and cookie, closes the session and sets RESULT_OK.
		TestSupport.until(() -> a.isFinishing());
		assertFalse(progress.isShowing());
		assertNull(LocalData.getLoginCredential());
		assertEquals("", LocalData.getLoginCookie());
		assertTrue(Session.getActiveSession().isClosed());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

		// Handing that result back to main makes it start LoadActivity and finish itself.
		shadowOf(main).receiveResult(settings.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		assertEquals(LoadActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void developerRowsShowTheVersionAndSwitchTheServer() throws Exception {
		// Without the admin permission the server row is GONE.
		assertEquals(View.GONE, start().findViewById(R.id.setting_apiserver).getVisibility());

		// The admin permission makes the developer rows visible.
		LocalData.setUserPermissions(Arrays.asList("admin"));
		SettingFragmentActivity a = start();
		assertEquals("v1.0.0 - b1", text(a, R.id.setting_version, R.id.summary));
		assertEquals(AppConfig.APP_SERVER_HOST, text(a, R.id.setting_apiserver, R.id.summary));
		a.findViewById(R.id.setting_apiserver).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The server dialog reuses the row's title.
		assertEquals(text(a, R.id.setting_apiserver, R.id.title), shadowOf(d).getTitle().toString());

		// Picking an endpoint and starting LoadActivity rewrite these static hosts, so they are
		// saved here and restored in finally.
		String[] hosts = { AppConfig.APP_SERVER_HOST, AppConfig.IMAGE_SERVER_HOST, AppConfig.BLOG_SERVER_HOST };
		try {
			// Production2, a name that resolves nowhere here; never the Developer endpoint.
			assertEquals(LocalData.ServerEndpoint.Production2.getAPIServerAddress(), d.getListView().getAdapter().getItem(3));
			shadowOf(d).clickOnItem(3);
			// Choosing an endpoint stores it, then finishes the screen with a result asking the
			// app to restart.
			assertTrue(a.isFinishing());
			assertTrue(shadowOf(a).getResultIntent().getBooleanExtra(SettingFragmentActivity.kIntentResultKeyShouldRestartApp, false));
			assertEquals(LocalData.ServerEndpoint.Production2, LocalData.getAPIServerAddress());

			// No stored login, so the restarted app sends nothing; it applies the choice.
			Robolectric.buildActivity(LoadActivity.class).setup();
			assertEquals("http://api.service.example:2132", AppConfig.APP_SERVER_HOST);
		} finally {
			AppConfig.APP_SERVER_HOST = hosts[0];
			AppConfig.IMAGE_SERVER_HOST = hosts[1];
			AppConfig.BLOG_SERVER_HOST = hosts[2];
		}
	}
}
