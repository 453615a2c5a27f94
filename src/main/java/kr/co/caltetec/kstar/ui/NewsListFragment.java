/*
 * Shows the news list as a single-column list of NewsViewHolder rows, configured through
 * createArgumentsBundle. While the fragment is resumed, a runnable that reposts itself refreshes
 * the timestamps of visible rows every 5 seconds; onResume starts it and onPause removes it.
 * Tapping a row opens its article, if any, and marks it read, and the first successful load
 * notifies LocalEventManager.
 */
package kr.co.caltetec.kstar.ui;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.common.base.Optional;

import java.util.List;

import kr.co.caltetec.kstar.KStarApplication;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.model.LocalEventManager;
import kr.co.caltetec.kstar.model.News;
import kr.co.caltetec.kstar.model.NewsViewHolder;
import kr.co.caltetec.kstar.model.photo.Article;
import kr.co.caltetec.kstar.model.photo.ModelViewHolder;
import kr.co.caltetec.kstar.network.FansomeUri;
import kr.co.caltetec.kstar.timeline.MPListableAdapter;
import kr.co.caltetec.mpx.MPXFullscreenErrorViewHolder;

public class NewsListFragment extends CommonMultiColumnListFragment<News> {

    /**
     * Bound to the thread that creates the fragment; each run of mUpdateRunnable schedules the
     * next one 5000 ms later, so the chain continues until onPause removes it.
     */
    Handler mUpdateTimerHandler = new Handler();
    Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            updateUpdatedAtTime();
            mUpdateTimerHandler.postDelayed(this, 5000);
        }
    };

    public NewsListFragment()
    {
        super(News.class);
    }

    @Override
    public void onPause() {
        super.onPause();

        mUpdateTimerHandler.removeCallbacks(mUpdateRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();

        mUpdateTimerHandler.post(mUpdateRunnable);
    }

    /**
     * Builds the arguments with the news URI from FansomeUri and the no_news_layout and loading
     * layouts.
     */
    public static Bundle createArgumentsBundle()
    {
        return CommonMultiColumnListFragment.createArgumentsBundle(
            false,
            Optional.of(1),
            Optional.of(FansomeUri.getNews()),
            Optional.of(R.layout.no_news_layout),
            Optional.of(R.layout.loading),
            true);
    }

    @Override
    protected void configureListView(ListView view) {
        super.configureListView(view);
        view.setDivider(new ColorDrawable(KStarApplication.getInstance().getResources().getColor(R.color.style_red_color5)));
        view.setDividerHeight(1);
        view.addHeaderView(new View(view.getContext()), null, true);
        view.addFooterView(new View(view.getContext()), null, true);
        mListAdapter.setListableListener(new MPListableAdapter.MPListableListenerHelper<News>() {
            @Override
            public void onFinishLoading(MPListableAdapter.RequestType reqType, boolean successful, int resultCount) {
                super.onFinishLoading(reqType, successful, resultCount);
                // Only a successful INIT request notifies LocalEventManager; other request types
                // and failed loads do not.
                if(reqType==MPListableAdapter.RequestType.INIT && successful) {
                    LocalEventManager.notifyNewsListFetched();
                }
            }
        });
    }

    @Override
    protected View createListableView(ViewGroup parent) {
        NewsViewHolder holder = NewsViewHolder.createInstance(mInflater, parent, mRequestContext);
        holder.setOnItemClickListener(new ModelViewHolder.OnItemClickListener<News>() {
            @Override
            public void onItemClick(News item) {

                // Only items with an article open PhotoDetailActivity, but every tap marks the
                // item read.
                Article p = item.article;
                if(p!=null) {
                    Intent intent = PhotoDetailActivity.createIntent(getActivity(), p);
                    startActivity(intent);
                }

                item.markAsRead();
            }
        });
        return holder.getRootView();
    }

    @Override
    protected void setItemToListableView(News item, View v) {
        // Relies on the holder being stored as the view's tag when NewsViewHolder.createInstance
        // built the row.
        NewsViewHolder holder = (NewsViewHolder) v.getTag();
        holder.setItem(item);
    }

    @Override
    protected MPXFullscreenErrorViewHolder getErrorScreenHolder() {
        return new KStarFullscreenErrorViewHolder(KStarApplication.getInstance().getString(R.string.error_failed_to_load_list));
    }

    protected void updateUpdatedAtTime()
    {
        // Each visible holder is cast to NewsViewHolder, which holds because createListableView
        // only creates that type.
        List<ModelViewHolder<News>> holders = getAllVisibleViewHolders();

        for(ModelViewHolder<News> holder : holders)
        {
            NewsViewHolder h = (NewsViewHolder) holder;
            h.updateTimeStamp();
        }
    }
}
