/*
 * Binds a ranked user to one row of a ranking list: name, rank, profile image, and an optional
 * score and rank icon. The constructor looks up the child views and sizes the image,
 * configureViewForItem fills them for an item, and resetView undoes the image state before the row
 * is reused. With highlighting on, the logged-in user's row gets a pink background and white text,
 * while every other row gets gray with red text.
 */
package kr.co.caltetec.kstar.model;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import kr.co.caltetec.kstar.AppConfig;
import kr.co.caltetec.kstar.KStarApplication;
import kr.co.caltetec.kstar.LocalData;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.Util;
import kr.co.caltetec.kstar.model.photo.ModelViewHolder;
import kr.co.caltetec.kstar.model.photo.RequestContext;
import kr.co.caltetec.kstar.toolbox.FixedRatioImageView;

public class KStarUserWithRankingViewHolder extends ModelViewHolder<KStarUserWithRanking> {
    FixedRatioImageView mMainImageView;

    TextView mNameTextView;
    TextView mRankTextView;
    ImageView mRankIconImageView;
    TextView mScoreTextView;

    /**
     * The background this holder's view was built with, restored in resetView.
     */
    Drawable mBackgroundDrawable = null;

    /**
     * Turned off through setHighlightMe, so that no row is drawn as the logged-in user's.
     */
    private boolean mHighlightMe = true;

    public KStarUserWithRankingViewHolder(View rootView, RequestContext requestContext) {
        super(rootView, requestContext);

        mMainImageView = (FixedRatioImageView) rootView.findViewById(R.id.fan_ranking_cell_imageview);
        mNameTextView = (TextView) rootView.findViewById(R.id.fan_ranking_cell_name_textview);
        mRankTextView = (TextView) rootView.findViewById(R.id.fan_ranking_cell_rank_textview);
        mRankIconImageView = (ImageView) rootView.findViewById(R.id.fan_ranking_cell_icon);
        mScoreTextView = (TextView) rootView.findViewById(R.id.fan_ranking_cell_score);

        // Saves the layout's own background so resetView can put it back after
        // configureViewForItem clears it.
        if (mBackgroundDrawable == null) {
            mBackgroundDrawable = mMainImageView.getBackground();
        }

        // initialize imageview size
        final int width = KStarApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.fan_ranking_profile_width);
        mMainImageView.getLayoutParams().width = width;
        mMainImageView.setCornerRadius(width);
    }

    public void setHighlightMe(boolean value) {
        mHighlightMe = value;
    }

    @Override
    public void resetView() {
        // Restores the background that configureViewForItem removes while an image is
        // shown.
        mMainImageView.setImageBitmap(null);
        Util.setBackground(mMainImageView, mBackgroundDrawable);
    }

    @Override
    protected void configureViewForItem(KStarUserWithRanking item) {
        Resources r = KStarApplication.getInstance().getResources();

        Util.setBackground(mMainImageView, null);
        mNameTextView.setText(item.nickname);
        // Negative ranks, such as the -1 of an error row, show as a dash.
        if (item.rank < 0) {
            mRankTextView.setText("-");
        } else {
            mRankTextView.setText("" + item.rank);
        }

        if (item.hasProfileImage()) {
            // Loads the full image link on the image server host rather than a resized photo link.
            ImageLoader.getInstance().displayImage(item.getProfileImageLink(AppConfig.IMAGE_SERVER_HOST), mMainImageView);
        } else {
            mMainImageView.setImageDrawable(KStarApplication.getInstance().getResources().getDrawable(R.drawable.profile_mypic));
        }

        // The login id is the receiver of equals, so it must not be null while highlighting is on.
        if (mHighlightMe && LocalData.getLoginUserId().equals(item.getUniqueID())) {
            Util.setBackground(mRootView, r.getDrawable(R.drawable.pink_selectable_background));
            mRankTextView.setTextColor(r.getColor(android.R.color.white));
            mNameTextView.setTextColor(r.getColor(android.R.color.white));
            // The score and icon views are checked for null because a row layout may lack them.
            if (mScoreTextView != null) {
                mScoreTextView.setTextColor(r.getColor(android.R.color.white));
            }

        } else {
            Util.setBackground(mRootView, r.getDrawable(R.drawable.gray_selectable_background));
            mRankTextView.setTextColor(r.getColor(R.color.style_red_color6));
            mNameTextView.setTextColor(r.getColor(R.color.style_red_color6));
            if (mScoreTextView != null) {
                mScoreTextView.setTextColor(r.getColor(R.color.style_ranking_point));
            }
        }

        if (mRankIconImageView != null) {
            mRankIconImageView.setImageResource(getRankIcon(item));
        }

        if (mScoreTextView != null) {
            mScoreTextView.setText("" + item.score);
        }
    }

    private int getRankIcon(KStarUserWithRanking item) {
        int iconResId = R.drawable.fr_ic_blue;

        // Rank 1 gets the king badge, 2 to 10 get yellow, and 0, negative or above 10 get blue;
        // for example, rank 7 gives the yellow icon and rank 11 gives blue.
        if (item.rank < 1) {
            // unknown --> blue
        } else if (item.rank == 1) {
            // gold
            iconResId = R.drawable.fr_ic_kingbadge;

        } else if (item.rank <= 10) {
            // platinum
            iconResId = R.drawable.fr_ic_yellow;
        
        } else {
            // blue
        }

        return iconResId;
    }
}
