/*
 * Shows one celeb's profile as a header above a multi-column list of that celeb's official photos;
 * the inherited list fragment does the loading, set up by createArgumentsBundle. The header is
 * built when the base class configures its list view. Building it registers this fragment with
 * MemDB for changes to the celeb, which refresh the follower count, and onDestroyView unregisters
 * it. The follow button switches state locally first, then sends POST or DELETE, and either
 * applies the server's answer or rolls back. While resumed, a handler refreshes the visible photo
 * timestamps every five seconds, and an empty result is shown as one placeholder item of view type
 * 1.
 */
package kr.co.caltetec.kstar.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.base.Optional;
import com.huewu.pla.lib.MultiColumnListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import kr.co.caltetec.kstar.AppConfig;
import kr.co.caltetec.kstar.KStarApplication;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.RequestContextManager;
import kr.co.caltetec.kstar.Util;
import kr.co.caltetec.kstar.model.KStarUserWithRanking;
import kr.co.caltetec.kstar.model.KStarUserWithRankingViewHolder;
import kr.co.caltetec.kstar.model.LocalEventManager;
import kr.co.caltetec.kstar.model.MemDB;
import kr.co.caltetec.kstar.model.Model;
import kr.co.caltetec.kstar.model.celeb.Celeb;
import kr.co.caltetec.kstar.model.photo.Article;
import kr.co.caltetec.kstar.model.photo.ModelViewHolder;
import kr.co.caltetec.kstar.model.photo.PhotoGridViewHolder;
import kr.co.caltetec.kstar.network.CustomRequest;
import kr.co.caltetec.kstar.network.ErrorUtil;
import kr.co.caltetec.kstar.network.FansomeUri;
import kr.co.caltetec.kstar.toolbox.FixedRatioImageView;

import org.json.JSONObject;

public class CelebProfileFragment extends CommonMultiColumnListFragment<Article> implements MemDB.OnDataChangeListener {

    /**
     * Set from the arguments in onCreateView; onActivityCreated replaces it with the saved copy
     * after recreation.
     */
    Celeb   mCeleb;
    View mProfileView;
    TextView mCelebNameTextView;
    Button mFollowButton;
    Button mFollowersButton;
    Button mPhotosButton;
    ExpandableTextView mProfileTextView;
    FixedRatioImageView mCoverImageView;
    FixedRatioImageView mMainImageView;

    /**
     * Row holders for the celeb's first-ranked fan and for the current user's own rank.
     */
    KStarUserWithRankingViewHolder mMasterRankerHolder;
    KStarUserWithRankingViewHolder mMyRankHolder;

    View mMyRankView;
    View mMasterRankerView;

    TextView mRankingTextView;
    RelativeLayout mFanRankingLayout;

    public CelebProfileFragment() {
        super(Article.class);
    }

    /**
     * Gives the base list fragment the official-photos URL for celeb.id and the loading layout,
     * then stores the celeb under the "celeb" key that onCreateView reads; celeb must be non-null.
     */
    public static Bundle createArgumentsBundle(Celeb celeb) {
        Bundle b = CommonMultiColumnListFragment.createArgumentsBundle(Optional.<Integer>of(1),
                Optional.<String>of(FansomeUri.getOfficialPhotosOfCeleb(celeb.id)),
                Optional.<Integer>absent(),
                Optional.<Integer>of(R.layout.loading));
        b.putParcelable("celeb", celeb);
        return b;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the five-second timestamp loop while the fragment is paused; onResume starts it
        // again.
        mUpdateTimerHandler.removeCallbacks(mUpdateRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        mUpdateTimerHandler.post(mUpdateRunnable);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("celeb", mCeleb);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            mCeleb = savedInstanceState.getParcelable("celeb");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration made in configureAndCreateHeaderView, so a destroyed view no
        // longer receives follower updates.
        MemDB.getInstance().unregisterOnDataChangeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mCeleb is set before the base class's view creation runs, because the header code reads
        // it without null checks.
        mCeleb = getArguments().getParcelable("celeb");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Builds the profile header from mCeleb and wires its buttons; it requires mCeleb to have a
     * first ranker, or Optional.get throws.
     */
    protected View configureAndCreateHeaderView(ViewGroup parent) {

        mProfileView = mInflater.inflate(R.layout.view_celeb_profile_header, parent, false);
        mProfileTextView = (ExpandableTextView) mProfileView.findViewById(R.id.cell_celeb_profile_description);
        mCoverImageView = (FixedRatioImageView) mProfileView.findViewById(R.id.cell_celeb_profile_back_image);
        mMainImageView = (FixedRatioImageView) mProfileView.findViewById(R.id.cell_celeb_profile_main_image);
        mFanRankingLayout = (RelativeLayout) mProfileView.findViewById(R.id.cell_profile_user_rank_more_layout);
        mFollowButton = (Button) mProfileView.findViewById(R.id.cell_celeb_profile_follow_button);
        mCelebNameTextView = (TextView) mProfileView.findViewById(R.id.cell_celeb_profile_name_textview);

        mMasterRankerView = mProfileView.findViewById(R.id.cell_fan_ranking_master);
        mMyRankView = mProfileView.findViewById(R.id.cell_fan_ranking_me);

        mMasterRankerHolder = new KStarUserWithRankingViewHolder(mMasterRankerView, mRequestContext);
        mMyRankHolder = new KStarUserWithRankingViewHolder(mMyRankView, mRequestContext);

        mMasterRankerHolder.setHighlightMe(false);
        mMyRankHolder.setHighlightMe(false);

        mRankingTextView = (TextView) mProfileView.findViewById(R.id.celeb_ranking_textview);

        // Ranks 1 to 3 get a gold, silver or bronze icon left of the name; any other rank clears
        // the icon.
        switch (mCeleb.rank) {
            case 1:
                mCelebNameTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sp_ic_goldmedal, 0, 0, 0);
                break;
            case 2:
                mCelebNameTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sp_ic_silvermedal, 0, 0, 0);
                break;
            case 3:
                mCelebNameTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sp_ic_bronzemedal, 0, 0, 0);
                break;
            default:
                mCelebNameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                break;
        }
        mCelebNameTextView.setText(mCeleb.name);

        // From here on, each change MemDB reports for this celeb calls onDataChanged.
        MemDB.getInstance().registerOnDataChangeListener(this, mCeleb);


        mFanRankingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = FanRankingActivity.createIntent(KStarApplication.getInstance(), mCeleb);
                startActivity(intent);
            }
        });

        // Must run before a click can happen, because the click handler reads the follow state
        // from the button's tag that this call sets.
        updateFollowButton();

        mFollowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Optimistic update: for example, if the tag is false (not following), the local
                // state becomes true and a POST is sent; an error sets it back to false.
                final boolean   rollbackState = (Boolean) mFollowButton.getTag();
                mCeleb.updateIsFollowing(!rollbackState);
                updateFollowButton();
                LocalEventManager.notifyCelebFollowingListMayChanged();

                // The request undoes the pre-click state: DELETE when already following, POST
                // otherwise.
                int requestType = rollbackState ? Request.Method.DELETE : Request.Method.POST;
                CustomRequest req = new CustomRequest(requestType, FansomeUri.getPostFollowCeleb(mCeleb.id), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject result) {
                        // The server's answer overrides the optimistic value; a missing
                        // "following" field reads as false.
                        boolean isFollowing = result.optBoolean("following");
                        showCustomToast(isFollowing);
                        mCeleb.updateIsFollowing(isFollowing);
                        updateFollowButton();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ErrorUtil.handleVolleyError(error);
                        // Restores the state from before the click, because the local flip was
                        // never confirmed.
                        mCeleb.updateIsFollowing(rollbackState);
                        updateFollowButton();
                    }
                });
                RequestContextManager.getRequestContext().getRequestQueue().add(req);
            }
        });

        updateFollowerNum();

        mPhotosButton = (Button) mProfileView.findViewById(R.id.cell_celeb_profile_photos_button);

        // The photo count is formatted into the string resource, then parsed as HTML so the label
        // can carry markup.
        Spanned buttonName = Html.fromHtml(KStarApplication.getInstance().getResources().getString(R.string.celeb_profile_photos, mCeleb.numPhotos));

        mPhotosButton.setText(buttonName);

        mPhotosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PhotoListActivity.Mode mode = PhotoListActivity.Mode.PhotosOfCeleb;
                Intent intent = PhotoListActivity.createIntent(getActivity(), mCeleb, mode);
                startActivity(intent);
            }
        });

        mRankingTextView.setText(getString(R.string.new_ranking_prefix, mCeleb.rank));

        mMasterRankerHolder.setOnItemClickListener(new ModelViewHolder.OnItemClickListener<KStarUserWithRanking>() {
            @Override
            public void onItemClick(KStarUserWithRanking item) {
                Intent intent = UserProfileActivity.createIntent(getActivity(), item);
                startActivity(intent);
            }
        });

        mMasterRankerHolder.setItem(mCeleb.getFirstRanker().get());

        // The own-rank row appears only when the user has a rank and is not the first ranker;
        // otherwise the same person would show twice, so the row is hidden.
        if (mCeleb.getMyRank().isPresent()) {
            if (!mCeleb.getMyRank().get().getUniqueID().equals(mCeleb.getFirstRanker().get().getUniqueID())) {
                mMyRankView.setVisibility(View.VISIBLE);
                mMyRankHolder.setItem((KStarUserWithRanking) mCeleb.getMyRank().get());
                mMyRankHolder.setOnItemClickListener(new ModelViewHolder.OnItemClickListener<KStarUserWithRanking>() {
                    @Override
                    public void onItemClick(KStarUserWithRanking item) {
                        Intent intent = UserProfileActivity.createIntent(getActivity(), item);
                        startActivity(intent);
                    }
                });
            } else {
                mMyRankView.setVisibility(View.GONE);
            }
        } else {
            mMyRankView.setVisibility(View.GONE);
        }

        mProfileTextView.setText(mCeleb.description);

        ImageLoader imageLoader = ImageLoader.getInstance();

        // Both links are built against the image server host; ImageLoader fills the views
        // asynchronously.
        String mainLinkForCeleb = mCeleb.getMainPhotoLink(AppConfig.IMAGE_SERVER_HOST);
        String coverLinkForCeleb = mCeleb.getCoverPhotoLink(AppConfig.IMAGE_SERVER_HOST);
        imageLoader.displayImage(mainLinkForCeleb, mMainImageView);
        imageLoader.displayImage(coverLinkForCeleb, mCoverImageView);


        return mProfileView;

    }

    @Override
    protected void configureListView(ListView view) {
        super.configureListView(view);
        // Both overloads add the same header, whichever list type the base class configures.
        view.addHeaderView(configureAndCreateHeaderView(view));
    }

    @Override
    protected void configureListView(MultiColumnListView view) {
        super.configureListView(view);
        view.addHeaderView(configureAndCreateHeaderView(view));
    }

    /**
     * Runs when the header is built and on every MemDB change; each time it looks up the button,
     * rewrites its label and replaces its click listener.
     */
    private void updateFollowerNum() {
        mFollowersButton = (Button) mProfileView.findViewById(R.id.cell_celeb_profile_follower_button);

        Spanned buttonName = Html.fromHtml(KStarApplication.getInstance().getResources().getString(R.string.celeb_profile_followers, mCeleb.numFollowers));

        mFollowersButton.setText(buttonName);

        mFollowersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = FollowersActivity.createIntent(getActivity(), mCeleb);

                startActivity(intent);
            }
        });


    }

    protected void updateFollowButton() {
        // Captures the padding before the background is swapped and restores it afterwards, since
        // setting a background drawable can reset a view's padding.
        Util.ViewPadding padding = new Util.ViewPadding(mFollowButton);

        mFollowButton.setText(mCeleb.isFollowing ? R.string.do_unfollow : R.string.do_follow);
        // The tag holds the follow state as a Boolean; the follow click handler reads it as its
        // rollback value.
        mFollowButton.setTag(mCeleb.isFollowing);

        int backResId = mCeleb.isFollowing ? R.drawable.style_red_button_bar_button_no_selectable : R.drawable.style_red_button_bar_button_no_selectable_inverse;
        Util.setBackground(mFollowButton, KStarApplication.getInstance().getResources().getDrawable(backResId));

        int txtColor = mCeleb.isFollowing ?  R.color.style_red_color6 : android.R.color.white;
        mFollowButton.setTextColor(KStarApplication.getInstance().getResources().getColor(txtColor));

        int icRes = mCeleb.isFollowing ? R.drawable.sp_ic_delete_unfollow : R.drawable.sp_ic_add_follow;
        mFollowButton.setCompoundDrawablesWithIntrinsicBounds(0, icRes, 0, 0);

        padding.set(mFollowButton);
    }

    // View types: 0 = photo grid cell, 1 = empty-message placeholder
    @Override
    protected View createListableView(ViewGroup parent, int viewType) {
        View view = null;
        // Any type other than 1 falls through to the one-argument overload, which builds a photo
        // grid cell.
        switch (viewType) {
            case 1: {
                view = mInflater.inflate(R.layout.official_posting_empty, parent, false);
                break;
            }
            default:
                view = createListableView(parent);
        }
        return view;
    }

    @Override
    protected View createListableView(ViewGroup parent) {
        PhotoGridViewHolder holder = PhotoGridViewHolder.createInstance(PhotoGridViewHolder.Style.Official, mInflater, parent, mRequestContext);

        holder.setOnItemClickListener(new ModelViewHolder.OnItemClickListener<Article>() {
            @Override
            public void onItemClick(Article item) {

                Intent intent = PhotoDetailActivity.createIntent(KStarApplication.getInstance(), item);
                startActivity(intent);
            }
        });


        // setItemToListableView later reads the holder back from this view's tag.
        return holder.getRootView();
    }

    @Override
    protected void setItemToListableView(Article item, View view, int viewType) {
        // The type-1 placeholder has a fixed layout, so only photo cells are bound.
        switch(viewType) {
            case 0:
                PhotoGridViewHolder holder = (PhotoGridViewHolder) view.getTag();
                holder.setItem(item);
                break;
        }
    }

    public void showCustomToast(boolean isFollow) {
        // The follow response can arrive after the fragment is detached, when getActivity would be
        // null, so no toast is shown then.
        if (isAdded()) {

            LayoutInflater inflater = (LayoutInflater) KStarApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The custom toast layout is inflated with the activity's toast root view as its
            // parent.
            View layout = inflater.inflate(R.layout.follow_toast, (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));

            ImageView image = (ImageView) layout.findViewById(R.id.image);
            image.setImageResource(isFollow? R.drawable.ic_follow : R.drawable.ic_unfollow);
            TextView text = (TextView) layout.findViewById(R.id.text);

            String toastMessage = KStarApplication.getInstance().getString(isFollow ? R.string.celeb_followed_successfully : R.string.celeb_unfollowed_successfully);
            text.setText(toastMessage);

            Toast toast = new Toast(KStarApplication.getInstance());
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);

            toast.setView(layout);

            toast.show();
        }
    }

    @Override
    public <T extends Model> void onDataChanged(T changedItem) {
        updateFollowerNum();
    }


    Handler mUpdateTimerHandler = new Handler();
    /**
     * Reschedules itself every 5000 ms after each run; only removeCallbacks in onPause ends the
     * loop.
     */
    Runnable    mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            updatePhotosTimeStamp();
            mUpdateTimerHandler.postDelayed(this, 5000);
        }
    };

    protected void updatePhotosTimeStamp() {
        List<ModelViewHolder<Article>> holders = getAllVisibleViewHolders();
        for (ModelViewHolder<Article> holder : holders) {
            // Every visible holder is cast to PhotoGridViewHolder to refresh its relative
            // timestamp.
            PhotoGridViewHolder h = (PhotoGridViewHolder) holder;
            h.updateTimeStamp();
        }
    }


    @Override
    protected void onEmptyList() {
        super.onEmptyList();

        // A placeholder Article is added so that getItemViewType returns 1 for it and the
        // empty-message layout is shown instead of a blank list.
        Article holder = Article.createHolder();

        mListAdapter.add(holder);
    }

    @Override
    protected int getViewTypeCount() {
        // Two view types, matching createListableView: 0 for photo cells and 1 for the
        // placeholder.
        return 2;
    }

    @Override
    protected int getItemViewType(Article item) {
        // Placeholder items made by onEmptyList map to type 1; every real article maps to type 0.
        return item.isHolder () ? 1 : 0;
    }
}
