/*
 * Login gate: clears any stored login cookie, then offers signup or login by Facebook, Weibo or
 * email through a chooser dialog. Email hands off to SignupEmailActivity and finishes this screen.
 * Facebook and Weibo get a session or token bundle, then post a login request to the shared Volley
 * queue while a progress view replaces the content. A successful response leads to profile entry,
 * celeb picking or the main screen, depending on what the account still lacks. onActivityResult
 * passes results to the Weibo SSO handler and, once Facebook use has been flagged, to the active
 * Facebook session; those calls complete the two SSO flows.
 */
package kr.co.caltetec.kstar.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.facebook.Session;
import com.facebook.SessionState;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

import kr.co.caltetec.kstar.AppConfig;
import kr.co.caltetec.kstar.CommonActivity;
import kr.co.caltetec.kstar.LocalData;
import kr.co.caltetec.kstar.MainActivity;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.RequestContextManager;
import kr.co.caltetec.kstar.network.CustomPostRequest;
import kr.co.caltetec.kstar.network.ErrorUtil;
import kr.co.caltetec.kstar.network.LoginRequest;
import kr.co.caltetec.kstar.network.UserAuthentication;
import kr.co.caltetec.mpx.ui.LegalAgreementActivity;

// 로그인이 필요할 때 보여 준다.
//
public class RequireLoginActivity extends CommonActivity {

	public static Intent createIntent(Context ctx) {
		Intent intent = new Intent(ctx, RequireLoginActivity.class);
		// With CLEAR_TOP plus SINGLE_TOP, an instance already in the task is brought to the front
		// and reused, and the activities above it are removed, so the task never holds two login
		// screens.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_require_login);
		
		getSupportActionBar().hide();
	
		// 혹시라도 로컬 데이터에 로그인 쿠키가 여전히 남아 있다면 그것을 제거 하자.
		LocalData.purgeLoginCookie();
		
		mButtonSignup = (Button)findViewById(R.id.view_require_login_signup_via_email);
		mButtonLogin = (Button)findViewById(R.id.view_require_login_login_via_email);
		mShowLegalTextView = (TextView)findViewById(R.id.show_legal_button);
		// mContentView and mLoadingView are swapped by showLoading while a server login runs.
		mContentView = findViewById(R.id.main_list);
		mLoadingView = findViewById(R.id.load_progressbar);
		
		mButtonSignup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAuthenticationMethodDialog(true);
			}
		});

		mButtonLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAuthenticationMethodDialog(false);
			}
		});

		mShowLegalTextView.setText(Html.fromHtml(getString(R.string.legal_inform)));

		mShowLegalTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = LegalAgreementActivity.createIntent(RequireLoginActivity.this, LegalAgreementActivity.Mode.VIEW_ONLY);
				startActivity(i);
			}
		});
	}

	Button mButtonSignup, mButtonLogin;
	TextView mShowLegalTextView;
	View mContentView,mLoadingView;
	
	/**
	 * One chooser serves both flows; signup only changes how each button is decorated and which
	 * SignupEmailActivity mode the email button opens.
	 */
	protected void showAuthenticationMethodDialog(final boolean signup) {
		
		final Dialog dlg = new Dialog(this);

		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(R.layout.login_dialog);
		
		Button b = (Button)dlg.findViewById(R.id.facebook);
		UserAuthentication.Method.Facebook.decorateAuthMethodButton(b, signup);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFacebookLogin();
				dlg.dismiss();
			}
		});
		
		b = (Button)dlg.findViewById(R.id.weibo);
		UserAuthentication.Method.Weibo.decorateAuthMethodButton(b, signup);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onWeiboLogin();
				dlg.dismiss();
			}
		});
		
		b = (Button)dlg.findViewById(R.id.email);
		UserAuthentication.Method.Email.decorateAuthMethodButton(b, signup);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Email signup and login finish this activity after starting SignupEmailActivity,
				// so Back does not return to the gate.
				if (signup) {
					synchronized (RequireLoginActivity.this) {
						Intent intent = SignupEmailActivity.createIntent(RequireLoginActivity.this, SignupEmailActivity.Mode.SIGNUP);
						RequireLoginActivity.this.startActivity(intent);
						
						RequireLoginActivity.this.finish();
					}
				} else {
					synchronized (RequireLoginActivity.this) {
						Intent intent = SignupEmailActivity.createIntent(RequireLoginActivity.this, SignupEmailActivity.Mode.LOGIN);
						RequireLoginActivity.this.startActivity(intent);
						
						RequireLoginActivity.this.finish();
					}
				}
								
				dlg.dismiss();
			}
		});
		
		dlg.setCancelable(true);
		dlg.show();
	}
	
	SsoHandler mSsoHandler;
	
	protected void onWeiboLogin() {

		synchronized (this) {
			// Enable Weibo SDK
			WeiboAuth weiboAuth = new WeiboAuth(this, AppConfig.WEIBO_APP_KEY, AppConfig.WEIBO_REDIRECT_URI, "all");
			// Kept in a field because onActivityResult must hand the SSO result to
			// authorizeCallBack to finish the Weibo flow.
			mSsoHandler = new SsoHandler(this, weiboAuth);
			
			// Start authorization
			mSsoHandler.authorize(new WeiboAuthListener() {
				
				@Override
				public void onWeiboException(WeiboException ex) {
					ErrorUtil.handleUnexpectedException(ex, false);
					ErrorUtil.showSimpleErrorMessage(RequireLoginActivity.this, getString(R.string.error_title), getString(R.string.error_weibo_auth));
				}
				
				@Override
				public void onComplete(Bundle bundle) {
					loginWithWeibo(bundle);
					
					Log.i("Fansome", "weibo token received");
				}
				
				@Override
				public void onCancel() {
				}
			});
		}
	}
	
	protected void onFacebookLogin() {
		
		synchronized (this) {
			// 어이! 우리는 합법적으로 페이스북 인증을 사용하기로 되었다.
			LocalData.setFacebookAuthenticated(true);

			// Make a facebook login request here!
			Pair<Session, Boolean> out = ensureFacebookLogin(true);
			
			// When the session is not already valid, the server login happens once
			// onSessionStateChanged sees an opened session.
			if (out.second) { // if facebook already validated
				loginWithFacebook(out.first);
			}
		}
	}

	// 로그인을 하자.
	@Override
	protected void onSessionStateChanged(Session session, SessionState state, Exception exception) {
		if (session.isOpened()) {
			loginWithFacebook(session);
		}
	}

	protected void loginWithWeibo(Bundle bundle) {

		showLoading(true);
		
		// The listener gets null here; only a "facebook" SSO failure touches facebookSession.
		CustomPostRequest req = LoginRequest.createWeiboLoginRequest(bundle, createLoginResponseListener(null));
		RequestContextManager.getRequestContext().getRequestQueue().add(req);
		
	}

	protected void loginWithFacebook(Session session) {

		// Log-in 과정 진행하자.
		showLoading(true);

		// 페북 인증이 되었으면 서버에 요청을 한다.
		CustomPostRequest req = LoginRequest.createFacebookLoginRequest(session, createLoginResponseListener(session));
		RequestContextManager.getRequestContext().getRequestQueue().add(req);
		
	}
	
	
	protected LoginRequest.ResponseListener createLoginResponseListener(final Session facebookSession) {
		return new LoginRequest.ResponseListener() {
			@Override
			public void onSuccessful(LoginRequest.Response response) {

				// 서버로 부터 로그인이 잘 되었다고 응답을 받았다.
				
				Intent intent;

				// 닉네임이 설정되어 있지 않으면,
				if (response.missingNickname) {
					
					// 닉네임을 수정화면으로 보내자.
					intent = EnterProfileActivity.createIntent(RequireLoginActivity.this);
					// Each target uses CLEAR_TOP plus SINGLE_TOP, and finish below removes this
					// gate, so Back cannot return to it after a successful login.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					
				} else if (response.missingCelebList) {

					// 처음이시군요. 셀럽이 한명도 설정되어있지 않으면,
					// 셀럽 선택 매쓰로 이동!
					intent = CelebPickActivity.createIntent(RequireLoginActivity.this, CelebPickActivity.Mode.PickOnSignup);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					
				} else {

					// 곧장 메인 매쓰로 들어가자.
					intent = MainActivity.createIntent(RequireLoginActivity.this, null, false);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				}

				// 페이지를 전환 한다.
				startActivity(intent);
				finish();
			}
			
			@Override
			public void onFailure(VolleyError error) {
				// Reports the error and brings the buttons back so the user can try again.
				ErrorUtil.handleVolleyError(error);
				showLoading(false);
			}
			
			@Override
			public void onSSOFailedShouldRetry(String serviceName) {

				// 페이스북 로그인 하다가 취소한 정보를 지워야 한다.
				if (serviceName.equals("facebook")) {
					// Clears the refused token so the next Facebook attempt starts a fresh
					// authorization instead of reusing it.
					facebookSession.closeAndClearTokenInformation();
					UiUtil.showSimpleToast(R.string.login_facebook_denied_please_retry, true);
				}
				showLoading(false);

			}
		};
	}
	

	protected void showLoading(boolean loading) {
		// INVISIBLE rather than GONE keeps both views' space, so the layout doesn't shift when
		// they swap.
		mContentView.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
		mLoadingView.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// mSsoHandler is null until Weibo login is chosen, so other results skip it.
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
		
		// 혹시라도 페이스북 로그인 용 활동 결과가 아닌가?
		if (LocalData.getFacebookAuthenticated()) {
			Session.getActiveSession().onActivityResult(
					this, requestCode, resultCode, data);
		}
	}
	
	@Override
	protected boolean shouldBindFacebook() {
		return true;
	}

}
