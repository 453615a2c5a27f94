/*
 * Binds a Celeb to a grid cell showing its name, its main photo loaded through ImageLoader, and a
 * selection check mark. Placeholder celebs show a fixed add-star drawable instead of a downloaded
 * image. Selection state lives only in the check icon's visibility, which setSelected writes and
 * getSelected reads.
 */
package kr.co.caltetec.kstar.model.celeb;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import kr.co.caltetec.kstar.AppConfig;
import kr.co.caltetec.kstar.KStarApplication;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.model.photo.ModelViewHolder;
import kr.co.caltetec.kstar.model.photo.RequestContext;
import kr.co.caltetec.kstar.toolbox.FixedRatioImageView;

public class CelebGridViewHolder extends ModelViewHolder<Celeb> {
    FixedRatioImageView mMainImageView;
    TextView mNameTextView;
    ImageView mSelectedImageView;

    public CelebGridViewHolder(View convertView, RequestContext context) {
        super(convertView, context);
        mMainImageView = (FixedRatioImageView) convertView.findViewById(R.id.cell_celeb_square_imageview);
        mNameTextView = (TextView) convertView.findViewById(R.id.cell_celeb_name_textview);
        mSelectedImageView = (ImageView) convertView.findViewById(R.id.selected_icon_imageview);
        // Starts every new cell unselected so the check icon and text color are in a known state.
        setSelected(false);
    }

    @Override
    public void resetView() {
        mMainImageView.setImageBitmap(null);
        ImageLoader.getInstance().cancelDisplayTask(mMainImageView);
    }

    @Override
    protected void configureViewForItem(Celeb item) {
        if(item.isHolder()) {
            mNameTextView.setText(item.name);
            mMainImageView.setImageDrawable(KStarApplication.getInstance().getResources().getDrawable(R.drawable.profile_ic_addstar));
        } else {
            mNameTextView.setText(item.name);
            ImageLoader.getInstance().displayImage(item.getMainPhotoLink(AppConfig.IMAGE_SERVER_HOST), mMainImageView);
        }
    }
    public void setSelected(boolean selected) {
        if(selected) {
            mSelectedImageView.setVisibility(View.VISIBLE);
            mNameTextView.setTextColor(KStarApplication.getInstance().getResources().getColor(R.color.celeb_pick_text_selected));
        }
        else {
            mSelectedImageView.setVisibility(View.INVISIBLE);
            mNameTextView.setTextColor(KStarApplication.getInstance().getResources().getColor(R.color.celeb_pick_text_unselected));
        }
    }
    public boolean getSelected()
    {
        // Reads the state back from the icon's visibility rather than from a separate field.
        return mSelectedImageView.getVisibility() == View.VISIBLE;
    }
}
