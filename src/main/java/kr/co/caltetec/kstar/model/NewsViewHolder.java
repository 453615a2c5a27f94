/*
 * Binds a News to an inflated news_cell layout. It shows or hides the profile and target images,
 * colors the main text and the row background by read state, shows the quoted comment when
 * present, and renders createdAt as a relative time. createInstance stores the holder as the
 * view's tag. updateTimeStamp can be called again on its own to refresh the relative time of the
 * bound item.
 */
package kr.co.caltetec.kstar.model;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kr.co.caltetec.kstar.KStarApplication;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.Util;
import kr.co.caltetec.kstar.model.photo.ModelViewHolder;
import kr.co.caltetec.kstar.model.photo.RequestContext;
import kr.co.caltetec.kstar.network.ErrorUtil;

public class NewsViewHolder extends ModelViewHolder<News> {

    /**
     * Stores the holder as the view's tag so code handed only the view can get back to its holder.
     */
    public static final NewsViewHolder createInstance(LayoutInflater inflater, ViewGroup parent,
                                                      RequestContext requestContext) {
        View v = inflater.inflate(R.layout.news_cell, parent, false);
        NewsViewHolder holder = new NewsViewHolder(v, requestContext);
        v.setTag(holder);

        return holder;
    }

    ImageView mProfileImageView;
    ImageView mTargetImageView;
    TextView mMainTextView;
    TextView mSubTextView;

    TextView mTimeStampTextView;
    Date mTimeStamp;

    public NewsViewHolder(View rootView, RequestContext requestContext) {
        super(rootView, requestContext);

        mProfileImageView = (ImageView)rootView.findViewById(R.id.profile);
        mTargetImageView = (ImageView)rootView.findViewById(R.id.target);
        mMainTextView = (TextView)rootView.findViewById(R.id.main_text);
        mSubTextView = (TextView)rootView.findViewById(R.id.sub_text);
        mTimeStampTextView = (TextView)rootView.findViewById(R.id.timestamp_text);
    }

    @Override
    protected void configureViewForItem(News item) {
        // Each optional view is set back to VISIBLE when data is present, because a holder is
        // reused and an earlier item may have hidden it.
        if (item.lastActionUser != null) {
            item.lastActionUser.loadProfileImage(mProfileImageView);
            mProfileImageView.setVisibility(View.VISIBLE);
        } else {
            mProfileImageView.setVisibility(View.GONE);
        }

        if (item.article != null) {
            item.article.loadImage(mTargetImageView);
            mTargetImageView.setVisibility(View.VISIBLE);
        } else {
            mTargetImageView.setVisibility(View.GONE);
        }

        Resources r = KStarApplication.getInstance().getResources();

        // This color goes only to the brace-marked parts of the message; read items use color4,
        // unread use the pressed red.
        int nameColor = r.getColor(item.isChecked ?
                R.color.style_red_color4 : R.color.style_red_pressed);
        mMainTextView.setText(item.getMainText(nameColor));

        String subText = item.getSubText();
        if (subText != null) {
            mSubTextView.setText(subText);
            mSubTextView.setVisibility(View.VISIBLE);
        } else {
            mSubTextView.setVisibility(View.GONE);
        }

        // The rest of the text uses color4 when read and color6 when unread, so on a read item the
        // marked parts and the rest share one color.
        if (item.isChecked) {
            mMainTextView.setTextColor(r.getColor(R.color.style_red_color4));
        } else {
            mMainTextView.setTextColor(r.getColor(R.color.style_red_color6));
        }


        // Swaps the whole row's selectable background between the read and unread drawables.
        Util.setBackground(mRootView, KStarApplication.getInstance().getResources().
                getDrawable(item.isChecked ?
                        R.drawable.selectable_news_read : R.drawable.selectable_news_unread));

        updateTimeStamp();
    }

    /**
     * Works on the holder's mCurrentItem, so an item must be bound first. A createdAt that fails
     * to parse is reported to ErrorUtil with the raw string as an extra. In that case, and when
     * parsing yields null, the text view keeps whatever it showed before.
     */
    public void updateTimeStamp() {
        try {
            mTimeStamp = Util.parseServerTimeStamp(mCurrentItem.createdAt);
        } catch (ParseException e) {
            Map<String, String> extra = new HashMap<>();
            extra.put("timeStamp", mCurrentItem.createdAt);
            ErrorUtil.handleUnexpectedException(e, extra, false);

            mTimeStamp = null;
        }

        if (mTimeStamp != null) {
            mTimeStampTextView.setText(Util.getUserFriendlyRelativeTimeString(mTimeStamp));
        }
    }
}
