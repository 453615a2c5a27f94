/*
 * Binds a Celeb to a ranking row: name, rank, rank change with an up or down arrow, a medal for
 * the top three, score, main photo and following indicators. configureViewForItem fills
 * everything, while onItemUpdated refreshes only the following indicators through updateFollowing.
 * Several views are checked for null before use, so the holder also works with a layout that lacks
 * them.
 */
package kr.co.caltetec.kstar.model.celeb;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import kr.co.caltetec.kstar.AppConfig;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.model.photo.ModelViewHolder;
import kr.co.caltetec.kstar.model.photo.RequestContext;
import kr.co.caltetec.kstar.toolbox.FixedRatioImageView;

public class CelebRankingViewHolder extends ModelViewHolder<Celeb> {
    FixedRatioImageView mMainImageView;
    TextView mNameTextView;
    TextView mRankTextView;
    TextView mRankChangeTextView;
    TextView mScoreTextView;
    ImageView mMedalImageView;
    ImageView mFollowingImageView;
    TextView mFollowingTextView;
    View mFollowingMark;

    public CelebRankingViewHolder(View convertView, RequestContext context){
        super(convertView, context);
        mMainImageView = (FixedRatioImageView) convertView.findViewById(R.id.cell_celeb_with_rank_main_imageview);
        mNameTextView = (TextView) convertView.findViewById(R.id.cell_celeb_with_rank_name_textview);
        mRankTextView = (TextView) convertView.findViewById(R.id.cell_celeb_with_rank_rank_textview);
        mRankChangeTextView = (TextView) convertView.findViewById(R.id.cell_celeb_with_rank_change_textview);
        mMedalImageView = (ImageView) convertView.findViewById(R.id.cell_celeb_with_rank_medal_imageview);
        mFollowingImageView = (ImageView) convertView.findViewById(R.id.cell_celeb_with_rank_following_imageview);
        mFollowingTextView = (TextView) convertView.findViewById(R.id.cell_celeb_with_rank_following_textview);
        mFollowingMark = convertView.findViewById(R.id.cell_celeb_with_rank_follow_mark);
        mScoreTextView = (TextView) convertView.findViewById(R.id.cell_celeb_with_rank_score);
    }

    @Override
    public void resetView() {
        mMainImageView.setImageBitmap(null);
    }

    @Override
    public void setItem(Celeb item) {
        super.setItem(item);
    }

    @Override
    protected void configureViewForItem(Celeb item) {
        mNameTextView.setText(item.name);
        mRankTextView.setText(""+item.rank);
        // Set here as the raw number; the zero case below replaces it with a dash.
        mRankChangeTextView.setText(""+item.updown);

        // Ranks 1, 2 and 3 map to gold, silver and bronze; any other rank, including 0 or
        // negative, leaves medalId 0 and clears the medal image so a recycled row does not keep an
        // old medal.
        int medalId = 0;
        switch(item.rank) {
            case 1:
                medalId = R.drawable.ranking_ic_goldmedal;
                break;
            case 2:
                medalId = R.drawable.ranking_ic_silvermedal;
                break;
            case 3:
                medalId = R.drawable.ranking_ic_bronzemedal;
                break;
            default:
                medalId = 0;
                break;
        }

        if(medalId == 0)
            mMedalImageView.setImageDrawable(null);
        else
            mMedalImageView.setImageResource(medalId);

        // Positive updown means the celeb moved up: for example 2 shows 2 with an up arrow, -1
        // shows -1 with a down arrow, and 0 shows a dash with no icon.
        if (item.updown > 0) {
            mRankChangeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ranking_ic_up, 0, 0, 0);
        } else if (item.updown < 0) {
            mRankChangeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ranking_ic_down, 0, 0, 0);
        } else {
            mRankChangeTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            mRankChangeTextView.setText("-");
        }

        updateFollowing(item);

        // Only set when the layout has a score view; otherwise findViewById returned null.
        if(mScoreTextView != null)
            mScoreTextView.setText(""+item.score);

        ImageLoader.getInstance().displayImage(item.getMainPhotoLink(AppConfig.IMAGE_SERVER_HOST), mMainImageView);
    }

    @Override
    protected void onItemUpdated(Celeb item) {
        updateFollowing(item);
    }

    /**
     * Shows a red icon and a visible mark and text when following, and a gray icon with an
     * invisible mark and text otherwise; invisible views still take up space. Each view is skipped
     * if absent.
     */
    void updateFollowing(Celeb c) {
        if(mFollowingImageView != null){
            if (c.isFollowing) {
                mFollowingImageView.setImageResource(R.drawable.ranking_ic_red);
            } else {
                mFollowingImageView.setImageResource(R.drawable.ranking_ic_gray);
            }
        }

        if(mFollowingMark != null) {
            mFollowingMark.setVisibility(c.isFollowing ? View.VISIBLE : View.INVISIBLE);
        }

        if(mFollowingTextView != null) {
            mFollowingTextView.setVisibility(c.isFollowing ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
