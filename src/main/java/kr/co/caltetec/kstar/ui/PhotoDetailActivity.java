/*
 * Shows one photo or video article on a detail screen. The article comes from the saved state,
 * from the launching extras, or from a GET request by id. Once it is known, loadFragment adds a
 * PhotoDetailFragment and, for YouTube articles, a player fragment inside an overlay that is shown
 * only for video. Menu actions (like, share, save, delete) either call into the fragment or send
 * network requests, with share and delete passing through dialogs whose answers come back by
 * request code. Orientation changes resize the overlay, and back leaves fullscreen playback before
 * it closes the screen.
 */
package kr.co.caltetec.kstar.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kr.co.caltetec.kstar.AppConfig;
import kr.co.caltetec.kstar.CommonFragmentActivity;
import kr.co.caltetec.kstar.KStarApplication;
import kr.co.caltetec.kstar.LocalData;
import kr.co.caltetec.kstar.MainActivity;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.RequestContextManager;
import kr.co.caltetec.kstar.UserContext;
import kr.co.caltetec.kstar.Util;
import kr.co.caltetec.kstar.model.LocalEventManager;
import kr.co.caltetec.kstar.model.MemDB;
import kr.co.caltetec.kstar.model.News;
import kr.co.caltetec.kstar.model.photo.Article;
import kr.co.caltetec.kstar.network.CustomPostRequest;
import kr.co.caltetec.kstar.network.CustomRequest;
import kr.co.caltetec.kstar.network.ErrorUtil;
import kr.co.caltetec.kstar.network.FansomeUri;
import kr.co.caltetec.kstar.network.StatusReportRequest;
import kr.co.caltetec.kstar.utility.Logger;
import kr.co.caltetec.mpx.VolleyUtil;

import org.json.JSONObject;

/**
 * Serves as the listener for both the delete confirmation dialog and the Facebook connect dialog,
 * told apart by request code, and as the initialization callback for the YouTube player fragment
 * it creates.
 */
public class PhotoDetailActivity
        extends CommonFragmentActivity
        implements ISimpleDialogListener, YouTubePlayer.OnInitializedListener {
    /**
     * kIntentKeyPhoto is also the key under which onSaveInstanceState parcels the article, so
     * onCreate reads it the same way from either bundle.
     */
    public static final String kIntentKeyPhotoId = "photoId";
    public static final String kIntentKeyNewsId = "newsId";
    public static final String kIntentKeyPhoto = "photo";

    /**
     * Request codes handed to SimpleDialogFragment and matched again in onPositiveButtonClicked.
     */
    private static final int kSimpleDialogRequestCodeConnectToFacebook = 1;
    private static final int kSimpleDialogRequestCodeDeletePhoto = 2;

    /**
     * When onActivityResult gets this code with a result other than OK, the pending share is
     * dropped.
     */
    private static final int kFacebookRequestCodeNewPermission = 10;
    private static final int kRequestCodeYoutubeErrorDialog = 2000;

    /**
     * Records a share that is waiting for a Facebook session. It is set to SHARE before login and
     * reset to NONE once the share runs.
     */
    private enum FBAction {
        NONE,
        SHARE
    }

    /**
     * Created by loadFragment or found in the fragment manager after recreation. The like, save
     * and layout callbacks call into it.
     */
    PhotoDetailFragment mFragment;
    MenuItem mMenuDelete;
    MenuItem mMenuLike;
    MenuItem mMenuSavePhoto;
    Article mPhoto;
    /**
     * Computed only in loadFragment; onCreateOptionsMenu reads mCanDeletePhoto to decide whether
     * the delete item shows.
     */
    boolean mIsMyPhoto = false;
    boolean mCanDeletePhoto = false;
    /**
     * Inflated on first use by showLoading and then reused.
     */
    View mLoadingView = null;
    YouTubePlayerSupportFragment mYoutubeFragment;
    View mOverlayView;
    View mOverlayBottomView;
    View mOverlayWhiteMarginView;
    View mOverlayContainerView;
    /**
     * Kept current by the player's fullscreen listener so that onBackPressed can leave fullscreen
     * first.
     */
    boolean mIsFullscreenPlaying;
    YouTubePlayer mYoutubePlayer;

    private FBAction mFBAction = FBAction.NONE;
    boolean mIsPaused;

    /**
     * Passing the whole article lets onCreate skip the network fetch.
     */
    public static Intent createIntent(Context context, Article photo) {
        Intent intent = new Intent(context, PhotoDetailActivity.class);
        intent.putExtra(kIntentKeyPhoto, photo);
        return intent;
    }

    /**
     * Only an id is given, so onCreate fetches the article before showing anything.
     */
    public static Intent createIntent(Context context, String photoId) {
        Intent intent = new Intent(context, PhotoDetailActivity.class);
        intent.putExtra(kIntentKeyPhotoId, photoId);
        return intent;
    }

    /**
     * Also carries a news id, which onCreate uses to mark that news item as read.
     */
    public static Intent createIntent(Context context, String photoId, String newsId) {
        Intent intent = new Intent(context, PhotoDetailActivity.class);
        intent.putExtra(kIntentKeyPhotoId, photoId);
        intent.putExtra(kIntentKeyNewsId, newsId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // load content from intent or saved state
        Bundle contentBundle;
        // A fresh launch reads the extras. A recreated activity reads the bundle that
        // onSaveInstanceState filled under the same key.
        if (savedInstanceState == null) {
            contentBundle = getIntent().getExtras();
        } else {
            contentBundle = savedInstanceState;
        }
        if (contentBundle != null && contentBundle.getParcelable(kIntentKeyPhoto) != null) {
            mPhoto = contentBundle.getParcelable(kIntentKeyPhoto);
            // On a fresh instance the menu items are still null here, so these two calls change
            // nothing; onCreateOptionsMenu repeats them after inflation.
            updateLikeMenu(mPhoto.doesLike);
            updateSavePhotoMenu();
        } else {
            mPhoto = null;
        }

        // YouTube fullscreen support
        if (mPhoto != null && mPhoto.containsYoutubeVideo() && Util.isLandscape(this)) {
            // Landscape video starts without a title bar so the player can fill the screen. The
            // theme must be set before super.onCreate and setContentView to take effect.
            setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fill_fragment_with_overlay);

        // overlay for Youtube video view
        mOverlayContainerView = findViewById(R.id.overlay_container);
        mOverlayView = findViewById(R.id.overlay_video_view);

        mOverlayBottomView = findViewById(R.id.overlay_bottom);
        // Both views stay hidden until onDetailScroll reports a negative offset.
        mOverlayBottomView.setVisibility(View.GONE);

        mOverlayWhiteMarginView = findViewById(R.id.overlay_white_margin);
        mOverlayWhiteMarginView.setVisibility(View.GONE);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            // Clears the title so that only the up button shows.
            setTitle(null);
        }

        // Side effects and fragment creation happen only on first creation, or again when the photo
        // had not arrived before recreation. Otherwise the fragment manager restores the
        // fragments, and adding them again would duplicate them.
        if (savedInstanceState == null || mPhoto == null) {
            String newsId = getIntent().getStringExtra(kIntentKeyNewsId);
            if (newsId != null) {
                // A news item cached in MemDB is marked through the model. Otherwise the server is
                // told directly.
                News news = (News) MemDB.getInstance().getValue(News.class, newsId);
                if (news != null) {
                    news.markAsRead();
                } else {
                    // The response body is ignored and only failures are reported. This request
                    // carries no tag, so cancelAll(this) in onDestroy does not drop it.
                    CustomRequest req = new CustomRequest(
                            Request.Method.POST,
                            FansomeUri.getNewsMarkAsRead(newsId),
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject result) {
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    ErrorUtil.handleVolleyError(error);
                                }
                            }
                    );
                    RequestContextManager.getRequestContext().getRequestQueue().add(req);

                }
            }

            if (mPhoto == null) {
                // A deep-link URI overrides the extra. For a path "/x/123", split gives ["", "x",
                // "123"] and index 2 yields "123". A shorter path throws, the exception is
                // reported without crashing, and the id from the extra is kept.
                String photoId = getIntent().getStringExtra(kIntentKeyPhotoId);
                try {
                    Uri uri = this.getIntent().getData();
                    if (uri != null) {
                        String path = uri.getPath();
                        photoId = path.split("/")[2];
                    }
                } catch (Exception ex) {
                    ErrorUtil.handleUnexpectedException(ex, false);
                }

                // Tagged with this activity so that onDestroy can cancel it. On success the
                // article is parsed and the screen is built; on failure there is nothing to show,
                // so the activity closes.
                CustomRequest req = new CustomRequest(
                        Request.Method.GET,
                        FansomeUri.getPhotoDetail(photoId),
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject result) {
                                mPhoto = Util.readJSONObject(result, Article.class);
                                // The menu may already exist by the time the response arrives, so
                                // the like icon and save visibility are refreshed here rather than
                                // only in onCreateOptionsMenu.
                                updateLikeMenu(mPhoto.doesLike);
                                updateSavePhotoMenu();
                                loadFragment();
                                adjustOverlay();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError err) {
                                ErrorUtil.handleVolleyError(err);
                                finish();
                            }
                        }
                );
                req.setTag(this);
                RequestContextManager.getRequestContext().getRequestQueue().add(req);

            } else {
                // create fragment
                loadFragment();
                adjustOverlay();
            }

        } else { // savedInstanceState != null
                 // restore the fragments in the recreated activity
            mFragment = (PhotoDetailFragment) getSupportFragmentManager().findFragmentById(R.id.activity_fill_frag_root);
            // The player fragment comes back from the fragment manager, but the player does not.
            // It must be initialized again to receive onInitializationSuccess with wasRestored
            // set.
            mYoutubeFragment = (YouTubePlayerSupportFragment) getSupportFragmentManager().findFragmentById(R.id.overlay_video_view);

            if (mYoutubeFragment != null) {
                mYoutubeFragment.initialize("YOUR_YOUTUBE_API_KEY", this);
                // The recreated overlay has to report its size to the fragment again.
                registerOverlayViewLayoutListener();
            }

            adjustOverlay();
        }

    }

    /**
     * Shows the video overlay only for articles holding a YouTube video.
     */
    private void adjustOverlay() {
        if (mPhoto.containsYoutubeVideo()) {
            mOverlayContainerView.setVisibility(View.VISIBLE);
        } else {
            mOverlayContainerView.setVisibility(View.GONE);
        }
    }

    protected void loadFragment() {
        // Deletion is allowed for the author or for a user holding the permission to delete any
        // posting.
        mIsMyPhoto = mPhoto.author.id.equals(LocalData.getLoginUserId());
        mCanDeletePhoto = mIsMyPhoto
                || UserContext.hasPermission(UserContext.Permission.CAN_DELETE_ANY_POSTING);

        // Both fragments go into one transaction so that they are committed together. The player
        // is initialized before it is added, and its result arrives later through
        // onInitializationSuccess or onInitializationFailure.
        PhotoDetailFragment fragment = new PhotoDetailFragment();
        Bundle bundle = PhotoDetailFragment.createArgumentsBundle(mPhoto);
        fragment.setArguments(bundle);
        FragmentTransaction fragTrans = getSupportFragmentManager().beginTransaction();
        fragTrans.add(R.id.activity_fill_frag_root, fragment);
        mFragment = fragment;

        if (mPhoto.containsYoutubeVideo()) {
            mYoutubeFragment = YouTubePlayerSupportFragment.newInstance();
            mYoutubeFragment.initialize("YOUR_YOUTUBE_API_KEY", this);
            fragTrans.add(R.id.overlay_video_view, mYoutubeFragment);
            registerOverlayViewLayoutListener();
        }

        fragTrans.commit();

    }

    /**
     * Waits for the first layout pass in which the overlay has a non-zero size. For example, a
     * pass at 0 by 0 is ignored; at 720 by 405 the listener removes itself, so it runs only once,
     * and the fragment receives 720 and 405.
     */
    protected void registerOverlayViewLayoutListener() {
        final View overlayView = mOverlayView;
        overlayView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                int w = overlayView.getWidth();
                int h = overlayView.getHeight();
                if (w > 0 && h > 0) {
                    Util.removeOnGlobalLayoutListener(overlayView, this);
                    mFragment.onVideoViewSizeChanged(w, h);
                }
            }
        });

    }

    @Override
    protected void onSessionStateChanged(Session session, SessionState state, Exception exception) {
        super.onSessionStateChanged(session, state, exception);
        if (session != null && session.isOpened() && mFBAction == FBAction.SHARE) {
            mFBAction = FBAction.NONE;
            sharePhoto();
            return;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A photo fetch still pending is dropped, so its answer does not reach this instance.
        RequestContextManager.getRequestContext().getRequestQueue().cancelAll(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the pending action lets a share survive recreation. Saving the article lets
        // onCreate skip the fetch and restore fragments instead.
        outState.putSerializable("mFBAction", mFBAction);
        outState.putParcelable(kIntentKeyPhoto, mPhoto);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate and restores the same state again. updateSavePhotoMenu sits outside
        // the null check because it handles a missing article itself.
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            mFBAction = (FBAction) savedInstanceState.getSerializable("mFBAction");
            mPhoto = savedInstanceState.getParcelable(kIntentKeyPhoto);
            if (mPhoto != null) {
                updateLikeMenu(mPhoto.doesLike);
            }
            updateSavePhotoMenu();

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.photo_detail, menu);
        mMenuDelete = menu.findItem(R.id.action_delete);
        mMenuLike = menu.findItem(R.id.action_like);

        // Visibility uses the ownership result from loadFragment.
        mMenuDelete.setVisible(mCanDeletePhoto);

        mMenuSavePhoto = menu.findItem(R.id.action_save_photo);

        if (mPhoto != null) {
            updateLikeMenu(mPhoto.doesLike);
        }
        updateSavePhotoMenu();

        return true;
    }

    /**
     * Saving is hidden for YouTube content, matched case-insensitively on the content type, and
     * while no article is loaded. Nothing happens before the menu exists.
     */
    private void updateSavePhotoMenu() {
        if (mMenuSavePhoto != null) {
            if (mPhoto != null) {
                mMenuSavePhoto.setVisible(!mPhoto.media.contentType.equalsIgnoreCase("video/youtube"));
            } else {
                mMenuSavePhoto.setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
        case android.R.id.home:
            if (isTaskRoot()) {
                // If the activity was the root of the task, we start the main MainActivity when
                // going back up
                Intent mainIntent = MainActivity.createIntent(this, null, false);
                startActivity(mainIntent);
            }
            finish();
            break;

        case R.id.action_like:
            Logger.logSimpleValueWithMessage("likeButton", 2);
            // The fragment performs the like toggle itself.
            mFragment.toggleLike();
            break;

        case R.id.action_share:
            sharePhoto();
            break;

        case R.id.action_save_photo:
            savePhoto();
            break;

        case R.id.action_delete:
            deletePhoto();
            break;

        default:
            result = super.onOptionsItemSelected(item);
            break;
        }

        return result;

    }

    /**
     * Shows the red icon when liked and the gray one otherwise. It does nothing before the menu is
     * inflated.
     */
    protected void updateLikeMenu(boolean like) {
        if (mMenuLike != null) {
            if (like) {
                mMenuLike.setIcon(R.drawable.pd_icon_like_red_b);
            } else {
                mMenuLike.setIcon(R.drawable.pd_icon_like_gray_b);
            }
        }

    }

    private void savePhoto() {
        mFragment.savePhoto();
    }

    /**
     * Sends plain text through the system chooser. The "share" status report is sent as soon as
     * the chooser starts, whether or not a target is picked.
     */
    private void sharePhoto() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getSharingText());
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent,
                getResources().getText(R.string.send_to_title)));

        StatusReportRequest.send("share", null);
    }

    /**
     * Chooses one of four strings by two tests, whether the caption is null or empty and whether
     * the media is video. For example, a video with no caption uses sharing_video_no_content with
     * the celeb name and the web link.
     */
    private String getSharingText() {
        String link = AppConfig.buildAPIUrl(FansomeUri.getWebPhotoDetail(mPhoto.id));
        if (mPhoto.content == null || mPhoto.content.isEmpty()) {
            if (mPhoto.media.isVideo()) {
                return getString(R.string.sharing_video_no_content, mPhoto.celeb.name, link);
            } else {
                return getString(R.string.sharing_text_no_content, mPhoto.celeb.name, link);
            }

        } else {
            if (mPhoto.media.isVideo()) {
                return getString(R.string.sharing_video, mPhoto.celeb.name, mPhoto.content, link);

            } else {
                return getString(R.string.sharing_text, mPhoto.celeb.name, mPhoto.content, link);
            }
        }

    }

    /**
     * The loading view is added once to the window's content frame, on top of the layout, and is
     * then only toggled. INVISIBLE keeps it in place for reuse.
     */
    private void showLoading(boolean show) {
        ViewGroup frame = (ViewGroup) findViewById(android.R.id.content);
        if (show) {
            if (mLoadingView == null) {
                mLoadingView = LayoutInflater.from(this).inflate(R.layout.loading_overlay, frame,
                        false);
                frame.addView(mLoadingView);
            }

            mLoadingView.setVisibility(View.VISIBLE);

        } else {
            if (mLoadingView != null) {
                mLoadingView.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Only asks for confirmation; the delete request is sent from onPositiveButtonClicked under
     * kSimpleDialogRequestCodeDeletePhoto.
     */
    private void deletePhoto() {
        SimpleDialogFragment.SimpleDialogBuilder builder = SimpleDialogFragment
                .createBuilder(this, getSupportFragmentManager());
        builder.setTitle(R.string.photo_detail_delete_title);
        builder.setCancelable(true);
        builder.setPositiveButtonText(android.R.string.ok);
        builder.setNegativeButtonText(android.R.string.cancel);
        builder.setRequestCode(kSimpleDialogRequestCodeDeletePhoto);
        builder.show();
    }

    @Override
    protected boolean shouldBindFacebook() {
        return true;
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        switch (requestCode) {
        case kSimpleDialogRequestCodeDeletePhoto:
            // delete photo
            showLoading(true);

            CustomRequest req = new CustomRequest(
                    Request.Method.DELETE,
                    FansomeUri.getPhotoDelete(mPhoto.id),
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject result) {
                            // Listeners hear of the removal before the screen closes, and the
                            // toast is placed near the top, offset 100 pixels.
                            LocalEventManager.notifyPhotoDeletion(mPhoto);
                            Toast toast = Toast.makeText(PhotoDetailActivity.this,
                                    R.string.photo_deleted, Toast.LENGTH_LONG);

                            toast.setGravity(Gravity.TOP, 0, 100);
                            toast.show();

                            finish();

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A 404 means the photo is already gone on the server, so it is
                            // handled like a deletion: listeners are notified and the screen
                            // closes. The error is still reported.
                            if (error.networkResponse != null
                                    && error.networkResponse.statusCode == 404) {
                                showLoading(false);
                                LocalEventManager.notifyPhotoDeletion(mPhoto);
                                finish();
                                ErrorUtil.handleVolleyError(error);

                            } else {
                                showLoading(false);
                                ErrorUtil.handleVolleyError(error);
                            }

                        }
                    }
            );
            RequestContextManager.getRequestContext().getRequestQueue().add(req);
            break;

        case kSimpleDialogRequestCodeConnectToFacebook:
            // The flag is set before login so that onSessionStateChanged can finish the share if
            // the session opens later. If the returned pair's second value is true, the share runs
            // now and the flag is cleared.
            LocalData.setFacebookAuthenticated(true);
            mFBAction = FBAction.SHARE;
            Pair<Session, Boolean> loginResult = ensureFacebookLogin(true);
            if (loginResult.second == true) {
                mFBAction = FBAction.NONE;
                sharePhoto();
            }
            break;
        }
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A declined permission request cancels the pending share. The result still goes on to the
        // superclass.
        if (requestCode == kFacebookRequestCodeNewPermission) {
            if (resultCode != Activity.RESULT_OK) {
                mFBAction = FBAction.NONE;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        // Errors the library can recover from get its own dialog. Any other error is shown as a
        // toast that includes the reason.
        if (errorReason.isUserRecoverableError()) {
            errorReason.getErrorDialog(this, kRequestCodeYoutubeErrorDialog).show();
        } else {
            String errorMessage = String.format(getString(
                    R.string.error_cannot_play_video), errorReason.toString());
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // In landscape the player always goes fullscreen, and the listener keeps
        // mIsFullscreenPlaying in step for the back button.
        if (mPhoto.containsYoutubeVideo()) {
            StatusReportRequest.send("video", null);
            mYoutubePlayer = player;
            player.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE);
            player.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
                @Override
                public void onFullscreen(boolean fullscreen) {
                    mIsFullscreenPlaying = fullscreen;
                }
            });

            ArrayList<String> videos = new ArrayList<String>();
            // Exactly one video, the article's parsed YouTube id, is queued.
            videos.add(mPhoto.media.parseYoutubeId());

            // Entering landscape at initialization goes straight to fullscreen, matching the
            // title-less theme chosen in onCreate.
            if (Util.isLandscape(this)) {
                player.setFullscreen(true);
            }

            // A restored player resumes playing. A new one only cues the video, which loads it
            // without starting playback.
            if (wasRestored) {
                player.play();
            } else {
                player.cueVideos(videos);
            }

        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The same params object is edited in place and set back at the end so that the new
        // margins and height apply.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mOverlayView.getLayoutParams();

        super.onConfigurationChanged(newConfig);

        int orient = getResources().getConfiguration().orientation;

        switch (orient) {
        // In landscape the detail fragment is made invisible and the overlay fills the parent
        // without margins. Other orientations show the fragment again and give the overlay 5 dp
        // margins with its natural height.
        case Configuration.ORIENTATION_LANDSCAPE:
            if (mFragment != null) {
                mFragment.getView().setVisibility(View.INVISIBLE);
            }
            params.rightMargin = 0;
            params.leftMargin = 0;
            params.bottomMargin = 0;
            params.topMargin = 0;
            params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            break;

        default:
            if (mFragment != null) {
                mFragment.getView().setVisibility(View.VISIBLE);
            }
            int margin = Util.convertDIPToPixel(PhotoDetailActivity.this, 5);
            params.rightMargin = margin;
            params.leftMargin = margin;
            params.topMargin = margin;
            params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            break;
        }

        mOverlayView.setLayoutParams(params);

    }

    @Override
    public void onBackPressed() {
        // While the video is fullscreen, back leaves fullscreen and forces portrait instead of
        // closing the screen.
        if (mIsFullscreenPlaying && mYoutubePlayer != null) {
            mYoutubePlayer.setFullscreen(false);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return;
        }

        super.onBackPressed();
    }

    /**
     * Posts the comment text after trimming it, and text that is empty after trimming sends
     * nothing. No retries are made, so a request that times out is not sent a second time.
     */
    public void showCommentDialog() {
        AlertDialog.Builder builder = UiUtil.createDialogBuilderForTextInput(
                this, getString(R.string.photo_detail_comment_dialog_title), null, new UiUtil.TextInputListener() {

                    @Override
                    public void onTextInputConfirmed(String text) {
                        String msg = text.trim();
                        if (!msg.isEmpty()) {
                            Map<String, Object> param = new HashMap<String, Object>();
                            param.put("comment", msg);
                            CustomPostRequest req = new CustomPostRequest(
                                    FansomeUri.getPostCommentToPhoto(mPhoto.id),
                                    param,
                                    new Response.Listener<JSONObject>() {

                                        @Override
                                        public void onResponse(JSONObject result) {
                                            // On success the input is cleared, the comment list is
                                            // reloaded, the local comment count goes up by one so
                                            // that the shown count matches, and the keyboard is
                                            // hidden.
                                            mFragment.mCommentEditText.setText("");
                                            UiUtil.showSimpleToast(R.string.photo_detail_comment_successful, false);
                                            mFragment.refreshListableList();
                                            mPhoto.increaseCommentCount(1);
                                            mFragment.updateCommentCount();

                                            InputMethodManager imm = (InputMethodManager) KStarApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(mFragment.mCommentEditText.getWindowToken(), 0);
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            ErrorUtil.handleVolleyError(error);
                                        }
                                    });

                            req.setRetryPolicy(VolleyUtil.createNoRetryPolicy());
                            RequestContextManager.getRequestContext().getRequestQueue().add(req);
                        }
                    }
                });

        AlertDialog dialog = builder.create();

        // Opens the keyboard together with the dialog so that typing can start at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();

    }

    /**
     * Both overlays follow the same test. For example, y = -20 shows both views, while y = 0 or
     * higher hides both.
     */
    public void onDetailScroll(int y) {
        mOverlayBottomView.setVisibility(y < 0 ? View.VISIBLE : View.GONE);
        mOverlayWhiteMarginView.setVisibility(y >= 0 ? View.GONE : View.VISIBLE);
    }

}
