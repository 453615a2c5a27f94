/*
 * Binds a KStarUser to a square grid cell made by createInstance, which inflates the cell and tags
 * the view with its holder. Binding fills in the nickname and loads the profile image. resetView
 * clears the image before the holder is reused for another user.
 */
package kr.co.caltetec.kstar.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.model.photo.ModelViewHolder;
import kr.co.caltetec.kstar.model.photo.RequestContext;
import kr.co.caltetec.kstar.toolbox.FixedRatioImageView;

public class UserGridViewHolder extends ModelViewHolder<KStarUser> {
    FixedRatioImageView mMainImageView;
    TextView mNameTextView;

    static public UserGridViewHolder createInstance(LayoutInflater inflater, ViewGroup root,
                                                RequestContext requestContext)  {
        View v = inflater.inflate(R.layout.cell_user_square,
                root, false);

        UserGridViewHolder holder = new UserGridViewHolder(v, requestContext);
        v.setTag(holder);
        return holder;
    }

    public UserGridViewHolder(View rootView, RequestContext requestContext) {
        super(rootView, requestContext);
        mMainImageView = (FixedRatioImageView)rootView.
                findViewById(R.id.cell_celeb_square_imageview);
        mNameTextView = (TextView)rootView.findViewById(R.id.cell_celeb_name_textview);
    }

    @Override
    public void resetView() {
        /*
         * View holders are reused for different items. Before the relevant image for the new item
         * is loaded, the previous image associated with the view holder needs to be cleared.
         */
        mMainImageView.setImageBitmap(null);
        // Besides clearing the bitmap directly, it also hands the view to ImageLoader with a null
        // URI, so the loader's state for this view is reset as well.
        ImageLoader.getInstance().displayImage(null, mMainImageView);
    }

    @Override
    protected void configureViewForItem(KStarUser item) {
        mNameTextView.setText(item.nickname);
        item.loadProfileImage(mMainImageView);
    }
}
