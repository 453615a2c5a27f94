/*
 * Splash screen that signs the user in and picks the next screen. startLoginSequence runs from
 * onCreate after a 100 ms delay, from onResume, and from Facebook session changes. It tries a
 * stored Facebook session, then a stored Weibo token, then a saved phone/uuid credential, and
 * otherwise opens the login screen. mLoginRequested stops these repeated entries from sending more
 * than one login request, and mRequest holds the pending request so onPause can cancel it. One
 * shared response handler sends a successful login to profile entry, celebrity picking, a linked
 * article or the main screen, and sends failures to the login screen.
 */
package kr.co.caltetec.kstar;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.List;

import kr.co.caltetec.kstar.model.photo.Article;
import kr.co.caltetec.kstar.network.CustomPostRequest;
import kr.co.caltetec.kstar.network.CustomRequest;
import kr.co.caltetec.kstar.network.ErrorUtil;
import kr.co.caltetec.kstar.network.FansomeUri;
import kr.co.caltetec.kstar.network.LoginRequest;
import kr.co.caltetec.kstar.tester.TestActivity;
import kr.co.caltetec.kstar.tester.TestFeature;
import kr.co.caltetec.kstar.ui.CelebPickActivity;
import kr.co.caltetec.kstar.ui.EnterProfileActivity;
import kr.co.caltetec.kstar.ui.PhotoDetailActivity;
import kr.co.caltetec.kstar.ui.RequireLoginActivity;
import kr.co.caltetec.kstar.ui.UiUtil;

import org.acra.ACRA;
import org.json.JSONObject;

public class LoadActivity extends CommonActivity {
	protected ProgressBar mLoadingProgress;
	protected TextView mVersionText;
	
	/**
	 * Intent extra key. A string stored under it is shown as a toast when the activity is created.
	 */
	public static final String kIntentKeyShowMessage = "showMessage";

	/**
	 * Set once a login request or a login-screen redirect has started. It is cleared only when
	 * onPause cancels a pending request, and it is saved in instance state so a recreated activity
	 * does not log in twice.
	 */
	boolean mLoginRequested = false;
	/**
	 * The pending login request. The response handler sets it back to null, and it stays null when
	 * nothing is outstanding.
	 */
	CustomRequest mRequest;
	

	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the flag across recreation so a login already under way is not sent again.
		outState.putBoolean("mLoginRequested", mLoginRequested);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			mLoginRequested = savedInstanceState.getBoolean("mLoginRequested");
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Cancelling drops the pending login and clears the flag, so the onResume that follows can
		// start a fresh attempt. With no pending request the flag is left as it is.
		if (mRequest != null) {
			mRequest.cancel();
			mLoginRequested = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A stored endpoint choice rewrites the AppConfig hosts before any request is built. With
		// no stored choice the current hosts stay in use.
		if (LocalData.getAPIServerAddress() != null) {
			LocalData.getAPIServerAddress().activate();
		}
		startLoginSequence(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_load);
		mLoadingProgress = (ProgressBar) findViewById(R.id.load_progressbar);
		mVersionText = (TextView) findViewById(R.id.load_version_textview);
		
		if (getIntent().getExtras() != null) {
			String msg = getIntent().getExtras().getString(kIntentKeyShowMessage);
			if (msg != null) {
				UiUtil.showSimpleToast(msg, false);
			}
		}
		
		// Runs the sequence again 100 ms later. onResume also calls startLoginSequence, and
		// mLoginRequested keeps the two calls from both sending a request.
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				LoadActivity.this.startLoginSequence(false);
			}
		}, 100);
	}

	@Override
	protected boolean shouldBindFacebook() {
		return true;
	}
	
	@Override
	protected void onSessionStateChanged(Session session, SessionState state, Exception exception) {
		// An opened session logs in through Facebook. Any other state restarts the sequence with
		// Facebook skipped, so Weibo or the saved credential is tried next.
		if (session != null && session.getState().isOpened()) {
			loginWithFacebook();
		} else {
			startLoginSequence(true);
		}
	}

	protected void loginWithFacebook() {
		// The check and set of mLoginRequested sit in one synchronized block, so only the first
		// caller queues a request.
		synchronized (this) {
			if (!mLoginRequested) {
				mLoginRequested = true;
				CustomPostRequest req = LoginRequest.createFacebookLoginRequest(Session.getActiveSession(), createLoginRequestHandler());
				mRequest = req;
				RequestContextManager.getRequestContext().getRequestQueue().add(req);
			} 
		}
	}

	protected void loginWithWeibo(Bundle bundle) {
		synchronized (this) {
			if (!mLoginRequested) {
				mLoginRequested = true;
				CustomPostRequest req = LoginRequest.createWeiboLoginRequest(bundle, createLoginRequestHandler());
				mRequest = req;
				RequestContextManager.getRequestContext().getRequestQueue().add(req);
			} 
		}
	}
	
	private void startLoginSequence(boolean ignoreFacebook) {
		// With this test feature on, the test screen opens and the sequence stops here without
		// finishing this activity.
		if (TestFeature.Feature.LOAD_TEST_ACTIVITY_ON_LOAD.isOn()) {
			Intent intent = TestActivity.createIntent(this);
			startActivity(intent);
			return;
		} 
		
		try {
		    // With versionName 1.2 and versionCode 34 the label reads "v1.2 - b34". If the lookup
		    // fails, the error is reported silently and the label stays unchanged.
		    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		    String versionString = "v" + pInfo.versionName + " - b" + pInfo.versionCode;
		    mVersionText.setText(versionString);
		} catch (PackageManager.NameNotFoundException e) {
		    ACRA.getErrorReporter().handleSilentException(e);
			e.printStackTrace();
		}
		
		mLoadingProgress.setVisibility(View.VISIBLE);
		// Facebook is tried only when it is not being ignored and both stored flags are set. If
		// ensureFacebookLogin returns false in second, control falls through to Weibo and then the
		// saved credential.
		if (!ignoreFacebook && LocalData.getFacebookAuthenticated() && LocalData.getShouldLoginUsingFacebook()) {
			Pair<Session, Boolean> out = ensureFacebookLogin(false);
			if (out.second) {
				loginWithFacebook();
				return;
			}
		}
		if (LocalData.getShouldLoginUsingWeibo()) {
			Bundle bundle = LocalData.getWeiboBundle();
			// getWeiboBundle returns null unless both the token and the uid are stored, so a Weibo
			// preference without them also falls through.
			if (bundle != null) {
				loginWithWeibo(bundle);
				return;
			}
		}
		
		Pair<String, String> cred = LocalData.getLoginCredential();
		if (cred == null) {
			// prompt for login
			Handler h = new Handler();
			// Opens the login screen after 500 ms unless another login started in the meantime.
			// This activity then finishes.
			h.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (mLoginRequested) return;
					mLoginRequested = true;
					LoadActivity.this.startActivity(RequireLoginActivity.createIntent(LoadActivity.this));
					finish();
					return;
				}
			}, 500);
		} else if (!mLoginRequested) {
			// already logged in, we skip directly to main
			mLoginRequested = true;
			CustomPostRequest req = LoginRequest.createBasicLoginRequest(cred.first, cred.second, createLoginRequestHandler());
			mRequest = req;
			RequestContextManager.getRequestContext().getRequestQueue().add(req);
		}
	}
	
	/**
	 * One handler serves the basic, Facebook and Weibo logins. Each of its outcomes clears
	 * mRequest and, except for the article fetch, starts the next screen and finishes this
	 * activity.
	 */
	private LoginRequest.ResponseListener createLoginRequestHandler() {
		return new LoginRequest.ResponseListener() {
			@Override
			public void onSuccessful(LoginRequest.Response response) {
				mRequest = null;
				Intent intent = null;
				// The checks run in order: a missing nickname comes before a missing celebrity
				// list, which comes before an incoming link.
				if (response.missingNickname) {
					intent = EnterProfileActivity.createIntent(LoadActivity.this);
					UiUtil.showSimpleToast(R.string.signup_require_more_info, true);
				} else if (response.missingCelebList) {
					intent = CelebPickActivity.createIntent(LoadActivity.this, CelebPickActivity.Mode.PickOnSignup);
					UiUtil.showSimpleToast(R.string.signup_require_more_info, true);
				} else if (getIntent().getData() != null) {
					// opened from an article link
					Uri targetUri = getIntent().getData();
					if (targetUri != null) {
						List<String> comps = targetUri.getPathSegments();
						// A path of exactly two segments that starts with "article", such as
						// /article/123, fetches photo 123 and opens its detail page. intent stays
						// null here, so this activity finishes only when the fetch returns. Any
						// other link goes to the main screen with the URI.
						if (comps.size() == 2 && comps.get(0).equals("article")) {
							String photoId = comps.get(1);
							CustomRequest req = new CustomRequest(Request.Method.GET, FansomeUri.getPhotoDetail(photoId), 
								new Response.Listener<JSONObject>() {

									@Override
									public void onResponse(
											JSONObject response) {
										// open the photo detail page
										try {
											// If parsing the article fails, the error is reported
											// and no screen is opened.
											Article photo = Util.readJSONObject(response, Article.class);
											Intent intent = PhotoDetailActivity.createIntent(LoadActivity.this, photo);
											startActivity(intent);
											finish();
										} catch (Exception e) {
											e.printStackTrace();
											ErrorUtil.handleUnexpectedException(e);										}
									}
								},
								new Response.ErrorListener() {

									@Override
									public void onErrorResponse(
											VolleyError error) {
										// If the article fetch fails, the main screen opens with
										// the original link instead.
										ErrorUtil.handleVolleyError(error);
	                                    Intent intent = MainActivity.createIntent(LoadActivity.this, getIntent().getData(), false);
	                                    startActivity(intent);
	                                    finish();
									}
								});
							RequestContextManager.getRequestContext().getRequestQueue().add(req);
						} else {
							intent = MainActivity.createIntent(LoadActivity.this, targetUri, false);
						}
					}
				} else {
					intent = MainActivity.createIntent(LoadActivity.this, null, false);
				}
				
				if (intent != null) {
					startActivity(intent);
					finish();
				}
			}

			@Override
			public void onFailure(VolleyError error) {
				// error== 400 => Invalid phone/token
				if (error.networkResponse != null && error.networkResponse.statusCode == 400) {
					LocalData.purgeLoginCredential();
				}
				mRequest = null;
				Intent intent = RequireLoginActivity.createIntent(LoadActivity.this);
				startActivity(intent);
				finish();
			}

			@Override
			public void onSSOFailedShouldRetry(String serviceName) {
				// broke when using SSO
				mRequest = null;
				Intent intent = RequireLoginActivity.createIntent(LoadActivity.this);
				startActivity(intent);
				finish();
			}
		};
	}
}
