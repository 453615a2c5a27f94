/*
 * Defines the three sign-in methods, each holding drawable, string and colour resource ids.
 * decorateAuthMethodButton formats a sign-up or log-in label around the method's name and sets the
 * logo as the left drawable. It colours the label gray and passes it to
 * Util.buildColoredTextReplacing with '(' and ')' delimiters.
 */
package kr.co.caltetec.kstar.network;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.widget.Button;

import kr.co.caltetec.kstar.KStarApplication;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.Util;

public class UserAuthentication {
	public static enum Method {
		Email(R.drawable.ic_email, R.string.auth_method_email, android.R.color.white),
		Facebook(R.drawable.ic_facebook, R.string.auth_method_facebook, android.R.color.white),
		Weibo(R.drawable.ic_weibo, R.string.auth_method_weibo, android.R.color.white),
		;
		
		public int textResId;
		public int logoResId;
		public int bgColorResId;
		
		/**
		 * Arguments come in the order logo, text, background, not the field order.
		 */
		Method(int logoResId, int textResId, int bgColorResId) {
			this.logoResId = logoResId;
			this.textResId = textResId;
			this.bgColorResId = bgColorResId;
		}
		
		public void decorateAuthMethodButton(Button button, boolean signup) {
			
			String authMethod = KStarApplication.getInstance().getString(textResId);
			// The method name fills the placeholder in either the signup or the login template.
			String label = KStarApplication.getInstance().getString(
					signup ? R.string.auth_method_signup : R.string.auth_method_login,
					authMethod);	
			
			button.setCompoundDrawablesWithIntrinsicBounds(logoResId, 0, 0, 0);
			int color = Color.GRAY;
			button.setTextColor(color);
			SpannableStringBuilder sb = Util.buildColoredTextReplacing(label, '(', ')', color, true);
			button.setText(sb);
		}

	}
}
