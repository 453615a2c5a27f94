/*
 * Opens the legal agreement screen in both modes. It waits until the terms of use and privacy
 * policy texts are shown, then checks that the agree controls appear only in SHOULD_AGREE mode. It
 * also checks that agreeing finishes the screen with RESULT_OK, the agreed flag and the terms id,
 * while VIEW_ONLY closes from the up button.
 */
package kr.co.caltetec.mpx.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import kr.co.caltetec.kstar.KStarApplication;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The legal terms: read only, or to agree to. */
@RunWith(RobolectricTestRunner.class)
public class LegalTermsTest {

	/**
	 * The mode travels in the intent from createIntent. Both texts are checked here, so every test
	 * starts from a screen with its terms already shown.
	 */
	static LegalAgreementActivity open(LegalAgreementActivity.Mode mode) throws Exception {
		LegalAgreementActivity a = Robolectric.buildActivity(LegalAgreementActivity.class,
				LegalAgreementActivity.createIntent(KStarApplication.getInstance(), mode)).setup().get();
		// The terms text is waited for instead of asserted at once, so the check also holds when
		// the text is set after setup returns.
		TestSupport.until(() -> text(a, R.id.eula_textview).startsWith("Terms of use"));
		assertTrue(text(a, R.id.privacy_textview).startsWith("Privacy policy"));
		return a;
	}

	/**
	 * Throws if the id is missing from the layout or is not a TextView.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void viewOnlyShowsTheLatestTermsWithoutAgreeingAndUpClosesThem() throws Exception {
		LegalAgreementActivity a = open(LegalAgreementActivity.Mode.VIEW_ONLY);
		assertEquals(View.GONE, a.findViewById(R.id.agree_layout).getVisibility());
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertTrue(a.isFinishing());
	}

	@Test
	public void agreeingPostsTheAgreementAndReturnsAgreed() throws Exception {
		// Sets up a signed-in user before the agreement is posted.
		TestSupport.signIn(null, false);
		LegalAgreementActivity a = open(LegalAgreementActivity.Mode.SHOULD_AGREE);
		assertEquals(View.VISIBLE, a.findViewById(R.id.agree_layout).getVisibility());
		a.findViewById(R.id.agree_button).performClick();
		// The screen finishes only after the agreement post is answered, so the result is read
		// after waiting.
		TestSupport.until(() -> a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(shadowOf(a).getResultIntent().getBooleanExtra(LegalAgreementActivity.kResultBundleKeyAgreed, false));
		// The result carries the id of the agreed terms as a string, here the terms served with id
		// "1".
		assertEquals("1", shadowOf(a).getResultIntent().getStringExtra("eulaId"));
	}
}
