/*
 * Shows a celebrity ranking list loaded from a server URL chosen by the stored category
 * preference. A header above the list shows the category name and how long ago the ranking was
 * calculated. Each server response passes through a listener that reads "updatedAt" and "category"
 * and refreshes the header before the list uses it. Two local broadcast receivers reload the list,
 * and the category one first switches the URL to the newly preferred category. While the fragment
 * is resumed, a handler reposts a runnable every 5 seconds so the relative time keeps ageing, and
 * the timestamp and category are kept across recreation through the saved state bundle.
 */
package kr.co.caltetec.kstar.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Optional;

import java.util.Date;

import kr.co.caltetec.kstar.KStarApplication;
import kr.co.caltetec.kstar.LocalData;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.Util;
import kr.co.caltetec.kstar.model.Category;
import kr.co.caltetec.kstar.model.LocalEventManager;
import kr.co.caltetec.kstar.model.celeb.Celeb;
import kr.co.caltetec.kstar.model.celeb.CelebRankingViewHolder;
import kr.co.caltetec.kstar.model.photo.ModelViewHolder;
import kr.co.caltetec.kstar.network.ErrorUtil;
import kr.co.caltetec.kstar.network.FansomeUri;
import kr.co.caltetec.kstar.timeline.MPListableAdapter;
import kr.co.caltetec.mpx.MPXFullscreenErrorViewHolder;

import org.json.JSONObject;

public class CelebRankingFragment extends CommonMultiColumnListFragment<Celeb> {

    /**
     * Stays null until the first response arrives or saved state is restored; while null the
     * header time text is blank.
     */
    Date mUpdatedTime = null;
    Category mCategory;
    Handler mUpdateTimerHandler = new Handler();
    // Refreshes the relative "updated at" text every 5 seconds
    Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            updateUpdatedAtTime();
            // The runnable reposts itself to keep the loop going, and only onPause stops it by
            // removing the pending callback.
            mUpdateTimerHandler.postDelayed(this, 5 * 1000);
        }
    };

    BroadcastReceiver mReloadReceiver;
    BroadcastReceiver mCategoryChangeReceiver;

    public static Bundle createArgumentsBundle() {
        Bundle args = CommonMultiColumnListFragment.createArgumentsBundle(
                false,
                Optional.of(1),
                Optional.<String>absent(),
                Optional.<Integer>absent(),
                Optional.of(R.layout.loading),
                true
        );
        return args;
    }

    public CelebRankingFragment() {
        super(Celeb.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Runs on every view creation so a recreated view requests whatever category is currently
        // stored.
        changeUrlWithCurrentPreference();

        mListAdapter.setListableListener(new MPListableAdapter.MPListableListenerHelper<Celeb>() {
            @Override
            public JSONObject transformResponse(MPListableAdapter.RequestType reqType, JSONObject result) {
                try {
                    // If "updatedAt" is missing or can't be parsed, the outer catch reports the
                    // error and the category is not read at all.
                    mUpdatedTime = Util.parseServerTimeStamp(result.getString("updatedAt"));
                    updateUpdatedAtTime();

                    try {
                        // A missing or unreadable "category" does not fail the response; a
                        // placeholder with id "0" is shown instead.
                        JSONObject category = result.getJSONObject("category");
                        mCategory = Util.readJSONObject(category, Category.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Placeholder category when the response has none
                        mCategory = new Category();
                        mCategory.id = "0";
                        mCategory.name = "임시 - 서버값으로 변경";
                    }
                    updateCategoryName();

                } catch (Exception e) {
                    ErrorUtil.handleUnexpectedException(e);
                }

                // The response is returned unchanged whether or not parsing succeeded, so the list
                // still loads its items.
                return result;
            }
        });

        // Drops both receivers from a previous view so they are not registered twice. Checking
        // only the reload receiver is enough because both are always created and cleared together.
        if (mReloadReceiver != null) {
            LocalEventManager.unregisterReceiver(mReloadReceiver);
            LocalEventManager.unregisterReceiver(mCategoryChangeReceiver);
        }
        mReloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshListableList();
            }
        };

        mCategoryChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The URL is switched before refreshing so the reload asks for the newly chosen
                // category, not the old one.
                changeUrlWithCurrentPreference();
                refreshListableList();
            }
        };


        // Both receivers are unregistered when the next view is made (above) or in onDestroy.
        LocalEventManager.registerReceiverForCelebRankingChange(mReloadReceiver);
        LocalEventManager.registerReceiverForRankingCategoryChange(mCategoryChangeReceiver);

        return v;
    }

    private void changeUrlWithCurrentPreference(){
        String categoryIdToRequest = LocalData.getLastSelectedCategory();
        if (categoryIdToRequest == null){
            // With no stored preference, the "recommend" category id is requested.
            categoryIdToRequest = "recommend";
        }
        setListAPIUrl(FansomeUri.getCelebRanking(categoryIdToRequest));
    }

    @Override
    public void onPause() {
        super.onPause();
        mUpdateTimerHandler.removeCallbacks(mUpdateRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first run happens at once, so the time text is current on resume, and then repeats
        // every 5 seconds.
        mUpdateTimerHandler.post(mUpdateRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalEventManager.unregisterReceiver(mReloadReceiver);
        // Nulling the receiver makes a later onCreateView skip its unregister branch.
        mReloadReceiver = null;

        LocalEventManager.unregisterReceiver(mCategoryChangeReceiver);
        mCategoryChangeReceiver = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("mUpdatedTime", mUpdatedTime);
        // Despite the key name, the whole Category object is stored, and onActivityCreated reads
        // it back under the same key.
        outState.putParcelable("mCategoryName", mCategory);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restored values also reach the header text views if configureListView has already
        // created them; otherwise they are applied when it does.
        if (savedInstanceState != null) {
            mUpdatedTime = (Date) savedInstanceState.getSerializable("mUpdatedTime");
            mCategory = savedInstanceState.getParcelable("mCategoryName");
            updateUpdatedAtTime();
            updateCategoryName();
        }
    }

    protected void updateUpdatedAtTime() {
        // The text views are null until configureListView inflates the header, so earlier calls
        // only leave the stored values for it to apply.
        if (mUpdatedTimeTextView != null) {
            if (mUpdatedTime == null) {
                mUpdatedTimeTextView.setText("");
            } else {
                CharSequence str = Util.getUserFriendlyRelativeTimeString(mUpdatedTime);
                String s = KStarApplication.getInstance().getString(R.string.celeb_ranking_calc_time_prefix);
                // The result is the prefix resource, a space, then the relative string from Util.
                mUpdatedTimeTextView.setText(s + " " + str);
            }
        }
    }

    protected void updateCategoryName() {
        if (mCategoryNameTextView != null) {
            if (mCategory == null) {
                mCategoryNameTextView.setText("");
            } else {
                mCategoryNameTextView.setText(mCategory.name);
            }
        }
    }

    TextView mUpdatedTimeTextView;
    TextView mCategoryNameTextView;

    @Override
    protected void configureListView(ListView view) {
        super.configureListView(view);
        // The header is inflated with the list as parent for layout params but is not attached,
        // because addHeaderView attaches it.
        View v = mInflater.inflate(R.layout.celeb_ranking_header, view, false);
        mUpdatedTimeTextView = (TextView) v.findViewById(R.id.celeb_rank_updated_textview);
        mCategoryNameTextView = (TextView) v.findViewById(R.id.category_name);
        updateUpdatedAtTime();
        updateCategoryName();
        view.addHeaderView(v);
    }

    @Override
    protected View createListableView(ViewGroup parent) {
        View view = mInflater.inflate(R.layout.cell_celeb_with_rank_3, parent, false);
        // One holder is made per new cell and stored in the view's tag, which
        // setItemToListableView reads back when the cell is reused.
        CelebRankingViewHolder holder = new CelebRankingViewHolder(view, mRequestContext);
        holder.setOnItemClickListener(new ModelViewHolder.OnItemClickListener<Celeb>() {
            @Override
            public void onItemClick(Celeb item) {
                // The application context is enough to build the intent because startActivity is
                // called on the fragment.
                Intent intent = CelebProfileActivity.createIntent(KStarApplication.getInstance(), item);
                startActivity(intent);
            }
        });
        view.setTag(holder);
        return view;
    }

    @Override
    protected void setItemToListableView(Celeb item, View view) {
        CelebRankingViewHolder holder = (CelebRankingViewHolder) view.getTag();
        holder.setItem(item);
    }

    @Override
    protected MPXFullscreenErrorViewHolder getErrorScreenHolder() {
        return new KStarFullscreenErrorViewHolder(
                KStarApplication.getInstance().getString(R.string.error_failed_to_load_list)
        );
    }
}
