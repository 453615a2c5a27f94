/*
 * Binds one Comment to a list row: the writer's nickname and avatar, the linkified comment text, a
 * relative time and a delete button. The delete button is shown to the logged-in writer and to
 * users allowed to delete any comment. A click hands the currently bound comment to the listener.
 * Rows whose writer id equals mCurrentWriterId get a distinct background. That id is read during
 * binding, so setCurrentWriterId affects the next bind, not the rows already shown.
 */
package kr.co.caltetec.kstar.model.photo;

import android.content.res.Resources;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kr.co.caltetec.kstar.KStarApplication;
import kr.co.caltetec.kstar.LocalData;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.UserContext;
import kr.co.caltetec.kstar.Util;
import kr.co.caltetec.kstar.network.ErrorUtil;

public class CommentViewHolder extends ModelViewHolder<Comment> {

    /**
     * Receives delete requests; deleting and refreshing the list is left to the implementer.
     */
    public interface CommentViewHolderListener {
        public void onDeleteComment(Comment comment);
    }

    TextView mUsernameTextView;
    TextView mCommentTextView;
    TextView mCommentTimeTextView;
    ImageView mUserProfileImageView;
    ImageButton mCommentDeleteButton;

    // for comment writer's color change
    String mCurrentWriterId;

    /**
     * Last parsed createdAt of the bound comment; null when parsing failed.
     */
    Date mTimeStamp;

    CommentViewHolderListener mListener;

    /**
     * Inflates without attaching, so root supplies only layout parameters. The holder is stored as
     * the view's tag so an adapter can recover it from a recycled row.
     */
    public static CommentViewHolder createInstance(LayoutInflater inflater, ViewGroup root,RequestContext requestContext, CommentViewHolderListener listener) {
        View v = inflater.inflate(R.layout.comment_in_list, root, false);
        CommentViewHolder holder = new CommentViewHolder(v, requestContext, listener);
        v.setTag(holder);
        return holder;
    }

    public CommentViewHolder(View rootView, RequestContext requestContext, CommentViewHolderListener listener) {
        super(rootView, requestContext);

        mListener = listener;

        mUsernameTextView = (TextView) rootView.findViewById(R.id.username_textview);
        mCommentTextView = (TextView) rootView.findViewById(R.id.comment_num_textview);
        mCommentTimeTextView = (TextView) rootView.findViewById(R.id.comment_time);
        mUserProfileImageView = (ImageView) rootView.findViewById(R.id.user_imageview);
        mCommentDeleteButton = (ImageButton) rootView.findViewById(R.id.comment_delete);
        // mCurrentItem is read at click time, so after the row is rebound the click refers to the
        // new comment. The listener passed in must be non-null.
        mCommentDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onDeleteComment(mCurrentItem);
            }
        });
    }

    @Override
    protected void configureViewForItem(Comment item) {
        mUsernameTextView.setText(item.writer.nickname);
        mCommentTextView.setText(item.comment);
        Linkify.addLinks(mCommentTextView, Linkify.WEB_URLS);

		// The writer id must be non-null, since equals is called on it.
		boolean isWriter = item.writer.id.equals(LocalData.getLoginUserId());
		boolean canDeleteComment = false;
		if (isWriter || UserContext.hasPermission(UserContext.Permission.CAN_DELETE_ANY_COMMENTS)) {
			canDeleteComment = true;
		}

		mCommentDeleteButton.setVisibility(canDeleteComment ? View.VISIBLE : View.GONE);

        item.writer.loadProfileImage(mUserProfileImageView);

        Resources r = KStarApplication.getInstance().getResources();
        // A null mCurrentWriterId never matches, so every row then gets the gray background.
        if (item.writer.id.equals(mCurrentWriterId)) {
            Util.setBackground(mRootView, r.getDrawable(R.drawable.comment_selectable_of_writer));
        } else {
            Util.setBackground(mRootView, r.getDrawable(R.drawable.gray_selectable_background));
        }
        updateTimeStamp();
    }

    /**
     * Requires a bound comment. A timestamp that fails to parse is reported through ErrorUtil with
     * the raw createdAt attached, and the row shows the fixed text 1 minute ago instead.
     */
    public void updateTimeStamp() {
        try {
            mTimeStamp = Util.parseServerTimeStamp(mCurrentItem.createdAt);
        } catch (Exception e) {
            Map<String, String> extra = new HashMap<String, String>();
            extra.put("timeStamp", mCurrentItem.createdAt);
            ErrorUtil.handleUnexpectedException(e, extra, false);
            mTimeStamp = null;
        }
        if (mTimeStamp != null) {
            mCommentTimeTextView.setText(Util.getUserFriendlyRelativeTimeString(mTimeStamp));
        } else {
            mCommentTimeTextView.setText("1 minute ago");
        }
    }

    public void setCurrentWriterId(String id) {
        mCurrentWriterId = id;
    }
}
