/*
 * onCreate must set mFragment in both branches: a new fragment on a first start, or the one the
 * manager restored under the container id. post reads the celeb, content link, type and comment
 * from it. Posting works from the action view's button or from the Next menu item. The upload
 * itself lives in ImageUploadService, so finishing right after startService does not stop it.
 */
package kr.co.caltetec.kstar.ui.upload;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import kr.co.caltetec.kstar.CommonFragmentActivity;
import kr.co.caltetec.kstar.LocalData;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.network.ImageUploadService;
import kr.co.caltetec.kstar.ui.UiUtil;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Hosts an UploadPhotoFragment. Posting hands the picked celeb, content and comment to
 * ImageUploadService, which uploads in the background, and closes the screen.
 */
public class UploadPhotoActivity extends CommonFragmentActivity {

    /**
     * The extra may be absent or null; the fragment then starts with no celeb chosen.
     */
    public static final String kIntentKeyCelebId = "celebId";

    /**
     * post dereferences this field, so it must be set before the menu can be used.
     */
    UploadPhotoFragment mFragment;

    /**
     * celebId is pre-selected in the celeb list; it may be null.
     */
    public static Intent createIntent(Context ctx, String celebId) {
        Intent intent = new Intent(ctx, UploadPhotoActivity.class);
        intent.putExtra(kIntentKeyCelebId, celebId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fill_fragment);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle(R.string.label_add_photo);

        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            mFragment = new UploadPhotoFragment();
            // NumberUtils.toInt turns the login user id "42" into 42, and gives 0 when the id is
            // null or not a number.
            mFragment.setArguments(UploadPhotoFragment.createArgumentsBundle(
                    NumberUtils.toInt(LocalData.getLoginUserId()),
                    getIntent().getStringExtra(kIntentKeyCelebId),
                    null));
            getSupportFragmentManager().beginTransaction().add(R.id.activity_fill_frag_root, mFragment).commit();
        }
        else {
            // The restored fragment keeps its own state, so the intent's celeb id is not applied
            // again.
            mFragment = (UploadPhotoFragment) getSupportFragmentManager().findFragmentById(R.id.activity_fill_frag_root);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_next, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Reuses the shared Next layout and only relabels its button as Post.
        TextView button = (TextView) menu.findItem(R.id.action_next).getActionView().findViewById(R.id.menu_red_button_root_layout);
        button.setText(R.string.label_post);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post();
            }
        });
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            // Also handles a plain click on the Next item, so both paths reach post.
            case R.id.action_next:
                post();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void post() {
        // Only the celeb and the content are required; the comment and content type are sent as
        // they are.
        if (mFragment.getCelebId() == null || mFragment.getResourceLink() == null) {
            UiUtil.showSimpleToast(R.string.upload_choose_celeb_and_content, false);
            return;
        }

        Intent intent = new Intent(this, ImageUploadService.class);
        // The picked content travels as the intent's data Uri; the other values go as extras.
        intent.setData(mFragment.getResourceLink());
        intent.putExtra(ImageUploadService.kIntentKeyCelebId, mFragment.getCelebId());
        intent.putExtra(ImageUploadService.kIntentKeyContentType, mFragment.getContentType());
        intent.putExtra(ImageUploadService.kIntentKeyComment, mFragment.getComment());
        startService(intent);
        finish();
    }
}
