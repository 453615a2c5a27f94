/*
 * Builds the settings screen and gives each row its action. Choice rows open single-choice
 * AlertDialogs that write the pick straight into LocalData. Account actions (logout, Facebook
 * connect/disconnect, withdrawal) first show a SimpleDialogFragment tagged with a request code,
 * and onPositiveButtonClicked dispatches on that code. Server switch, logout and withdrawal end by
 * putting kIntentResultKeyShouldRestartApp=true on the activity's own intent, setting RESULT_OK
 * and finishing. The Facebook row title is recomputed from LocalData at creation, after
 * connect/disconnect and whenever the Facebook session opens.
 */
package kr.co.caltetec.kstar.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.facebook.Session;
import com.facebook.SessionState;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment.SimpleDialogBuilder;

import java.util.HashMap;
import java.util.Map;

import kr.co.caltetec.kstar.AppConfig;
import kr.co.caltetec.kstar.CommonFragmentActivity;
import kr.co.caltetec.kstar.LocalData;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.RequestContextManager;
import kr.co.caltetec.kstar.network.CustomPostRequest;
import kr.co.caltetec.kstar.network.CustomRequest;
import kr.co.caltetec.kstar.network.DeviceInfoUpdateRequest;
import kr.co.caltetec.kstar.network.ErrorUtil;
import kr.co.caltetec.kstar.network.FansomeUri;
import kr.co.caltetec.mpx.ui.WebViewActivity;
import kr.co.caltetec.mpx.ui.preference.MPXPrefCellViewHolder;

import org.json.JSONObject;

public class SettingFragmentActivity extends CommonFragmentActivity
implements ISimpleDialogListener {
	/**
	 * Request codes are the only link between a confirmation dialog and its branch in
	 * onPositiveButtonClicked, so each must stay distinct.
	 */
	private static final int kSimpleDialogRequestCodeLogout = 1;
	private static final int kSimpleDialogRequestCodeConnectFB = 2;
	private static final int kSimpleDialogRequestCodeDisconnectFB = 3;
	private static final int kSimpleDialogRequestCodeWithdrawal = 99;
	
	/**
	 * Result-intent extra, set to true by every path that changes the server or the login state
	 * before finishing.
	 */
	public static final String kIntentResultKeyShouldRestartApp = "shouldRestartApp";

	/**
	 * Holders are kept as fields so later calls can retitle a row, as updateFacebookButton does.
	 * mVersionViewHolder and mServerViewHolder stay null unless the developer block in onCreate
	 * runs.
	 */
	MPXPrefCellViewHolder mFacebookViewHolder;
	MPXPrefCellViewHolder mLogoutViewHolder;
	MPXPrefCellViewHolder mServerViewHolder;
	MPXPrefCellViewHolder mVersionViewHolder;
	MPXPrefCellViewHolder mFaqViewHolder;
	MPXPrefCellViewHolder mPhotoPolicyViewHolder;
	MPXPrefCellViewHolder mPushOptionViewHolder;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.preference_layout);
		
		// Each id must exist in preference_layout; a missing one yields null here, and that null
		// is handed to a holder.
		View fbView = this.findViewById(R.id.setting_facebook);
		View logoutView = this.findViewById(R.id.setting_logout);
		View faqView = this.findViewById(R.id.setting_faq);
		View policyView = this.findViewById(R.id.setting_photo_policy);
		View pushOptionView = this.findViewById(R.id.setting_push_option);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		this.setTitle(R.string.action_settings);
		
		mFacebookViewHolder = new MPXPrefCellViewHolder(fbView,
				R.drawable.setting_ic_facebook, R.string.setting_connect_facebook_title, 0, new MPXPrefCellViewHolder.OnClickListener() {
			@Override
			public void onClick(MPXPrefCellViewHolder holder) {
				// The branch follows the stored LocalData flag, not the live Facebook session, so
				// the row offers "disconnect" whenever the flag is true.
				if (LocalData.getFacebookAuthenticated()) {
					disconnectFacebook();
				} else {
					connectFacebook();
				}				
			}
		});
		
		mPushOptionViewHolder = new MPXPrefCellViewHolder(pushOptionView,
				R.drawable.setting_ic_notisetting, R.string.setting_push_option_title, 0, new MPXPrefCellViewHolder.OnClickListener() {

					@Override
					public void onClick(MPXPrefCellViewHolder holder) {
						choosePushOption();
					}
		}); 
		
		mLogoutViewHolder = new MPXPrefCellViewHolder(logoutView,
				R.drawable.setting_ic_logout, R.string.setting_logout, 0, new MPXPrefCellViewHolder.OnClickListener() {
			@Override
			public void onClick(MPXPrefCellViewHolder holder) {
				logout();				
			}
		});
		
		mFaqViewHolder = new MPXPrefCellViewHolder(faqView,
				R.drawable.setting_ic_faq, R.string.setting_faq, 0, new MPXPrefCellViewHolder.OnClickListener() {
			@Override
			public void onClick(MPXPrefCellViewHolder holder) {
				loadFaq();				
			}
		});
		
		mPhotoPolicyViewHolder = new MPXPrefCellViewHolder(policyView,
				R.drawable.setting_ic_photoquality, R.string.setting_photo_request_policy, 0, new MPXPrefCellViewHolder.OnClickListener() {
			@Override
			public void onClick(MPXPrefCellViewHolder holder) {
				choosePhotoPolicy();
			}
		});
		
		// The version and server rows are made visible only in non-production builds, or when the
		// user's permissions contain "admin".
		if (AppConfig.isProduction() == false || LocalData.getUserPermissions().contains("admin")) {
			View versionView = this.findViewById(R.id.setting_version);
			View guideView = this.findViewById(R.id.view);
			
			String currentVersion = AppConfig.getVersionString();
			mVersionViewHolder = new MPXPrefCellViewHolder(versionView, 0, "[개발용] 버전", currentVersion, null);
			versionView.setVisibility(View.VISIBLE);
			guideView.setVisibility(View.VISIBLE);
			
			View apiServerView = this.findViewById(R.id.setting_apiserver);
			View guideView2 = this.findViewById(R.id.view2);
			mServerViewHolder = new MPXPrefCellViewHolder(apiServerView, 0, "[개발용] 서버", AppConfig.APP_SERVER_HOST, new MPXPrefCellViewHolder.OnClickListener() {
				@Override
				public void onClick(MPXPrefCellViewHolder holder) {
					AlertDialog.Builder builder = new AlertDialog.Builder(SettingFragmentActivity.this);
					// Options are listed in enum declaration order, so the dialog index `which`
					// maps straight back through values()[which], and the stored endpoint's
					// ordinal preselects its row.
					LocalData.ServerEndpoint[] endPoints = LocalData.ServerEndpoint.values();
					String[] options = new String[endPoints.length];
					for (int i = 0; i < endPoints.length; ++i) {
						options[i] = LocalData.ServerEndpoint.values()[i].getAPIServerAddress();
					}
					// Stays -1 when no endpoint is stored, which shows the list with no item
					// checked.
					int currentChoice = -1;
					LocalData.ServerEndpoint ep = LocalData.getAPIServerAddress();
					if (ep != null) {
						currentChoice = ep.ordinal();
					}
					builder.setTitle(holder.mTitleTextView.getText())
					.setSingleChoiceItems(options, currentChoice,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Picking any entry, even the current one, saves it and finishes at
							// once with the restart flag.
							LocalData.setAPIServerAddress(LocalData.ServerEndpoint.values()[which]);
							// The launching intent is reused as the result intent, so the result
							// carries the original extras plus the flag.
							android.content.Intent intent = SettingFragmentActivity.this.getIntent();
							intent.putExtra(kIntentResultKeyShouldRestartApp, true);
							SettingFragmentActivity.this.setResult(Activity.RESULT_OK, intent);
							SettingFragmentActivity.this.finish();
							dialog.dismiss();
						}
					});
					builder.setCancelable(true);
					builder.show();
				}				
			});
			apiServerView.setVisibility(View.VISIBLE);
			guideView2.setVisibility(View.VISIBLE);
		}
		
		this.updateFacebookButton();
	}

	protected void choosePushOption() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String[] options = new String[] {
				this.getString(R.string.setting_push_loudly),
				this.getString(R.string.setting_push_silently),
				this.getString(R.string.setting_push_no_push)
		};
		// Maps the stored option to a row index: Loudly→0, NoPush→2, and Silently or any other
		// value→1.
		int currentChoice = -1;
		switch (LocalData.getPushOption()) {
		case PushOptionLoudly:
			currentChoice = 0;
			break;
		case PushOptionNoPush:
			currentChoice = 2;
			break;
		default:
			currentChoice = 1;
			break;
		}
		
		builder.setTitle(R.string.setting_push_option_title)
		.setSingleChoiceItems(options, currentChoice,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// These defaults cover index 1, which no case matches. For example, which=2 yields
				// PushOptionNoPush with userPushSetting 0, and which=1 leaves PushOptionSilently
				// with 1.
				LocalData.PushOption policy = LocalData.PushOption.PushOptionSilently;
				int userPushSetting = 1;
				switch (which) {
				case 0:
					policy = LocalData.PushOption.PushOptionLoudly;
					userPushSetting = 1;
					break;
				case 2:
					policy = LocalData.PushOption.PushOptionNoPush;
					userPushSetting = 0;
					break;
				}
				// Both values are stored before DeviceInfoUpdateRequest.send() is called, and the
				// send happens on every pick, including an unchanged one.
				LocalData.setUserPushSetting(userPushSetting);
				LocalData.setPushOption(policy);
				DeviceInfoUpdateRequest.send();
				dialog.dismiss();
			}
		});
		builder.setCancelable(true);
		builder.show();
	}

	protected void choosePhotoPolicy() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String[] options = new String[] {
				this.getString(R.string.setting_photo_quality_best),
				this.getString(R.string.setting_photo_quality_default),
				this.getString(R.string.setting_photo_quality_low)
		};
		int currentChoice = -1;
		// Uses the same index mapping as the push dialog: MAXIMIZE_QUALITY→0, MINIMIZE_NETWORK→2,
		// and anything else→1.
		switch (LocalData.getImageRequestPolicy()) {
		case MAXIMIZE_QUALITY:
			currentChoice = 0;
			break;
		case MINIMIZE_NETWORK:
			currentChoice = 2;
			break;
		default:
			currentChoice = 1;
			break;
		}
		
		builder.setTitle(R.string.setting_photo_request_policy)
		.setSingleChoiceItems(options, currentChoice,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// DEFAULT covers index 1. The choice is only saved locally; no request is sent.
				LocalData.ImageRequestPolicy policy = LocalData.ImageRequestPolicy.DEFAULT;
				switch (which) {
				case 0:
					policy = LocalData.ImageRequestPolicy.MAXIMIZE_QUALITY;
					break;
				case 2:
					policy = LocalData.ImageRequestPolicy.MINIMIZE_NETWORK;
					break;
				}
				LocalData.setImageRequestPolicy(policy);
				dialog.dismiss();
			}
		});
		builder.setCancelable(true);
		builder.show();
	}

	protected void loadFaq() {
		Intent intent = WebViewActivity.createIntent(this);
		this.startActivity(intent);
	}

	/**
	 * Answers true to the CommonFragmentActivity hook of this name, so the base class treats this
	 * screen as one that uses Facebook.
	 */
	@Override
	protected boolean shouldBindFacebook() {
		return true;
	}
	
	/**
	 * Only asks for confirmation. The DELETE request is sent from onPositiveButtonClicked when
	 * kSimpleDialogRequestCodeWithdrawal comes back.
	 */
	protected void withdrawal() {
		SimpleDialogBuilder b = SimpleDialogFragment.createBuilder(this, getSupportFragmentManager());
		b.setTitle(R.string.setting_withdrawal_confirm_title);
		b.setMessage(R.string.setting_withdrawal_confirm_message);
		b.setCancelable(true);
		b.setPositiveButtonText(android.R.string.ok);
		b.setNegativeButtonText(android.R.string.cancel);
		b.setRequestCode(kSimpleDialogRequestCodeWithdrawal);
		b.show();
	}

	/**
	 * The title comes solely from LocalData.getFacebookAuthenticated(), so callers must update
	 * that flag before calling this.
	 */
	private void updateFacebookButton() {
		if (LocalData.getFacebookAuthenticated() == true) {
			mFacebookViewHolder.setTitle(R.string.setting_facebook_disconnect);
		} else {
			mFacebookViewHolder.setTitle(R.string.setting_facebook_connect);
		}
	}
	
	/**
	 * Shows a confirmation only; the flag and login are handled after OK in
	 * onPositiveButtonClicked.
	 */
	private void connectFacebook() {
		SimpleDialogBuilder b = SimpleDialogFragment.createBuilder(this, getSupportFragmentManager());
		b.setTitle(R.string.setting_connect_facebook_title);
		b.setCancelable(true);
		b.setPositiveButtonText(android.R.string.ok);
		b.setNegativeButtonText(android.R.string.cancel);
		b.setRequestCode(kSimpleDialogRequestCodeConnectFB);
		b.show();
	}
	
	private void disconnectFacebook() {
		SimpleDialogBuilder b = SimpleDialogFragment.createBuilder(this, getSupportFragmentManager());
		b.setTitle(R.string.setting_disconnect_facebook_title);
		b.setCancelable(true);
		b.setPositiveButtonText(android.R.string.ok);
		b.setNegativeButtonText(android.R.string.cancel);
		b.setRequestCode(kSimpleDialogRequestCodeDisconnectFB);
		b.show();
	}
	
	private void logout() {
		SimpleDialogBuilder b = SimpleDialogFragment.createBuilder(this, getSupportFragmentManager());
		b.setTitle(R.string.setting_logout_confirm_title);
		b.setMessage(R.string.setting_logout_confirm_msg);
		b.setCancelable(true);
		b.setPositiveButtonText(android.R.string.ok);
		b.setNegativeButtonText(android.R.string.cancel);
		b.setRequestCode(kSimpleDialogRequestCodeLogout);
		b.show();
	}
	
	/**
	 * Runs only for OK presses. Each branch matches one request code, and an unknown code does
	 * nothing.
	 */
	public void onPositiveButtonClicked(int requestCode) {
		if (requestCode == kSimpleDialogRequestCodeLogout) {
			// The progress dialog is dismissed in both the success listener and the error
			// listener, so it closes whatever the outcome.
			ProgressDialog dlg = new ProgressDialog(this);
			dlg.show();
			Map<String, Object> params = new HashMap<String, Object>();
			String udid = LocalData.getDeviceId();
			// deviceId is sent only when it is non-null and non-empty; otherwise the logout is
			// posted with empty params.
			if (udid != null && udid.isEmpty() == false) {
				params.put("deviceId", LocalData.getDeviceId());
			}
			CustomPostRequest req = new CustomPostRequest(FansomeUri.getLogout(), 
					params, 
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject result) {
							dlg.dismiss();
							// Local credentials and the Facebook token are cleared only after the
							// server answers. On an error the user stays logged in and the screen
							// stays open.
							LocalData.purgeLoginCredential();
							// 페북 세션 닫기
							Session session = Session.getActiveSession();
					        if (session != null) {
					        	session.closeAndClearTokenInformation();
					        }
							
							// Returns the restart flag so the caller can react to the logout.
							Intent intent = SettingFragmentActivity.this.getIntent();
							intent.putExtra(kIntentResultKeyShouldRestartApp, true);
							SettingFragmentActivity.this.setResult(Activity.RESULT_OK, intent);
							SettingFragmentActivity.this.finish();
						}
					}, 
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							dlg.dismiss();
							ErrorUtil.handleVolleyError(error);
						}
					}
					);
			RequestContextManager.getRequestContext().getRequestQueue().add(req);
		} else if (requestCode == kSimpleDialogRequestCodeDisconnectFB) {
			// The token is closed only when the returned Boolean is true. The flag below is
			// cleared either way, so the row flips to "connect" even if no session was closed.
			Pair<Session, Boolean> out = ensureFacebookLogin(false);
			if (out.second == true) {
				// 페북 로그인 끊기
				out.first.closeAndClearTokenInformation();
				LocalData.setFacebookAuthenticated(false);
			}
			LocalData.setFacebookAuthenticated(false);
			updateFacebookButton();
		} else if (requestCode == kSimpleDialogRequestCodeConnectFB) {
			// The flag is set before the login attempt. When the Boolean is false the row is not
			// retitled here; onSessionStateChanged retitles it once the session opens.
			LocalData.setFacebookAuthenticated(true);
			Pair<Session, Boolean> out = ensureFacebookLogin(true);
			if (out.second == true) {
				updateFacebookButton();
			}
		} else if (requestCode == kSimpleDialogRequestCodeWithdrawal) {
			// Withdrawal deletes the account on the server. On success it clears the Facebook
			// flag, the login cookie and the credentials, then finishes with the restart flag. On
			// error it only reports through ErrorUtil. No progress dialog is shown for this
			// request.
			CustomRequest req = new CustomRequest(Request.Method.DELETE, FansomeUri.getUserWithdrawal(),
					new Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject result) {
							LocalData.setFacebookAuthenticated(false);
							LocalData.purgeLoginCookie();
							LocalData.purgeLoginCredential();
							
							Intent intent = SettingFragmentActivity.this.getIntent();
							intent.putExtra(kIntentResultKeyShouldRestartApp, true);
							SettingFragmentActivity.this.setResult(Activity.RESULT_OK, intent);
							SettingFragmentActivity.this.finish();
						}
					}, new ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							ErrorUtil.handleVolleyError(error);
						}
					});
			RequestContextManager.getRequestContext().getRequestQueue().add(req);
		}
	}
	
	/**
	 * Cancel leaves everything unchanged, because all actions run only from
	 * onPositiveButtonClicked.
	 */
	@Override
	public void onNegativeButtonClicked(int requestCode) {
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				// Leaving by the home button sets no result, so the caller never sees the restart
				// flag on this path.
				this.finish();
				return true;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
	}
	
	@Override
	protected void onSessionStateChanged(Session session, SessionState state, Exception exception) {
		super.onSessionStateChanged(session, state, exception);
		// Only an opened session retitles the row. Closing is handled directly by the disconnect
		// branch, which updates the button itself.
		if (session.isOpened()) {
			updateFacebookButton();
		}
	}
}
