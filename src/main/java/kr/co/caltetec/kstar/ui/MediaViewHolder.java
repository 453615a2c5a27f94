/*
 * Shows one Media item in a frame that holds an image view, a web view for GIFs, a video view, a
 * progress bar and a play overlay. Binding starts in configureViewForItem, which waits for layout
 * and then sends GIFs straight to loadMedia and every other type through loadPreview. loadPreview
 * displays a path from Util.getBestAvailableCachedImagePath first and then calls loadMedia back on
 * the Handler's thread, but only if the holder still shows the same item. loadMedia picks the
 * loader by content type, and the mPreviewIsBestImage flag, set by loadPreview and cleared by
 * resetView, lets it skip a second download. showImage loads a given URI outside this item flow.
 */
package kr.co.caltetec.kstar.ui;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import kr.co.caltetec.kstar.AppConfig;
import kr.co.caltetec.kstar.KStarApplication;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.Util;
import kr.co.caltetec.kstar.model.Media;
import kr.co.caltetec.kstar.model.photo.ModelViewHolder;
import kr.co.caltetec.kstar.model.photo.RequestContext;
import kr.co.caltetec.kstar.network.ErrorUtil;

public class MediaViewHolder extends ModelViewHolder<Media> {
    ImageView mImageView;
    ProgressBar mProgressBar;
	FrameLayout mFrameLayout;
    WebView mWebView;

	VideoView mVideoView;
    ImageView mPlayMarkOverlayView;
    /**
     * True when the preview from loadPreview is wider than the image view, so loadMedia skips the
     * resized download; cleared by resetView and when the preview fails.
     */
    boolean mPreviewIsBestImage;
	
	/**
	 * Inflates without attaching to root and stores the holder as the view's tag, which is how
	 * setItemToListableView-style code gets the holder back from a recycled view.
	 */
	public static MediaViewHolder createInstance(LayoutInflater inflater, ViewGroup root, RequestContext requestContext)
	{
		View v = inflater.inflate(R.layout.media_view_layout, root, false);
		MediaViewHolder holder = new MediaViewHolder(v, requestContext);
		v.setTag(holder);
		return holder;
	}
	
	/**
	 * The root view is cast to FrameLayout, so the layout's root must be one; child views are
	 * looked up once here.
	 */
	public MediaViewHolder(View rootView, RequestContext requestContext) {
		super(rootView, requestContext, true);
		mFrameLayout = (FrameLayout) rootView;
        mWebView = (WebView) rootView.findViewById(R.id.webview);
		mVideoView = (VideoView) rootView.findViewById(R.id.videoView);
		mImageView = (ImageView) rootView.findViewById(R.id.imageView);
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        mPlayMarkOverlayView = (ImageView) rootView.findViewById(R.id.imageViewPlayOverlay);
	}
	
	@Override
	public void resetView() {
        mWebView.setVisibility(View.GONE);
        mWebView.setWebViewClient(null);
		mVideoView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.INVISIBLE);
        mImageView.setVisibility(View.VISIBLE);
        mPlayMarkOverlayView.setVisibility(View.GONE);

		mVideoView.stopPlayback();
		ImageLoader.getInstance().displayImage(null, mImageView);
        mPreviewIsBestImage = false;
	}

    protected void loadBestImage()
    {
        String link = Util.getResizedPhotoLink(mCurrentItem.fileName, mImageView, null);
        loadImage(link);
    }

    /**
     * The Handler is bound to the thread that calls this method, and every listener callback posts
     * setLoading through it, so the progress bar always changes on that thread whichever thread
     * the callback arrives on.
     */
    protected void loadImage(String link) {
        final Handler h = new Handler();
        final Util.Block setLoadingBlock = new Util.Block() {
            public void run(final Object value) {
                final boolean loading = (Boolean) value;
                h.post(new Runnable() {
                    public void run()
                    {
                        setLoading(loading);
                    }
                });
            };
        };

        // Starting shows the progress bar; failure, completion and cancellation all hide it again.
        ImageLoader.getInstance().displayImage(
            link,
            mImageView,
            new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    setLoadingBlock.run(true);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    setLoadingBlock.run(false);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    setLoadingBlock.run(false);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    setLoadingBlock.run(false);
                }
            }
        );
    }

    /**
     * Example: "image/gif" plays in the web view from the full IMAGE_SERVER_HOST URL, "video/mp4"
     * loads nothing here, "image/jpeg" downloads a resized link unless the preview was already
     * good enough, and any other type is passed to ErrorUtil.
     */
    protected void loadMedia(){

        if (mCurrentItem.contentType.equals("image/gif")) {
            String link = Util.getFullUrl(mCurrentItem.fileName, AppConfig.IMAGE_SERVER_HOST);
            loadGifImage(link, mCurrentItem.imageWidth, mCurrentItem.imageHeight);
        }
        else if (mCurrentItem.contentType.startsWith("video")) {
            // Video content is not loaded here
        }
        else if(mCurrentItem.contentType.startsWith("image")) {
            if (!mPreviewIsBestImage){
                loadBestImage();
            }
        }
        else {
            ErrorUtil.handleUnexpectedException(new Exception("Cannot load media : " + mCurrentItem.contentType), false);
        }
    }

    /**
     * The image view stays visible until the page starts, so whatever preview it holds remains on
     * screen while the GIF begins loading.
     */
    private void loadGifImage(final String link, final int width, final int height) {
        mWebView.setVisibility(View.VISIBLE);
        mVideoView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.INVISIBLE);
        setLoading(true);
        mImageView.setVisibility(View.VISIBLE);

        // onPageStarted swaps the image view for the web view; onPageFinished hides the progress
        // bar.
        mWebView.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView webview, String url, Bitmap favicon) {
                super.onPageStarted(webview, url, favicon);

                mImageView.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                setLoading(false);
            }
        });
        // On ACTION_UP the touch is reported as an item click; returning false still lets the web
        // view handle the touch itself.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if(mOnClickListener!=null && event.getAction()==MotionEvent.ACTION_UP)
                {
                    mOnClickListener.onItemClick(mCurrentItem);
                }
                return false;
            }
        });

        // The initial scale is a percentage of the web view width over the GIF width: a 720 px
        // wide view and a 360 px wide GIF give 200, so the GIF is drawn at double size to fill the
        // width.
        final Util.Block loadBlock = new Util.Block() {
            @Override
            public void run(Object userInfo) {

                float scale = mWebView.getWidth() * 100.0f / width;
                mWebView.setInitialScale((int) scale);
                mWebView.loadUrl(link);
                mWebView.getSettings().setLoadWithOverviewMode(true);
                mWebView.getSettings().setUseWideViewPort(true);
            }
        };

        // A width of 0 means the view isn't laid out yet and would give a scale of 0, so loading
        // waits for the first layout pass and the listener removes itself so it runs just once.
        if(mWebView.getWidth()==0) {
            mWebView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    loadBlock.run(null);
                    Util.removeOnGlobalLayoutListener(mWebView, this);
                }
            });
        }
        else {
            loadBlock.run(null);
        }
    }

    /**
     * mediaId is captured at call time; the posted callback compares it with mCurrentItem when it
     * runs, so a holder rebound to another item in the meantime doesn't load media for that item.
     */
    protected void loadPreview(){
        Pair<String, Integer> p = Util.getBestAvailableCachedImagePath(mCurrentItem.preview.fileName);
        final String mediaId = new String(mCurrentItem.getUniqueID());

        if (p != null) {

            final Handler h = new Handler();

            final Util.Block loadMediaOnNext = new Util.Block() {
                @Override
                public void run(Object userInfo) {
                    h.post(new Runnable() {
                        public void run() {
                            // If current view holder is not for mediaId, skip
                            if (mCurrentItem.getUniqueID().equals(mediaId)) {
                                loadMedia();
                            }
                        }
                    });
                }
            };

            // Example: a 480 px wide image view and a 640 px preview mark the preview as best, so
            // loadMedia skips the resized image; while the width is still 0 the flag stays false.
            if (mImageView.getWidth() != 0 && mImageView.getWidth() < p.second) {
                mPreviewIsBestImage = true;
            }

            ImageLoader.getInstance().displayImage(p.first, mImageView, new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // A failed preview is no longer the best image, so it still goes on to the
                    // full media. A cancelled one does nothing.
                    mPreviewIsBestImage = false;
                    loadMediaOnNext.run(null);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Once the preview is shown, loadMedia runs next; for a still image with
                    // mPreviewIsBestImage set it then does nothing.
                    loadMediaOnNext.run(null);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        }
        else {
            // With no cached preview path the media is loaded right away.
            loadMedia();
        }
    }

    @Override
    protected void configureViewForItem(Media item) {
		mFrameLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
		{
			@Override
			public void onGlobalLayout() 
			{
                Util.removeOnGlobalLayoutListener(mFrameLayout, this);
                if(mCurrentItem.contentType.equalsIgnoreCase("image/gif")) {
                    loadMedia();
                }
                else {
                    loadPreview();
                }
			}
		});
        mFrameLayout.requestLayout();
	}

	/**
	 * INVISIBLE rather than GONE keeps the bar's space in the layout when hidden.
	 */
	public void setLoading(boolean visible) {
        if (visible) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
	}

	/**
	 * Only sets the drawable; visibility is controlled separately through showPlayOverlayMark.
	 */
	public void setPlayOverlayMark(int resId) {
        mPlayMarkOverlayView.setImageResource(resId);
	}

    public void showPlayOverlayMark(boolean show) {
        mPlayMarkOverlayView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

	public void setUploadTheme() {
		Util.setBackground(mRootView, KStarApplication.getInstance().getResources().getDrawable(R.drawable.upload_gray_rectangle_selectable));
	}

    /**
     * Loads the given URI directly, bypassing the preview step and mCurrentItem; width sets the
     * web view scale for GIFs, and height is not used.
     */
    public void showImage(String fileUri, String mime, int width, int height)
    {
        setLoading(true);
        resetView();
        if(mime.equalsIgnoreCase("image/gif"))
        {
            loadGifImage(fileUri, width, height);
        }
        else
        {
            loadImage(fileUri);
        }
    }
}
