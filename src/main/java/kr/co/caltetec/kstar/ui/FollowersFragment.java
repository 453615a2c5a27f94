/*
 * Shows the users who follow a celeb as a grid, loaded from the followers URL for the celeb id.
 * createArgumentsBundle fills the base-class arguments and also stores the id. Each cell comes
 * from a UserGridViewHolder, and tapping a cell opens that user's profile. Load failures show a
 * fullscreen error view with a fixed message.
 */
package kr.co.caltetec.kstar.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Optional;

import kr.co.caltetec.kstar.KStarApplication;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.model.KStarUser;
import kr.co.caltetec.kstar.model.UserGridViewHolder;
import kr.co.caltetec.kstar.model.photo.ModelViewHolder;
import kr.co.caltetec.kstar.network.FansomeUri;
import kr.co.caltetec.mpx.MPXFullscreenErrorViewHolder;

public class FollowersFragment extends CommonMultiColumnListFragment<KStarUser> {
	private static final String kBundleKeyCelebId = "celebId";
	
	public FollowersFragment() {
		super(KStarUser.class);
	}

	public static Bundle createArgumentsBundle(String celebId)
	{
		Bundle b = CommonMultiColumnListFragment.createArgumentsBundle(true,
				Optional.of(4),
				Optional.of(FansomeUri.getFollowersOfCeleb(celebId)),
				Optional.<Integer>absent(),
				Optional.of(R.layout.loading),
				true);
		b.putString(kBundleKeyCelebId, celebId);
		return b;
	}
	
	@Override
	protected View createListableView(ViewGroup parent) {
		// setItemToListableView reads the holder back from the root view's tag, so createInstance
		// must leave it there.
		UserGridViewHolder holder = UserGridViewHolder.createInstance(mInflater, parent, mRequestContext);
		holder.setOnItemClickListener(new ModelViewHolder.OnItemClickListener<KStarUser>() {
			@Override
			public void onItemClick(KStarUser item) {
				// Uses the activity as the context for the profile intent.
				Intent intent = UserProfileActivity.createIntent(getActivity(), item);
				startActivity(intent);
			}
		});
		return holder.getRootView();
	}

	@Override
	protected void setItemToListableView(KStarUser item, View view) {
		UserGridViewHolder holder = (UserGridViewHolder) view.getTag();
		holder.setItem(item);
	}
	
	@Override
	protected MPXFullscreenErrorViewHolder getErrorScreenHolder() {
		// A new error holder is built on each call.
		return new KStarFullscreenErrorViewHolder(KStarApplication.getInstance().getString(R.string.error_failed_to_load_list));
	}
}
