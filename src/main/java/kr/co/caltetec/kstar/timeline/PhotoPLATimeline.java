/*
 * Shows Article photos in a multi-column grid built on CommonMultiColumnListFragment. Each cell is
 * a PhotoGridViewHolder whose click opens PhotoDetailActivity with the tapped article, and
 * setItemToListableView reads the holder back from the view's tag to bind an item. A receiver
 * registered through LocalEventManager drops a deleted photo from the adapter while the fragment
 * lives.
 */
package kr.co.caltetec.kstar.timeline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.huewu.pla.lib.MultiColumnListView;

import kr.co.caltetec.kstar.KStarApplication;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.model.LocalEventManager;
import kr.co.caltetec.kstar.model.photo.Article;
import kr.co.caltetec.kstar.model.photo.ModelViewHolder;
import kr.co.caltetec.kstar.model.photo.PhotoGridViewHolder;
import kr.co.caltetec.kstar.ui.CommonMultiColumnListFragment;
import kr.co.caltetec.kstar.ui.KStarFullscreenErrorViewHolder;
import kr.co.caltetec.kstar.ui.PhotoDetailActivity;
import kr.co.caltetec.mpx.MPXFullscreenErrorViewHolder;

public class PhotoPLATimeline extends CommonMultiColumnListFragment<Article> {
    MultiColumnListView mListView;
    BroadcastReceiver mReceiver;

    public PhotoPLATimeline() {
        super(Article.class);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = super.onCreateView(inflater, container, savedInstanceState);
        
        // Registered when the view is created; the one of an earlier view is released first, and
        // the last one in onDestroy. Removal goes through Article's equals, so it matches only
        // when equals identifies the same photo.
        if (mReceiver != null) {
            LocalEventManager.unregisterReceiver(mReceiver);
        }
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The deleted article arrives as the "photo" parcelable extra.
                Article item = intent.getExtras().getParcelable("photo");
                mListAdapter.remove(item);
                // Called explicitly because the adapter may be set not to notify on its own
                // changes.
                mListAdapter.notifyDataSetChanged();
            }
        };
        LocalEventManager.registerReceiverForPhotoDeletion(mReceiver);
        
        return v;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mReceiver != null) {
            LocalEventManager.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    @Override
    protected View createListableView(ViewGroup parent) {
        // The holder must be retrievable from the root view's tag, since setItemToListableView
        // depends on it.
        PhotoGridViewHolder holder = PhotoGridViewHolder.createInstance(PhotoGridViewHolder.Style.Default, mInflater, parent, mRequestContext);
        holder.setShouldLinkifyText(false);
        holder.setOnItemClickListener(new ModelViewHolder.OnItemClickListener<Article>() {
            @Override
            public void onItemClick(Article item) {
                // The application context only names the target class; the fragment starts the
                // activity.
                Intent intentOpenPhoto = new Intent(KStarApplication.getInstance(), PhotoDetailActivity.class);
                intentOpenPhoto.putExtra("photo", item);
                startActivity(intentOpenPhoto);
            }
        });
        return holder.getRootView();
    }

    @Override
    protected void setItemToListableView(Article item, View view) {
        PhotoGridViewHolder holder = (PhotoGridViewHolder)view.getTag();
        holder.setItem(item);
    }
    
    @Override
    protected MPXFullscreenErrorViewHolder getErrorScreenHolder() {
        // Shown in place of the grid when the list fails to load.
        return new KStarFullscreenErrorViewHolder(KStarApplication.getInstance().getString(R.string.error_failed_to_load_list));
    }

}
