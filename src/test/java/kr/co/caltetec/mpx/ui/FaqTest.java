/*
 * Checks that the FAQ page reached from the settings screen loads from AppConfig.BLOG_SERVER_HOST
 * and keeps links on that host inside its web view. Links to other hosts leave as an ACTION_VIEW
 * intent. The back key steps back through the page history and only closes the activity once no
 * earlier page is left.
 */
package kr.co.caltetec.mpx.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kr.co.caltetec.kstar.AppConfig;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.ui.SettingFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The FAQ page opened from the settings. */
@RunWith(RobolectricTestRunner.class)
public class FaqTest {

	@Test
	public void faqKeepsLinksOnItsHostAndBackWalksTheHistory() throws Exception {
		SettingFragmentActivity settings = Robolectric.buildActivity(SettingFragmentActivity.class).setup().get();
		settings.findViewById(R.id.setting_faq).performClick();
		// The click only records the started intent under Robolectric, so the web activity is
		// built from that intent to receive the extras the settings screen sent.
		WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		WebView web = a.mFragment.mWebView;
		String faq = AppConfig.BLOG_SERVER_HOST + "/pages/embedfaqs";
		assertEquals(faq, web.getUrl());
		// The stand-in web view fetches nothing: each page it is sent to counts as shown.
		shadowOf(web).pushEntryToHistory(faq);

		WebViewClient client = shadowOf(web).getWebViewClient();
		String contact = AppConfig.BLOG_SERVER_HOST + "/pages/contact";
		// False means the web view loads the link itself. The load and history entry are then done
		// by hand, so the history holds faq, then contact.
		assertFalse(client.shouldOverrideUrlLoading(web, contact));
		web.loadUrl(contact);
		shadowOf(web).pushEntryToHistory(contact);
		// True means the client took the link, so the outside page must be opened by a started
		// activity instead of loaded.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://example.com/help"));
		Intent outside = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals(Uri.parse("http://example.com/help"), outside.getData());

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// With two history entries the first back returns to faq and keeps the activity. The
		// second back has no earlier entry and finishes it.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(faq, web.getUrl());
		assertFalse(a.isFinishing());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(a.isFinishing());
	}
}
