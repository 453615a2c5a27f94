/*
 * Collects an email and password and either registers a new account or logs in, depending on the
 * Mode read from the launching Intent. onCreate wires the views, pre-fills the form from stored
 * credentials and, for sign-up with none stored, offers email addresses taken from the device's
 * accounts. The next button, the menu action view and the done item all call onNext. onNext
 * validates the input and posts a Volley request. On success it stores the credential and user id,
 * then moves to the profile-entry screen (sign-up) or the main screen (login); on error it
 * restores the form.
 */
package kr.co.caltetec.kstar.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Pattern;

import kr.co.caltetec.kstar.CommonActivity;
import kr.co.caltetec.kstar.LocalData;
import kr.co.caltetec.kstar.MainActivity;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.RequestContextManager;
import kr.co.caltetec.kstar.model.photo.RequestContext;
import kr.co.caltetec.kstar.network.CustomPostRequest;
import kr.co.caltetec.kstar.network.DeviceInfoUpdateRequest;
import kr.co.caltetec.kstar.network.ErrorUtil;
import kr.co.caltetec.kstar.network.FansomeUri;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupEmailActivity extends CommonActivity {

	/**
	 * The declaration order of these constants matters: the Intent carries the ordinal, and
	 * onCreate maps it back by index into values().
	 */
	public enum Mode {
		SIGNUP, LOGIN;
	}

	public static final String kIntentKeyMode = "mode";

	Mode mMode;

	/**
	 * Stores the mode as its ordinal, so reordering Mode would change which mode an existing
	 * Intent selects.
	 */
	public static Intent createIntent(Context ctx, Mode mode) {
		Intent intent = new Intent(ctx, SignupEmailActivity.class);
		intent.putExtra(kIntentKeyMode, mode.ordinal());
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}

	private View mContentView;
	private View mLoadingView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.view_signup_email);

		// Expects the extras set by createIntent; an Intent without extras makes getExtras()
		// return null here.
		mMode = Mode.values()[getIntent().getExtras().getInt(kIntentKeyMode)];

		mContentView = findViewById(R.id.signup_content_layout);
		mLoadingView = findViewById(R.id.loading_spinner);

		mTitleTextView = (TextView) findViewById(R.id.view_signup_title_textview);
		mTitleTextView.setText(mMode == Mode.SIGNUP ? R.string.signup_signup_title
				: R.string.signup_login_title);

		mNextButton = (Button) findViewById(R.id.view_signup_email_next_button);

		// Starts with the form visible; showLoading swaps it with the spinner while a request
		// runs.
		mLoadingView.setVisibility(View.GONE);
		mNextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onNext();
			}
		});

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		// Set null for actionbar default title.
		setTitle(null);

		mEmailEditText = (EditText) findViewById(R.id.view_signup_email_email_edittext);
		mPasswordEditText = (EditText) findViewById(R.id.view_signup_email_password_edittext);

		mRequestContext = RequestContextManager.getRequestContext();

		// Stored credentials take priority, so the device-account suggestion dialog only appears
		// for sign-up when nothing has been saved yet.
		Pair<String, String> cred = LocalData.getLoginCredential();
		if (cred != null) {
			// fill form
			mEmailEditText.setText(cred.first);
			mPasswordEditText.setText(cred.second);
		} else {
			if (mMode == Mode.SIGNUP) {
				askUserWithDeviceEmails();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean doDefault = true;
		switch (item.getItemId()) {
		// Up navigation goes explicitly to RequireLoginActivity rather than relying on the default
		// parent handling.
		case android.R.id.home:
			startActivity(RequireLoginActivity.createIntent(this));
			finish();
			doDefault = false;
			break;
		// Runs onNext and then continues into the default branch, so doDefault stays true.
		case R.id.action_signup_done:
			onNext();
		default:
			break;
		}

		if (doDefault)
			return true;
		else
			return false;
	}

	@Override
	public void onBackPressed() {
		startActivity(RequireLoginActivity.createIntent(this));
		finish();
	}

	protected void onNext() {
		// Only the email is trimmed; the password is sent exactly as typed, including any spaces.
		String email = mEmailEditText.getText().toString().trim();
		String password = mPasswordEditText.getText().toString();

		if (email.length() == 0) {
			UiUtil.showSimpleToast(R.string.signup_email_require_email, false);
			return;
		}

		if (password.length() == 0) {
			UiUtil.showSimpleToast(R.string.signup_email_require_password,
					false);
			return;
		}

		Map<String, Object> params = new HashMap<String, Object>(3 /* size */);

		// The two server endpoints expect different field names: "username"/"password" for
		// sign-up, and "un"/"pw" plus "mode"="basic" for login.
		if (mMode == Mode.SIGNUP) {
			params.put("username", email);
			params.put("password", password);
			CustomPostRequest request = new CustomPostRequest(
					FansomeUri.getSignup(), params,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							// The credential is saved only after the server accepts it, so the
							// pre-fill in onCreate reflects the last account that succeeded.
							LocalData.storeLoginCredential(new Pair<String, String>(
									(String) params.get("username"),
									(String) params.get("password")));

							try {
								LocalData.storeLoginUserId(
										response.getJSONObject("data")
												.getString("id"), false, false);
							} catch (JSONException e) {
								ErrorUtil.handleUnexpectedException(e);
								// If the response has no "data.id", an empty user id is stored so
								// that a value is still written and navigation continues.
								LocalData.storeLoginUserId("", false, false);
							}
							// Only the sign-up path sends device info before leaving this screen.
							DeviceInfoUpdateRequest.send();
							Intent intent = EnterProfileActivity
									.createIntent(SignupEmailActivity.this);
							startActivity(intent);
							finish();
						}

					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError err) {
							showLoading(false);
							ErrorUtil.handleVolleyError(err);
						}
					});

			// The spinner hides the form so the request cannot be submitted again while it is in
			// flight; both error listeners bring the form back.
			showLoading(true);
			mRequestContext.getRequestQueue().add(request);
		} else {
			params.put("un", email);
			params.put("pw", password);
			params.put("mode", "basic");

			CustomPostRequest request = new CustomPostRequest(
					FansomeUri.getLogin(), params,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject result) {
							LocalData.storeLoginCredential(new Pair<String, String>(
									(String) params.get("un"),
									(String) params.get("pw")));

							try {
								LocalData.storeLoginUserId(
										result.getJSONObject("user")
												.getString("id"), false, false);
							} catch (JSONException e) {
								ErrorUtil.handleUnexpectedException(e);
								LocalData.storeLoginUserId("", false, false);
							}

							Intent intent = MainActivity
									.createIntent(SignupEmailActivity.this,
											null, false);
							startActivity(intent);
							finish();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError err) {
							showLoading(false);
							ErrorUtil.handleVolleyError(err);
						}
					});

			showLoading(true);
			// Login requests are sent without the cookie handling that sign-up uses by default.
			request.setUseCookie(false);
			mRequestContext.getRequestQueue().add(request);
		}
	}

	private void showLoading(boolean showProgress) {
		View viewToShow = showProgress ? mLoadingView : mContentView;
		final View viewToHide = showProgress ? mContentView : mLoadingView;

		viewToHide.setVisibility(View.GONE);
		viewToShow.setVisibility(View.VISIBLE);
	}

	/**
	 * Keeps only account names that match Patterns.EMAIL_ADDRESS and skips duplicates, so two
	 * accounts with the same address show once.
	 */
	protected void askUserWithDeviceEmails() {
		LinkedList<String> possibleEmails = new LinkedList<String>();
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		Account[] accounts = AccountManager.get(this).getAccounts();
		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches()) {
				String possibleEmail = account.name;
				if (!possibleEmails.contains(possibleEmail)) {
					possibleEmails.add(possibleEmail);
				}
			}
		}

		// The dialog appears only if at least one address matched; otherwise the user simply types
		// an address.
		if (possibleEmails.size() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					new ContextThemeWrapper(this, R.style.Dialog));
			builder.setTitle(R.string.signup_email_choose_from_suggestion);
			// The "enter directly" label is appended last. For example, with two addresses the
			// list has 3 entries, and choosing index 2 dismisses the dialog without filling
			// anything.
			possibleEmails.add(getResources().getString(
					R.string.signup_email_suggestion_direct));
			final String[] emailSuggestions = possibleEmails
					.toArray(new String[possibleEmails.size()]);
			builder.setItems(emailSuggestions,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// the last item means "enter directly"
							if (which < emailSuggestions.length - 1) {
								String email = emailSuggestions[which];
								fillWithEmail(email);
							}
						}
					});
			builder.setCancelable(true);
			builder.show();
		}
	}

	/**
	 * After pre-filling the email, moves focus to the password field and forces the soft keyboard
	 * open so the user can type the password straight away.
	 */
	private void fillWithEmail(String email) {
		mEmailEditText.setText(email);
		mPasswordEditText.requestFocus();
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.toggleSoftInputFromWindow(
				mPasswordEditText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
	}

	TextView mTitleTextView;
	EditText mEmailEditText;
	EditText mPasswordEditText;
	Button mNextButton;

	RequestContext mRequestContext;

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_next, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		// The action view's own root layout needs its own click listener to call onNext; a click
		// on it does not reach onOptionsItemSelected.
		MenuItem item = menu.findItem(R.id.action_next);
		item.getActionView().findViewById(R.id.menu_red_button_root_layout)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onNext();
					}
				});
		return super.onPrepareOptionsMenu(menu);
	}
}
