/*
 * Shows the latest EULA and privacy texts fetched from the server and, in SHOULD_AGREE mode, posts
 * the user's agreement before finishing with a result. onCreate builds the views and a
 * UiViewStateHelper over the main frame, then starts loadLegalData. While a request runs, the
 * helper hides the content behind its LOADING view, and it shows an ERROR view when the request
 * fails. The id of the loaded text is kept in mEulaIdLoaded, saved across recreation, sent with
 * the agreement and returned to the caller in the result intent. Any event from a state view, such
 * as a retry, reloads the legal text.
 */
package kr.co.caltetec.mpx.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import kr.co.caltetec.kstar.CommonFragmentActivity;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.RequestContextManager;
import kr.co.caltetec.kstar.network.CustomPostRequest;
import kr.co.caltetec.kstar.network.CustomRequest;
import kr.co.caltetec.kstar.network.ErrorUtil;
import kr.co.caltetec.kstar.network.FansomeUri;
import kr.co.caltetec.kstar.ui.KStarUIViewStateHelperFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class LegalAgreementActivity extends CommonFragmentActivity implements UiViewStateHelper.ViewEventListener {
    /**
     * VIEW_ONLY hides the agree row and adds an up button. SHOULD_AGREE makes the agree button
     * post the agreement to the server before finishing.
     */
    public enum Mode {
        VIEW_ONLY,
        SHOULD_AGREE
    }

    Mode mMode = Mode.VIEW_ONLY;
    LinearLayout mContentView;
    FrameLayout mMasterFrame;
    TextView mEulaTextView, mPrivacyTextView;
    Button mAgreeButton;
    UiViewStateHelper mViewStateHelper;
    /**
     * Result-intent extra, set to true whenever the activity finishes through agreeLegal. The
     * result also carries the loaded id under "eulaId".
     */
    public static final String kResultBundleKeyAgreed = "agreed";

    private static final String kArgumentKeyMode = "mode", kArgumentKeyEulaId = "eulaId";
    /**
     * Id of the legal text last loaded, null until the first load succeeds. It is the id sent when
     * agreeing, so the agreement names the text that was shown.
     */
    String mEulaIdLoaded = null;

    public static Intent createIntent(Context ctx, Mode mode) {
        Intent intent = new Intent(ctx, LegalAgreementActivity.class);
        intent.putExtra(kArgumentKeyMode, mode);
        // With CLEAR_TOP and SINGLE_TOP, an instance already in the task is brought forward with
        // the activities above it removed, instead of a second copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eula_agreement);
        setTitle(null);

        // The mode comes only from the intent extras, so callers should build the intent with
        // createIntent, which always sets it.
        mMode = (Mode) getIntent().getExtras().getSerializable(kArgumentKeyMode);
        if( mMode == Mode.VIEW_ONLY ) {
            findViewById(R.id.agree_layout).setVisibility(View.GONE);

            //add "up" button
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        mMasterFrame = (FrameLayout)findViewById(R.id.main_frame_layout);
        mContentView = (LinearLayout)findViewById(R.id.main_content);
        mEulaTextView = (TextView) findViewById(R.id.eula_textview);
        mPrivacyTextView = (TextView) findViewById(R.id.privacy_textview);
        mAgreeButton = (Button) findViewById(R.id.agree_button);
        // The helper places its loading and error views in mMasterFrame and hides mContentView
        // while they show. This activity receives the events those views raise.
        mViewStateHelper = KStarUIViewStateHelperFactory.createViewStateHelperForSimpleNetworking(mMasterFrame, mContentView, this);

        mAgreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                agreeLegal();
            }
        });

        // Runs on every creation, including recreation, so a restored mEulaIdLoaded is replaced by
        // the id from the fresh response once it arrives.
        loadLegalData();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(kArgumentKeyEulaId, mEulaIdLoaded);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if( savedInstanceState != null ) {
            mEulaIdLoaded = savedInstanceState.getString(kArgumentKeyEulaId);
        }
    }
    protected void agreeLegal() {
        switch( mMode ) {
            case SHOULD_AGREE:
                //mark agree as I received latest legal data
                mViewStateHelper.setAdditionalState(KStarUIViewStateHelperFactory.State.LOADING.ordinal(), null);
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("eulaId", mEulaIdLoaded);
                CustomPostRequest req = new CustomPostRequest(FansomeUri.getAgreeLegal(), params, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject result) {
                        try {
                            // getInt throws if "ok" is missing, and a zero value is turned into an
                            // exception. Both land in the catch below: {"ok":0} shows the ERROR
                            // view and keeps the activity open, while {"ok":1} finishes with
                            // RESULT_OK.
                            int ok = result.getInt("ok");
                            if (ok == 0) throw new Exception("returned value is 0");
                            Intent intent = new Intent();
                            intent.putExtra(kResultBundleKeyAgreed, true);
                            intent.putExtra("eulaId", mEulaIdLoaded);
                            setResult(RESULT_OK, intent);
                            finish();
                        } catch (Exception e) {
                            ErrorUtil.handleUnexpectedException(e);
                            mViewStateHelper.setAdditionalState(KStarUIViewStateHelperFactory.State.ERROR.ordinal(), new MPXErrorArguments(e));
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        mViewStateHelper.setAdditionalState(KStarUIViewStateHelperFactory.State.ERROR.ordinal(), new MPXErrorArguments(volleyError));
                    }
                });
                RequestContextManager.getRequestContext().getRequestQueue().add(req);
                break;
            // Nothing is sent to the server here; the caller gets the same agreed result as after
            // a successful post.
            case VIEW_ONLY:
                //just finish with noop
                Intent intent = new Intent();
                intent.putExtra(kResultBundleKeyAgreed, true);
                intent.putExtra("eulaId", mEulaIdLoaded);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    private void loadLegalData() {
        mViewStateHelper.setAdditionalState(KStarUIViewStateHelperFactory.State.LOADING.ordinal(), null);

        CustomRequest req = new CustomRequest(Request.Method.GET, FansomeUri.getLatestLegalData(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {
                try {
                    // All three keys are required, and a missing one throws JSONException, which
                    // shows the ERROR view. The id is stored before the texts are read, so if
                    // "eula" or "privacy" is missing the id is already replaced.
                    mEulaIdLoaded = result.getString("id");
                    String eula = result.getString("eula"), privacy = result.getString("privacy");
                    mEulaTextView.setText(eula);
                    mPrivacyTextView.setText(privacy);
                    // Removes the LOADING view and makes the content visible again.
                    mViewStateHelper.resetAdditionalState();
                } catch (JSONException e) {
                    ErrorUtil.handleUnexpectedException(e);
                    mViewStateHelper.setAdditionalState(KStarUIViewStateHelperFactory.State.ERROR.ordinal(),new MPXErrorArguments(e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                mViewStateHelper.setAdditionalState(KStarUIViewStateHelperFactory.State.ERROR.ordinal(), new MPXErrorArguments(volleyError));
            }
        });
        RequestContextManager.getRequestContext().getRequestQueue().add(req);
    }

    @Override
    public void onMPXViewEvent(int targetState, MPXArguments event) {
        // The target state and event are ignored. Any event from a state view reloads the legal
        // text, including one from an error raised after agreeing; the post is not repeated.
        loadLegalData();
    }
}
