/*
 * Shows one celeb's profile by hosting a CelebProfileFragment in a full-screen container. The
 * launching intent carries either a whole Celeb or only its id. With only an id, onCreate fetches
 * the celeb detail on the shared Volley queue and tags the request with the activity, so onDestroy
 * can cancel it; the fragment is added once the answer arrives, and a failed fetch closes the
 * activity. Both the celeb and the id go into saved state, and the add-photo menu item uses
 * whichever is set.
 */
package kr.co.caltetec.kstar.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import kr.co.caltetec.kstar.CommonFragmentActivity;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.RequestContextManager;
import kr.co.caltetec.kstar.Util;
import kr.co.caltetec.kstar.model.celeb.Celeb;
import kr.co.caltetec.kstar.network.CustomRequest;
import kr.co.caltetec.kstar.network.ErrorUtil;
import kr.co.caltetec.kstar.network.FansomeUri;
import kr.co.caltetec.kstar.ui.upload.UploadPhotoActivity;

import org.json.JSONObject;

public class CelebProfileActivity extends CommonFragmentActivity {

    /**
     * Keys shared by the createIntent builders, onCreate and the saved-state bundle; onCreate
     * reads both, and normally only one of them is set.
     */
    public static final String kIntentKeyCeleb = "celeb";
    public static final String kIntentKeyCelebId = "celebId";

    Celeb mCeleb = null;
    String mCelebId = null;

    /**
     * With a whole celeb in the intent, onCreate adds the fragment at once and makes no network
     * request.
     */
    public static Intent createIntent(Context ctx, Celeb celeb) {
        Intent intent = new Intent(ctx, CelebProfileActivity.class);
        intent.putExtra(kIntentKeyCeleb, celeb);
        return intent;
    }

    /**
     * With only an id, onCreate must fetch the celeb detail before anything is shown, so the
     * screen stays empty until the answer arrives.
     */
    public static Intent createIntent(Context ctx, String celebId) {
        Intent intent = new Intent(ctx, CelebProfileActivity.class);
        intent.putExtra(kIntentKeyCelebId, celebId);
        return intent;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Either field may be null here, depending on which createIntent started the activity and
        // whether the fetch has finished.
        super.onSaveInstanceState(outState);
        outState.putParcelable(kIntentKeyCeleb, mCeleb);
        outState.putString(kIntentKeyCelebId, mCelebId);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This runs after onCreate, so restored values replace what onCreate read from the intent
        // extras.
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            mCeleb = savedInstanceState.getParcelable(kIntentKeyCeleb);
            mCelebId = savedInstanceState.getString(kIntentKeyCelebId);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fill_fragment);

        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        setTitle(null);

        Bundle extra = getIntent().getExtras();
        // Requires an intent with extras, as both createIntent builders provide; a null bundle
        // here would throw.
        mCeleb =  extra.getParcelable(kIntentKeyCeleb);
        mCelebId =  extra.getString(kIntentKeyCelebId);

        // The fragment is added only when none was restored. After recreation the fragment manager
        // restores the fragment that was already added, and adding it again would stack a second
        // copy; a fetch still pending at recreation is sent again.
        if (getSupportFragmentManager().findFragmentById(R.id.activity_fill_frag_root) == null) {
            if (mCeleb == null) {
                // The response is parsed into a Celeb before loadFragment runs, because the
                // fragment's argument bundle needs the celeb's id.
                CustomRequest req = new CustomRequest(Request.Method.GET, FansomeUri.getCelebDetail(mCelebId), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject result) {
                        mCeleb = Util.readJSONObject(result, Celeb.class);
                        loadFragment();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError err) {
                        ErrorUtil.handleVolleyError(err);
                        // Without a celeb there is nothing to show, so the error is reported and
                        // the activity closes.
                        finish();
                    }
                });
                // The tag must be this activity, because onDestroy cancels by the same object.
                req.setTag(this);
                RequestContextManager.getRequestContext().getRequestQueue().add(req);
            } else {
                loadFragment();
            }
        }
    }

    /**
     * Requires mCeleb to be non-null, since createArgumentsBundle reads celeb.id; both call sites
     * reach this only after mCeleb is set.
     */
    protected void loadFragment() {
        CelebProfileFragment frag = new CelebProfileFragment();

        Bundle args = CelebProfileFragment.createArgumentsBundle(mCeleb);
        frag.setArguments(args);

        FragmentTransaction tran = getSupportFragmentManager().beginTransaction();

        tran.add(R.id.activity_fill_frag_root, frag);
        tran.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A celeb fetch still pending is dropped, so its answer does not reach this instance.
        RequestContextManager.getRequestContext().getRequestQueue().cancelAll(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.celeb_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret = false;

        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                break;
            }

            case R.id.action_add_photo: {
                // Falls back to the intent's id while the fetch is pending, so a photo can be
                // uploaded before the profile loads.
                Intent intentUpload = UploadPhotoActivity.createIntent(this, mCeleb != null ? mCeleb.id : mCelebId);
                startActivity(intentUpload);
                break;
            }

            default:  {
                ret = super.onOptionsItemSelected(item);
            }

        }

        return ret;
    }

}
