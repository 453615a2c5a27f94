/*
 * Shows one image from a URI at full screen, loaded with Universal Image Loader into a PhotoView
 * attacher that turns zooming on only after the bitmap arrives. A UiViewStateHelper over the root
 * frame shows a LOADING view during the load. It shows an ERROR view on failure or cancellation,
 * and an event from that error view reloads the image. An optional overlay view, built by an
 * MPXViewProvider set before onCreateView, is added on top of the frame and fades in or out on
 * each tap of the image.
 */
package kr.co.caltetec.mpx.ui;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import kr.co.caltetec.kstar.CommonFragment;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.Util;
import kr.co.caltetec.kstar.ui.KStarUIViewStateHelperFactory;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoFullViewerFragment extends CommonFragment implements UiViewStateHelper.ViewEventListener {
    private static final String kArgumentKeyPhotoUri = "photoUri";

    Uri mPhotoUri;
    Bitmap mBitmap;
    ImageView mMainImageView;
    FrameLayout mMasterView;
    PhotoViewAttacher mAttacher;
    UiViewStateHelper mViewStateHelper;
    View mOverlayView;
    MPXViewProvider mOverlayViewProvider;

    /**
     * onCreateView reads the URI from these arguments, so the fragment must be given this bundle
     * before its view is created.
     */
    public static Bundle createArgumentsBundle(Uri photoUri) {
        Bundle b = new Bundle();
        b.putParcelable(kArgumentKeyPhotoUri, photoUri);
        return b;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if( mAttacher != null ) {
            // Releases the attacher's hold on the image view. mAttacher is null if no view was
            // ever created.
            mAttacher.cleanup();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMasterView = (FrameLayout)inflater.inflate(R.layout.photo_fullviewer, container, false);
        mMainImageView = (ImageView)mMasterView.findViewById(R.id.content_view);
        mViewStateHelper = KStarUIViewStateHelperFactory.createViewStateHelperForSimpleNetworking(mMasterView, mMainImageView, this);
        mPhotoUri = getArguments().getParcelable(kArgumentKeyPhotoUri);
        mAttacher = new PhotoViewAttacher(mMainImageView);
        // Zoom stays off until onLoadingComplete, so gestures are not applied before the loaded
        // bitmap is in place.
        mAttacher.setZoomable(false);
        // loadImage runs before loadOverlay, so the overlay is added to the frame after the
        // LOADING view and is drawn above it.
        loadImage();
        loadOverlay();

        mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                toggleOverlay();
            }
        });
        return mMasterView;
    }

    /**
     * Does nothing when there is no overlay. A visible overlay fades out over 350 ms and becomes
     * INVISIBLE only when the fade ends. A hidden overlay is made visible and then fades in over
     * the same time.
     */
    protected void toggleOverlay() {
        if( mOverlayView != null ) {
            if (mOverlayView.getVisibility() == View.VISIBLE) {
                AlphaAnimation anim = new AlphaAnimation(1, 0);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // INVISIBLE keeps the overlay's layout space, and the next toggle takes
                        // the fade-in branch.
                        mOverlayView.setVisibility(View.INVISIBLE);
                    }
                });
                anim.setDuration(350);
                mOverlayView.startAnimation(anim);
            } else {
                Util.setAlpha(mOverlayView, 0);
                mOverlayView.setVisibility(View.VISIBLE);
                AlphaAnimation anim = new AlphaAnimation(0, 1);
                anim.setAnimationListener(null);
                anim.setDuration(350);
                mOverlayView.startAnimation(anim);
            }
        }
    }

    private void loadOverlay() {
        if( mOverlayViewProvider != null ) {
            // No arguments and no listener are passed, so the overlay cannot report events back to
            // this fragment.
            mOverlayView = mOverlayViewProvider.getViewWithArguments(mMasterView, null, null);
            if( mOverlayView != null ) {
                mMasterView.addView(mOverlayView);
            }
        }
    }

    /**
     * Takes effect only if called before onCreateView, since the overlay is built there once.
     */
    public void setOverlayViewProvider(MPXViewProvider overlayProvider) {
        mOverlayViewProvider = overlayProvider;
    }

    private void loadImage() {
        mViewStateHelper.setAdditionalState(KStarUIViewStateHelperFactory.State.LOADING.ordinal(), null);

        //use UIL here
        ImageLoader.getInstance().displayImage(mPhotoUri.toString(), mMainImageView, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                mViewStateHelper.setAdditionalState(KStarUIViewStateHelperFactory.State.ERROR.ordinal(),new MPXErrorArguments(failReason));
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                mBitmap = loadedImage;
                mViewStateHelper.resetAdditionalState();
                // update lets the attacher pick up the newly set drawable before zooming is turned
                // on.
                mAttacher.update();
                mAttacher.setZoomable(true);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                // A cancelled load is treated as an error, so the error view can trigger a reload.
                mViewStateHelper.setAdditionalState(KStarUIViewStateHelperFactory.State.ERROR.ordinal(), new MPXErrorArguments("Cancelled"));
            }
        });
    }

    @Override
    public void onMPXViewEvent(int targetState, MPXArguments event) {
        // targetState is the state whose view raised the event. Only events from the ERROR view
        // reload the image, for example a retry after a failed load.
        if( KStarUIViewStateHelperFactory.State.values()[targetState] == KStarUIViewStateHelperFactory.State.ERROR) {
            loadImage();
        }
    }
}
