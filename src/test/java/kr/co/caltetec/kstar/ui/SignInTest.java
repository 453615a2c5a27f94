/*
 * Drives the login screen under Robolectric through each way in, and checks which screen opens
 * next and what LocalData holds afterwards. The helpers chain in a fixed order: choose opens a
 * dialog and taps one of its buttons, opened waits for the activity that click starts,
 * completeProfile finishes the new user, and signsInAgainAs repeats the sign-in from a fresh login
 * screen. The social tests rely on LocalData and the session keeping their state across the
 * activities of one test, so that the second sign-in can find the user the first one made. The
 * e-mail tests build SignupEmailActivity from the intent the login screen starts.
 */
package kr.co.caltetec.kstar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.facebook.Session;

import java.util.UUID;

import kr.co.caltetec.kstar.LocalData;
import kr.co.caltetec.kstar.MainActivity;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.TestSupport;
import kr.co.caltetec.mpx.ui.LegalAgreementActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The login screen's ways in: Facebook, Weibo, e-mail sign-up and log-in, and the terms. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	/**
	 * Polls through TestSupport.until because the start can follow an asynchronous request. The
	 * one-element array lets the lambda pass the intent back out. Each call takes one intent off
	 * the shadow's queue, so a second call waits for a later start.
	 */
	static Intent opened(Activity a) throws Exception {
		final Intent[] next = new Intent[1];
		TestSupport.until(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Opens the sign-up or log-in dialog and taps one of its buttons. */
	static void choose(Activity a, int button, int method) {
		a.findViewById(button).performClick();
		// getLatestDialog returns the newest dialog, so no other dialog may open between the first
		// click and this lookup.
		Dialog dlg = ShadowDialog.getLatestDialog();
		dlg.findViewById(method).performClick();
	}

	/** Gives the signed-in user a nickname and celebs and returns its id. */
	static String completeProfile() throws Exception {
		TestSupport.setProfile(EnterProfileTest.nick(), true);
		// The id is read once the profile is complete so the caller can compare it with the id
		// after a later sign-in.
		return LocalData.getLoginUserId();
	}

	/** Signs in again from a new login screen and checks that the same user's main screen opens. */
	static void signsInAgainAs(String id, int method) throws Exception {
		Activity a = Robolectric.buildActivity(RequireLoginActivity.class).setup().get();
		// The second sign-in always goes through the log-in dialog, even when the first went
		// through sign-up, so both entries must reach the same account.
		choose(a, R.id.view_require_login_login_via_email, method);
		// The main screen, rather than profile entry, shows that the user's profile is already
		// complete; the equal id shows that no new user was made.
		assertEquals(MainActivity.class.getName(), opened(a).getComponent().getClassName());
		assertEquals(id, LocalData.getLoginUserId());
	}

	@Test
	public void facebookSignUpCreatesTheUserAndFindsItAgainAfterALogout() throws Exception {
		// Clearing the active session makes the sign-up start without a Facebook session left over
		// from an earlier test.
		Session.setActiveSession(null);
		Activity a = Robolectric.buildActivity(RequireLoginActivity.class).setup().get();
		choose(a, R.id.view_require_login_signup_via_email, R.id.facebook);
		assertEquals(EnterProfileActivity.class.getName(), opened(a).getComponent().getClassName());
		assertTrue(LocalData.getShouldLoginUsingFacebook());
		// The login screen finishes itself once it hands off to profile entry.
		assertTrue(a.isFinishing());

		String id = completeProfile();
		// A logout drops the session's token; the next sign-in gets a new one.
		Session.getActiveSession().closeAndClearTokenInformation();
		signsInAgainAs(id, R.id.facebook);
	}

	@Test
	public void weiboLogInCreatesTheUserAndFindsItAgainOnANewAuthorize() throws Exception {
		Activity a = Robolectric.buildActivity(RequireLoginActivity.class).setup().get();
		choose(a, R.id.view_require_login_login_via_email, R.id.weibo);
		assertEquals(EnterProfileActivity.class.getName(), opened(a).getComponent().getClassName());
		assertTrue(LocalData.getShouldLoginUsingWeibo());
		assertNotNull(LocalData.getWeiboBundle());

		// completeProfile runs before signsInAgainAs, so the id passed in is that of the user the
		// first log-in created.
		signsInAgainAs(completeProfile(), R.id.weibo);
	}

	@Test
	public void rejectedWeiboTokenTakesTheSpinnerDown() throws Exception {
		RequireLoginActivity a = Robolectric.buildActivity(RequireLoginActivity.class).setup().get();
		Bundle rejected = new Bundle();
		rejected.putString("access_token", "");
		// The spinner must show at once and hide only after the rejection comes back, with the
		// content view shown again.
		a.loginWithWeibo(rejected);
		assertEquals(View.VISIBLE, a.mLoadingView.getVisibility());
		TestSupport.until(() -> a.mLoadingView.getVisibility() != View.VISIBLE);
		assertEquals(View.VISIBLE, a.mContentView.getVisibility());
	}

	@Test
	public void termsOpenForReadingOnly() throws Exception {
		Activity a = Robolectric.buildActivity(RequireLoginActivity.class).setup().get();
		a.findViewById(R.id.show_legal_button).performClick();
		Intent terms = opened(a);
		assertEquals(LegalAgreementActivity.class.getName(), terms.getComponent().getClassName());
		// The mode extra marks the terms as read-only, as opposed to an agreement the user must
		// accept.
		assertEquals(LegalAgreementActivity.Mode.VIEW_ONLY, terms.getSerializableExtra("mode"));
	}

	@Test
	public void emailSignUpChecksTheFieldsThenCreatesTheAccount() throws Exception {
		Activity login = Robolectric.buildActivity(RequireLoginActivity.class).setup().get();
		choose(login, R.id.view_require_login_signup_via_email, R.id.email);
		Activity a = Robolectric.buildActivity(SignupEmailActivity.class, opened(login)).setup().get();
		View next = a.findViewById(R.id.view_signup_email_next_button);

		// Each click with a field missing shows a toast and stays on the form; the e-mail is
		// checked before the password.
		next.performClick();
		assertEquals(a.getString(R.string.signup_email_require_email), ShadowToast.getTextOfLatestToast());
		// A random UUID gives a new address on each run.
		String email = "s" + UUID.randomUUID() + "@example.com";
		((EditText) a.findViewById(R.id.view_signup_email_email_edittext)).setText(email);
		next.performClick();
		assertEquals(a.getString(R.string.signup_email_require_password), ShadowToast.getTextOfLatestToast());

		((EditText) a.findViewById(R.id.view_signup_email_password_edittext)).setText("pw");
		next.performClick();
		assertEquals(EnterProfileActivity.class.getName(), opened(a).getComponent().getClassName());
		// The first element of the stored credential pair is the e-mail just entered.
		assertEquals(email, LocalData.getLoginCredential().first);
		assertNotNull(LocalData.getLoginUserId());
	}

	@Test
	public void emailLogInWithTheStoredAccountOpensTheMainScreen() throws Exception {
		String id = TestSupport.signIn(null, false);
		// Storing a null user id returns the app to signed out, while the credentials signIn
		// stored stay for the form.
		LocalData.storeLoginUserId(null, false, false);
		Activity login = Robolectric.buildActivity(RequireLoginActivity.class).setup().get();
		choose(login, R.id.view_require_login_login_via_email, R.id.email);
		Activity a = Robolectric.buildActivity(SignupEmailActivity.class, opened(login)).setup().get();
		// The form is filled from the stored credentials.
		a.findViewById(R.id.view_signup_email_next_button).performClick();
		assertEquals(MainActivity.class.getName(), opened(a).getComponent().getClassName());
		assertEquals(id, LocalData.getLoginUserId());
	}
}
