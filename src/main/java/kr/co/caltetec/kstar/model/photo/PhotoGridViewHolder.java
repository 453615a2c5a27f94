/*
 * Binds an Article to a timeline card in either the default or the official layout. Binding clears
 * overlays and the avatar, sets the image's aspect ratio from the preview and loads the resized
 * photo once the image view has a width. It then fills in the description, a GIF or video or
 * YouTube overlay, an account-type mark, the source avatar and screen name, the relative time and
 * the like and comment counters. Views are recycled, so resetView clears everything that later
 * branches only set conditionally, and a deferred photo load first checks that the same article is
 * still bound. The description, counters, timestamp, avatar, username and profile mark may be
 * missing from a layout and are null-checked.
 */
package kr.co.caltetec.kstar.model.photo;

import android.graphics.Bitmap;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kr.co.caltetec.kstar.AppConfig;
import kr.co.caltetec.kstar.KStarApplication;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.Util;
import kr.co.caltetec.kstar.model.MediaSource;
import kr.co.caltetec.kstar.network.ErrorUtil;
import kr.co.caltetec.kstar.toolbox.FixedRatioImageView;
import kr.co.caltetec.mpx.Bug356FixingSimpleImageLoadingListener;

public class PhotoGridViewHolder extends ModelViewHolder<Article> {

    /**
     * Selects both the inflated layout and whether account marks come from the detail or the
     * timeline resource.
     */
    public enum Style {
        Default, Official
    }

    FixedRatioImageView mMainImageView;
    TextView mDescriptionTextView;
    TextView mHeartTextView;
    TextView mCommentTextView;
    ImageButton mPhotoOverlayButton;
    ImageView mPhotoOverlayMark;
    TextView mTimestampTextView;
    TextView mUsernameTextView;
    ImageView mUserProfileImageView;
    ImageView mProfileOverlayMark;

    Date mTimeStamp;

    Style mStyle;

    /**
     * Defaults to true; setShouldLinkifyText changes it for later binds.
     */
    boolean mShouldLinkifyText = true;

    /**
     * True once a photo has finished loading and the placeholder background was removed. resetView
     * restores the placeholder only in that case.
     */
    private boolean mIsLoaded;

    /**
     * Default and any unlisted style use the standard card layout, and Official uses the official
     * one. mStyle is set right after construction, before any item is bound.
     */
    public static PhotoGridViewHolder createInstance(Style style, LayoutInflater inflater, ViewGroup root,RequestContext requestContext) {
        int layoutId = 0;
        switch (style) {
            case Default:
            default:
                layoutId = R.layout.photo_in_timeline_with_detail_card;
                break;
            case Official:
                layoutId = R.layout.official_photo_in_timeline_with_detail_card;
                break;
        }

        View v = inflater.inflate(layoutId, root, false);

        PhotoGridViewHolder holder = new PhotoGridViewHolder(v, requestContext);
        holder.mStyle = style;
        v.setTag(holder);
        return holder;
    }

    public PhotoGridViewHolder(View rootView, RequestContext requestContext) {
        super(rootView, requestContext);

        mMainImageView = (FixedRatioImageView) rootView.findViewById(R.id.photo_imageview);
        mDescriptionTextView = (TextView) rootView.findViewById(R.id.photo_desc_textview);
        mHeartTextView = (TextView) rootView.findViewById(R.id.like_num_textview);
        mCommentTextView = (TextView) rootView.findViewById(R.id.comment_num_textview);
        mPhotoOverlayButton = (ImageButton) rootView.findViewById(R.id.photo_overlay);
        mPhotoOverlayMark = (ImageView) rootView.findViewById(R.id.photo_overlay_mark);
        mTimestampTextView = (TextView) rootView.findViewById(R.id.timestamp_textview);
        mUsernameTextView = (TextView) rootView.findViewById(R.id.username_textview);
        mUserProfileImageView = (ImageView) rootView.findViewById(R.id.user_imageview);
        mProfileOverlayMark = (ImageView) rootView.findViewById(R.id.profile_overlay_mark);
    }

    /**
     * Runs before each configure, so a recycled card never keeps the previous article's bitmap,
     * overlays, avatar or name.
     */
    @Override
    public void resetView() {
        mMainImageView.setImageBitmap(null);
        if (mIsLoaded) {
            Util.setBackground(mMainImageView, KStarApplication.getInstance().getResources().getDrawable(R.drawable.timeline_board_pic));
            mIsLoaded = false;
        }
        mPhotoOverlayButton.setVisibility(View.GONE);
        mPhotoOverlayMark.setVisibility(View.GONE);
        if (mProfileOverlayMark != null) {
            mProfileOverlayMark.setVisibility(View.GONE);
        }

        if (mUserProfileImageView != null) {
            // Passing a null URI through ImageLoader replaces the avatar load for this view, so an
            // earlier pending load does not land on the new article's card.
            ImageLoader.getInstance().displayImage(null, mUserProfileImageView);
        }
        // An article without a main media source has no username; the previous one is cleared.
        if (mUsernameTextView != null) {
            mUsernameTextView.setText(null);
        }
    }

    /**
     * The resized link depends on the image view's current size, so this needs a measured width.
     * On completion the placeholder background is dropped and mIsLoaded is set.
     */
    protected void loadPhoto() {
        if (mCurrentItem != null) {
            ImageLoader.getInstance().displayImage(mCurrentItem.getResizedPhotoLink(mMainImageView), mMainImageView, KStarApplication.getInstance()
                    .getDefaultImageDisplayOptionsForPhoto(), new Bug356FixingSimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    Util.setBackground(mMainImageView, null);
                    mIsLoaded = true;
                }
            });
        }
    }

    @Override
    protected void configureViewForItem(final Article item) {
        mMainImageView.setImageRatio(item.getMediaAspectRatio());

        // A width of zero means the view has not been measured yet, so loading waits for the first
        // layout pass.
        if (mMainImageView.getWidth() > 0) {
            loadPhoto();
        } else {
            mMainImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    Util.removeOnGlobalLayoutListener(mMainImageView, this);
                    // The holder may have been rebound while waiting; the photo is loaded only if
                    // the same article id is still bound, and a newer binding starts its own load.
                    if (item.id.equals(mCurrentItem.id)) {
                        loadPhoto();
                    }
                }
            });
        }

        if (mDescriptionTextView != null) {
            mDescriptionTextView.setText(item.getDescription());
            if (mShouldLinkifyText) {
                Linkify.addLinks(mDescriptionTextView, Linkify.WEB_URLS);
            }
        }

        // Checks media, not preview, so media and its content type must be non-null. The GIF and
        // video checks are independent; since video is checked second, its play icon would win if
        // both matched.
        if (item.media.contentType.equalsIgnoreCase("image/gif")) {
            mPhotoOverlayButton.setImageResource(R.drawable.ic_gif);
            mPhotoOverlayButton.setVisibility(View.VISIBLE);
        }

        if (item.media.contentType.startsWith("video")) {
            mPhotoOverlayButton.setImageResource(R.drawable.com_ic_play);
            mPhotoOverlayButton.setVisibility(View.VISIBLE);
        }

        // Only articles with a main media source get a YouTube icon, an account mark, a source
        // avatar and a screen name; otherwise those views stay as resetView left them.
        MediaSource mediaSource = item.getMainMediaSource();
        if (mediaSource != null) {
            MediaSource.AccountType type = mediaSource.getAccountType();
            if (type == MediaSource.AccountType.Youtube) {
                mPhotoOverlayButton.setImageResource(R.drawable.com_ic_play);
                mPhotoOverlayButton.setVisibility(View.VISIBLE);
            }

            int resId;
            // Official cards use the detail mark and all others the timeline mark; a resource id
            // of zero or less means no mark.
            if (mStyle == Style.Official) {
                resId = type.getDetailMarkResId();
            } else {
                resId = type.getTimelineMarkResId();
            }

            if (resId > 0) {
                // The mark goes on the profile overlay when the layout has one, otherwise on the
                // photo overlay.
                if (mProfileOverlayMark != null) {
                    mProfileOverlayMark.setImageResource(resId);
                    mProfileOverlayMark.setVisibility(View.VISIBLE);
                } else {
                    mPhotoOverlayMark.setImageResource(resId);
                    mPhotoOverlayMark.setVisibility(View.VISIBLE);
                }
            }

            if (mUserProfileImageView != null) {
                // A null or empty source profile image falls back to the celeb's main photo, so
                // celeb must be set then.
                if (mediaSource.profileImage != null && !mediaSource.profileImage.isEmpty()) {
                    ImageLoader.getInstance().displayImage(mediaSource.profileImage, mUserProfileImageView);
                } else {
                    String celebProfile = item.celeb.getMainPhotoLink(AppConfig.IMAGE_SERVER_HOST);
                    ImageLoader.getInstance().displayImage(celebProfile, mUserProfileImageView);
                }
            }

            if (mUsernameTextView != null) {
                mUsernameTextView.setText(mediaSource.screenName);
            }
        }

        updateTimeStamp();

        updateWithItem(item);
    }

    /**
     * Refreshes only the counters and the like icon from the article.
     */
    protected void updateWithItem(Article item) {
        if (mHeartTextView != null) {
            mHeartTextView.setText("" + item.likesCount);

            int heartDrawableId = R.drawable.timeline_ic_like;
            // A filled heart is shown when the current user likes the article.
            if (item.doesLike) {
                heartDrawableId = R.drawable.timeline_ic_like_r;
            }
            mHeartTextView.setCompoundDrawablesWithIntrinsicBounds(heartDrawableId, 0, 0, 0);
        }

        if (mCommentTextView != null) {
            mCommentTextView.setText("" + item.commentsCount);
        }
    }

    /**
     * Does nothing when the layout has no timestamp view. A parse failure is reported through
     * ErrorUtil and leaves the text blank.
     */
    public void updateTimeStamp() {
        if (mTimestampTextView != null) {
            try {
                mTimeStamp = Util.parseServerTimeStamp(mCurrentItem.createdAt);
            } catch (Exception e) {
                Map<String, String> extra = new HashMap<String, String>();
                extra.put("timeStamp", mCurrentItem.createdAt);
                ErrorUtil.handleUnexpectedException(e, extra, false);
                mTimeStamp = null;
            }
            if (mTimeStamp != null) {
                mTimestampTextView.setText(Util.getUserFriendlyRelativeTimeString(mTimeStamp));
            } else {
                mTimestampTextView.setText("");
            }
        }
    }

    /**
     * Applies from the next bind on; text already shown is not changed.
     */
    public void setShouldLinkifyText(boolean enable) {
        this.mShouldLinkifyText = enable;
    }
}
