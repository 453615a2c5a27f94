/*
 * Collects a sign-up nickname and an optional profile photo, then posts both to the profile-update
 * endpoint and moves on to celebrity picking on success. Each edit of the name box restarts a 500
 * ms timer, and when it fires a username-availability GET is sent. Only a reply for the current
 * text updates the check/cross icon and the error label. The photo comes from a camera/gallery
 * picker, or is prefilled from the Facebook or Weibo avatar. Each of these paths ends by setting
 * mSelectedProfileUri and calling updateProfileImage. While network work is pending, crossfade
 * swaps the form for a spinner.
 */
package kr.co.caltetec.kstar.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.caltetec.kstar.CommonFragmentActivity;
import kr.co.caltetec.kstar.LocalData;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.RequestContextManager;
import kr.co.caltetec.kstar.Util;
import kr.co.caltetec.kstar.model.photo.RequestContext;
import kr.co.caltetec.kstar.network.CustomPostRequest;
import kr.co.caltetec.kstar.network.CustomRequest;
import kr.co.caltetec.kstar.network.ErrorUtil;
import kr.co.caltetec.kstar.network.FansomeUri;
import kr.co.caltetec.kstar.toolbox.FixedRatioImageView;
import kr.co.caltetec.mpx.Bug356FixingSimpleImageLoadingListener;
import kr.co.caltetec.mpx.GetImageUtil;

import org.json.JSONObject;

public class EnterProfileActivity extends CommonFragmentActivity {
  /**
   * Supplies the request queue for the availability check and the Weibo lookup; assigned in
   * onCreate.
   */
  RequestContext mRequestContext;
  /**
   * Picker helper, created anew on each photo tap; saved as a Parcelable so a camera or gallery
   * result can still be handled after the activity is recreated.
   */
  GetImageUtil mImageGetter;

  EditText mUsernameEditText;
  TextView mErrorTextView;
  FixedRatioImageView mProfileImageView;
  RelativeLayout mUploadImageHolder;
  Button mNextButton;
  private View mContentView;
  private View mLoadingView;

  // field

  Uri mSelectedProfileUri;

  // create()

  public static Intent createIntent(Context ctx) {
    // CLEAR_TOP with SINGLE_TOP brings an existing instance forward instead of stacking a second
    // sign-up screen.
    Intent intent = new Intent(ctx, EnterProfileActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    return intent;
  }

  // override

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Keeps the chosen photo and the picker across recreation; both are read back in
    // onRestoreInstanceState.
    outState.putParcelable("mSelectedProfileUri", mSelectedProfileUri);
    outState.putParcelable("mImageGetter", mImageGetter);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    if (savedInstanceState != null) {
      mSelectedProfileUri = savedInstanceState
          .getParcelable("mSelectedProfileUri");

      mImageGetter = savedInstanceState
          .getParcelable("mImageGetter");
      if (mImageGetter != null) {
        // Context and listener are set again so the restored helper's callbacks reach this new
        // activity instance rather than the destroyed one.
        mImageGetter.setContext(this);
        mImageGetter.setListener(createImageGetterListener());
      }

      // Redraws the restored photo, or the upload placeholder when none was chosen.
      updateProfileImage();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Cancels a pending debounce so its task does not fire a check after the activity is gone.
    if (mCheckingTimer != null) {
      mCheckingTimer.cancel();
    }
  }

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);

    setContentView(R.layout.view_signup_enter_profile);
    setTitle(null);
    
    mContentView = findViewById(R.id.signup_content_layout);
    mLoadingView = findViewById(R.id.loading_spinner);
    // The spinner stays hidden until crossfade(true) swaps it in.
    mLoadingView.setVisibility(View.GONE);

    mUsernameEditText = (EditText) findViewById(R.id.view_signup_enter_profile_username_edittext);
    mErrorTextView = (TextView) findViewById(R.id.view_signup_enter_profile_duplicate);
    mProfileImageView = (FixedRatioImageView) findViewById(R.id.view_signup_enter_profile_imageview);
    mNextButton = (Button) findViewById(R.id.view_signup_enter_profile_next_button);
    mUploadImageHolder = (RelativeLayout) findViewById(R.id.view_signup_image_placeholder);
    
    // INVISIBLE rather than GONE keeps the label's space, so showing an error later does not shift
    // the form.
    mErrorTextView.setVisibility(View.INVISIBLE);

    mRequestContext = RequestContextManager.getRequestContext();
    mProfileImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openImageIntent();
      }
    });
    
    mUploadImageHolder.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) { 
        openImageIntent();
      }
    });

    // If any inserted character is not a letter or digit, the whole insertion is dropped by
    // returning ""; returning null keeps the input as typed. For example, pasting "ab c" adds
    // nothing, while "abc" is accepted.
    InputFilter filter = new InputFilter() {

      @Override
      public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        for (int i = start; i < end; i++) {
          if ( ! Character.isLetterOrDigit(source.charAt(i))) {
            return "";
          }
        }
        return null;
      }
    };
    mUsernameEditText.setFilters(new InputFilter[] { filter });
    mUsernameEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
          int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Shows the neutral icon while the new text has not yet been checked.
        mUsernameEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.score_equal, 0);

        // Each edit cancels the previous timer and any in-flight request, so only text left
        // unchanged for 500 ms gets checked. Typing "abc" quickly sends one check, for "abc".
        if (mCheckingTimer != null) {
          mCheckingTimer.cancel();
          mCheckingTimer = null;
        }

        if (mCheckRequest != null) {
          mCheckRequest.cancel();
          mCheckRequest = null;
        }

        // check availability once typing pauses
        mCheckingTimer = new Timer();
        mCheckingTimer.schedule(new TimerTask() {
          public void run() {
            // The check reads the text box and the request field, so it runs on the UI thread.
            runOnUiThread(new Runnable() {
              public void run() {
                fireAvailabilityCheck();
              }
            });
          }
        }, 500);
      }
    });
    
    mUsernameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Only an Enter key event hides the keyboard and consumes the action; IME actions arriving
        // without a KeyEvent return false and get default handling.
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
          InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
          in.hideSoftInputFromWindow(v.getApplicationWindowToken(),
              InputMethodManager.HIDE_NOT_ALWAYS);
          handled = true;
        }
        return handled;
      }
    });

    mNextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        uploadProfile();
      }
    });
    
    // Shows the placeholder, or a restored photo. The Facebook or Weibo lookups below may then
    // replace it with the account avatar.
    updateProfileImage();
    fillPhotoWithFacebook();
    fillPhotoWithWeibo();
  }

  private void fillPhotoWithWeibo() {
    // Fetches the Weibo user profile with the stored uid and token, and uses avatar_hd, falling
    // back to avatar_large. The spinner stays up until the image loads or the lookup fails.
    if (LocalData.getShouldLoginUsingWeibo()) {
      Bundle bundle = LocalData.getWeiboBundle();
      if (bundle != null) {
        crossfade(true);
        String url = "https://api.weibo.com/2/users/show.json?uid="
            + bundle.getString("uid") + "&access_token="
            + bundle.getString("access_token");
        JsonObjectRequest req = new JsonObjectRequest(com.android.volley.Request.Method.GET, url, null,
            new Response.Listener<JSONObject>() {
              @Override
              public void onResponse(JSONObject res) {
                String profileUrl = res.optString("avatar_hd", null);
                if (profileUrl == null) {
                  profileUrl = res.optString("avatar_large", null);
                }

                if (profileUrl != null) {
                  loadImageLink(profileUrl);

                } else {
                  crossfade(false);
                }
              }
            }, new Response.ErrorListener() {

              @Override
              public void onErrorResponse(VolleyError ex) {
                ErrorUtil.handleUnexpectedException(ex, false);
                crossfade(false);
              }
            });
        mRequestContext.getRequestQueue().add(req);
      } else {
        // Reports a Weibo login that has no stored bundle; the spinner is not shown in this case.
        ErrorUtil.handleUnexpectedException("웨이보로 로그인했으면 번들 데이터는 당연히 있어야 함.");
      }
    }
  }

  private void fillPhotoWithFacebook() {
    // Runs only with an open Facebook session, and builds the large picture URL from the returned
    // user id.
    if (LocalData.getFacebookAuthenticated() &&
      Session.getActiveSession() != null &&
      Session.getActiveSession().isOpened()) {

      crossfade(true);
      Request req = Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
        @Override
        public void onCompleted(GraphUser user,
            com.facebook.Response response) {
          if (user != null) {
            String imageUrl = "https://graph.facebook.com/" + user.getId() + "/picture?type=large";
            loadImageLink(imageUrl);

          } else {
            crossfade(false);
          }
        }
      });
      req.executeAsync();
    }
  }

  void loadImageLink(String url) {
    // Both outcomes hide the spinner; a failure also reports its FailReason.
    loadImageLink(url, new Util.Block() {
      @Override
      public void run(Object arg1) {
        crossfade(false);
      }
    }, new Util.Block() {
      @Override
      public void run(Object error) {
        ErrorUtil.handleFailReason((FailReason) error);
        crossfade(false);
      }
    });
  }

  protected void loadImageLink(String url, final Util.Block successBlock, final Util.Block errorBlock) {
    ImageLoader.getInstance().loadImage(url, new Bug356FixingSimpleImageLoadingListener() {
      @Override
      public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        if (errorBlock != null) {
          errorBlock.run(failReason);
        }
      }

      @Override
      public void onLoadingComplete(String imageUri, View view, Bitmap bm) {
        // Re-encodes the avatar as JPEG at quality 90 into a temp file, so it has a file Uri that
        // updateProfileImage and the upload read just like a picked photo. If writing fails, the
        // error is printed, the previous selection stays, and successBlock still runs.
        File file = Util.createTmpFile();
        try {
          FileOutputStream out = new FileOutputStream(file);
          bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
          out.close();
          mSelectedProfileUri = Uri.fromFile(file);
        } catch (Exception e) {
          e.printStackTrace();
        }
        updateProfileImage();

        if (successBlock != null) {
          successBlock.run(null);
        }
      }
    });
  }

  protected boolean isUsernameValid(String username) {
    // getEnteredUsername trims, so a name of only spaces counts as empty and is rejected.
    return username.length() != 0;
  }

  protected void uploadProfile() {
    String username = getEnteredUsername();
    if ( ! isUsernameValid(username)) {
      Toast t = Toast.makeText(EnterProfileActivity.this, R.string.signup_profile_username_must_be_provided,
          Toast.LENGTH_SHORT);
      t.setGravity(Gravity.TOP, 0, 100);
      t.show();
      return;
    }

    Map<String, Object> params = new HashMap<String, Object>();
    params.put("nickname", username);

    // The image is attached only when one was picked or prefilled; otherwise only the nickname is
    // sent.
    if (mSelectedProfileUri != null) {
      params.put("profileImages", CustomPostRequest.FileAttachment.ImageFromMedia(mSelectedProfileUri));
    }

    crossfade(true);
    CustomPostRequest req = new CustomPostRequest(FansomeUri.getUpdateProfile(), params, new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject result) {

        // On success, goes to celebrity picking in sign-up mode and finishes, so Back does not
        // return to this form.
        Intent intent = CelebPickActivity.createIntent(EnterProfileActivity.this,
            kr.co.caltetec.kstar.ui.CelebPickActivity.Mode.PickOnSignup);
        startActivity(intent);
        finish();
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        ErrorUtil.handleVolleyError(error);
        // On failure, brings the form back so the user can retry.
        crossfade(false);
      }
    });
    RequestContextManager.getRequestContext().getRequestQueue().add(req);
  }

  protected String getEnteredUsername() {
    return mUsernameEditText.getText().toString().trim();
  }

  protected void updateProfileImage() {
    if (mSelectedProfileUri != null) {
      try {
        // Uses the view width once it is laid out. Before layout the width is 0, so 70% of the
        // screen width is used instead; a 1080 px wide screen gives 756.
        int maxSize = mProfileImageView.getWidth() > 0 ? mProfileImageView.getWidth() : (int) (Util.getScreenSize(this).x * 0.7f);
        Bitmap photo = Util.getBitmapFromUriWithMaxSize(this,
            mSelectedProfileUri,
            maxSize);
        mProfileImageView.setImageBitmap(photo);
        // Hides the tap-to-upload placeholder once a photo is shown.
        mUploadImageHolder.setVisibility(View.GONE);
      } catch (Exception e) {
        ErrorUtil.handleUnexpectedException(e);
        Toast.makeText(this, R.string.error_cannot_load_photo,
            Toast.LENGTH_SHORT).show();
      }
    } else {
      mProfileImageView.setImageBitmap(null);
      mUploadImageHolder.setVisibility(View.VISIBLE);
    }
  }

  protected void updateWithResponse(UsernameDuplicateResponse response) {
    String username = getEnteredUsername();
    // Ignores replies for older text. If the user typed "abc" and then "abcd", a late reply for
    // "abc" leaves the icon unchanged.
    if (response.username.equals(username)) {
      if (response.isAvailable()) {
        mUsernameEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
            R.drawable.signup_ic_correct, 0);
        mErrorTextView.setText(null);
        mErrorTextView.setVisibility(View.INVISIBLE);
      } else {
        mUsernameEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
            R.drawable.signup_ic_wrong, 0);
        mErrorTextView.setText(response.getErrorMessage(this));
        mErrorTextView.setVisibility(View.VISIBLE);
      }
    }
  }

  protected void fireAvailabilityCheck() {
    final String username = mUsernameEditText.getText().toString().trim();
    // Empty names are not checked, so the icon stays neutral.
    if (username.length() > 0) {
      if (mCheckRequest != null) {
        mCheckRequest.cancel();
        mCheckRequest = null;
      }

      mCheckRequest = new CustomRequest(com.android.volley.Request.Method.GET,
    		  FansomeUri.getCheckUsername(username),
          new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {
              try {
                UsernameDuplicateResponse response = Util.readJSONObject(
                    result, UsernameDuplicateResponse.class);
                updateWithResponse(response);
              } catch (Exception e) {
                // An unparsable reply is shown as "not available", with a generic internal-error
                // message.
                updateWithResponse(UsernameDuplicateResponse
                    .createInternalError(EnterProfileActivity.this,
                        username));
              }
            }
          }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
              ErrorUtil.handleVolleyError(err);
              updateWithResponse(UsernameDuplicateResponse
                  .createInternalError(EnterProfileActivity.this,
                      username));
            }
          });
      mCheckRequest.setTag(username);
      mRequestContext.getRequestQueue().add(mCheckRequest);
    }
  }

  /**
   * Request code shared by the picker helper and onActivityResult.
   */
  private static final int kActivityRequestCodePicture = 1;

  protected GetImageUtil.Listener createImageGetterListener() {
    return new GetImageUtil.Listener() {
      @Override
      public void onIntentReady(Intent intent) {
        startActivityForResult(intent, kActivityRequestCodePicture);
      }

      @Override
      public void onError() {
        ErrorUtil.showSimpleErrorMessage(EnterProfileActivity.this,
            getString(R.string.error_title),
            getString(R.string.error_unknown_error, "GetImageUtil failed"));
      }

      @Override
      public void onBitmapReady(Bitmap bitmap, Uri filePath) {
        // A picked or captured photo replaces any prefilled avatar as the image to upload.
        mSelectedProfileUri = filePath;
        updateProfileImage();
      }
    };
  }

  protected void openImageIntent() {
    // Replaces any earlier helper, then hides the keyboard so the source chooser is not covered.
    mImageGetter = new GetImageUtil(this,
        R.string.photo_frame_source_title, R.string.camera,
        R.string.gallery,
        kActivityRequestCodePicture,
        400,
        createImageGetterListener());

    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(mUsernameEditText.getWindowToken(), 0);

    mImageGetter.show();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Passes every result to the helper, whatever the request code; the helper comes from
    // openImageIntent or from restored state.
    mImageGetter.handleActivityResult(requestCode, resultCode, data);
  }

  // implementation

  protected CustomRequest mCheckRequest = null;
  protected String mCheckingUsername = null;
  /**
   * Debounce timer for the availability check; replaced on each edit and cancelled in onDestroy.
   */
  protected Timer mCheckingTimer = null;
  /**
   * Exactly one of the form and the spinner is visible after each call.
   */
  private void crossfade(boolean showProgress) {
    View viewToShow = showProgress ? mLoadingView : mContentView;
    View viewToHide = showProgress ? mContentView : mLoadingView;
    viewToShow.setVisibility(View.VISIBLE);
    viewToHide.setVisibility(View.GONE);
  }

  /**
   * Filled by Util.readJSONObject from the check-username reply; ok == 1 means the name is
   * available.
   */
  public static final class UsernameDuplicateResponse {
    public int ok;
    public String username;
    public String errorMessage;

    public boolean isAvailable() {
      return ok == 1;
    }

    public String getErrorMessage(Context ctx) {
      // Prefers the server's message; otherwise builds the localized "not available" text with the
      // username.
      if (errorMessage != null && errorMessage.length() > 0) {
        return errorMessage;
      } else {
        return ctx.getResources().getString(R.string.signup_profile_username_not_available, username);
      }
    }

    public static UsernameDuplicateResponse createInternalError(Context ctx, String username) {
      UsernameDuplicateResponse response = new UsernameDuplicateResponse();
      response.ok = 0;
      response.username = username;
      response.errorMessage = ctx.getResources().getString(R.string.error_unknown_error, 937212);

      return response;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getSupportMenuInflater().inflate(R.menu.menu_next, menu);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.action_next);

    // The action-bar button runs the same upload as the Next button; its listener is set again
    // each time the menu is prepared.
    item.getActionView().findViewById(R.id.menu_red_button_root_layout).
      setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        uploadProfile();
      }
    });

    return super.onPrepareOptionsMenu(menu);
  }
}
