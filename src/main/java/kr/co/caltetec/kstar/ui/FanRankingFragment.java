/*
 * Shows the fan ranking for one celeb, loaded from the follower-ranking URL that
 * createArgumentsBundle stores together with the celeb. The adapter listener set up in
 * onCreateView handles each response in three steps. transformResponse reads the user count, the
 * current user's own ranking and the celeb's first ranker. filterItem notes whether that own
 * ranking is among the loaded items. onFinishLoading appends a holder row and the own-rank row
 * when it is not. Holder items map to view type 1 and all others to type 0, which drives both
 * inflation and binding. The celeb, count and rankings are saved and restored across recreation.
 */
package kr.co.caltetec.kstar.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.common.base.Optional;

import kr.co.caltetec.kstar.KStarApplication;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.Util;
import kr.co.caltetec.kstar.model.KStarUserWithRanking;
import kr.co.caltetec.kstar.model.KStarUserWithRankingViewHolder;
import kr.co.caltetec.kstar.model.celeb.Celeb;
import kr.co.caltetec.kstar.model.photo.ModelViewHolder;
import kr.co.caltetec.kstar.network.ErrorUtil;
import kr.co.caltetec.kstar.network.FansomeUri;
import kr.co.caltetec.kstar.timeline.MPListableAdapter;
import kr.co.caltetec.mpx.MPXFullscreenErrorViewHolder;

import org.json.JSONObject;

public class FanRankingFragment extends CommonMultiColumnListFragment<KStarUserWithRanking> {

	public static final String kKeyCelebId = "celebId"; 
	
	// @Nullable
	Celeb mCeleb;
	// @Nullable
	Optional<KStarUserWithRanking> mMasterRanker;
	// @Nullable
	KStarUserWithRanking mMyRank;
	/**
	 * Stays 1000 until a response supplies numUsers or saved state restores it.
	 */
	int mNumUser = 1000;
	/**
	 * Set only by filterItem and cleared at the start of every response, so it describes the
	 * latest page.
	 */
	boolean mUserInTopRankers = false;
	
	public FanRankingFragment() {
		super(KStarUserWithRanking.class);
	}
	
	/**
	 * The celeb must be non-null because its id builds the URL; it is stored under "celeb", where
	 * onCreateView reads it back.
	 */
	public static Bundle createArgumentsBundle(Celeb celeb)
	{
		String url = FansomeUri.getCelebFollowerRanking(celeb.id);
		Bundle b = CommonMultiColumnListFragment.createArgumentsBundle(Optional.of(1), Optional.of(url), Optional.of(R.layout.liked_other_empty_list), Optional.of(R.layout.loading));
		b.putParcelable("celeb", celeb); // super's method already inserted url, etc.
		return b;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("celeb", mCeleb);
		outState.putInt("mNumUser", mNumUser);
		if (mMyRank != null) {
			outState.putParcelable("mMyRank", mMyRank);
		}
		// mMasterRanker is still null until the first response arrives, so both null and absent
		// are checked.
		if (mMasterRanker != null && mMasterRanker.isPresent()) {
			outState.putParcelable("mMasterRanker", mMasterRanker.get());
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			mCeleb = savedInstanceState.getParcelable("celeb");
			mNumUser = savedInstanceState.getInt("mNumUser");
			mMyRank = savedInstanceState.getParcelable("mMyRank");
			// fromNullable turns a missing key into absent, so later code sees an Optional rather
			// than null.
			mMasterRanker = Optional.fromNullable((KStarUserWithRanking)savedInstanceState.getParcelable("mMasterRanker"));
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Runs before onActivityCreated, so on recreation the saved celeb then replaces this value
		// from the arguments.
		mCeleb = getArguments().getParcelable("celeb");
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// mListAdapter exists only after the base onCreateView, so the listener must be set after
		// that call.
		mListAdapter.setListableListener(new MPListableAdapter.MPListableListenerHelper<KStarUserWithRanking>() {
			@Override
			public JSONObject transformResponse(MPListableAdapter.RequestType reqType, JSONObject result) {
				// These are reset on every response. filterItem sets the flag again when the user's
				// own ranking shows up among the items; a response without one leaves the rank null.
				mUserInTopRankers = false;
				mMyRank = null;
				// If numUsers or myRanking is missing, the exception skips the remaining reads and
				// mMyRank stays null; the result is still returned unchanged.
				try {
					mNumUser = result.getInt("numUsers");
					mMyRank = Util.readJSONObject(result.getJSONObject("myRanking"), KStarUserWithRanking.class);
					mMasterRanker = mCeleb.getFirstRanker();
				} catch (Exception e) {
					ErrorUtil.handleUnexpectedException(e);
				}
				return result;
			}
			
			@Override
			public boolean filterItem(KStarUserWithRanking item)
			{
				// Own entries are matched by getUniqueID; this callback only records the match,
				// and it returns false for every item.
				if (mMyRank != null && mMyRank.getUniqueID().equals(item.getUniqueID())) {
					mUserInTopRankers = true;
				}
				return false;
			}
			
			@Override
			public void onFinishLoading(MPListableAdapter.RequestType reqType, boolean successful, int numberItems) {
				super.onFinishLoading(reqType, successful, numberItems);
				// Only a successful initial load with the user's own rank appends the holder and
				// own-rank rows, so they come after the first page only.
				if (reqType == MPListableAdapter.RequestType.INIT && successful) {
					// If the own rank is, for example, 1500 and the first page holds only the top
					// entries, no match was found, so a holder row and then the own row go to the
					// end of the list.
					if (mUserInTopRankers == false && mMyRank != null) {
						mListAdapter.add(KStarUserWithRanking.createHolder());
						mListAdapter.add(mMyRank);
					}
				}
			}
		});
		return v;
	}

	@Override
	protected void configureListView(ListView view) {
		super.configureListView(view);
		// attachToRoot is false so that addHeaderView can attach the header itself.
		View header = mInflater.inflate(R.layout.cell_fan_ranking_header, view, false);
		view.addHeaderView(header);
	}
	
	@Override
	protected int getViewTypeCount() {
		// Must cover both values returned by getItemViewType, 0 and 1.
		final int kNumNormalCell = 1;
		final int kNumHolderCell = 1;
		return kNumNormalCell + kNumHolderCell;
	}

	@Override
	protected int getItemViewType(KStarUserWithRanking item) {
		final int kHolderCell = 1;
		final int kNormalCell = 0;
		return item.isHolder() ? kHolderCell : kNormalCell;
	}
	@Override
	protected View createListableView(ViewGroup parent, int viewType) {
		// Stays null for any type other than 0 or 1.
		View view = null;
		switch (viewType) {
		case 0:
			view = mInflater.inflate(R.layout.cell_fan_ranking, parent, false);
			KStarUserWithRankingViewHolder holder = new KStarUserWithRankingViewHolder(view, mRequestContext);
			holder.setOnItemClickListener(new ModelViewHolder.OnItemClickListener<KStarUserWithRanking>() {
				@Override
				public void onItemClick(KStarUserWithRanking item) {
					Intent intent = UserProfileActivity.createIntent(KStarApplication.getInstance(), item);
					startActivity(intent);
				}
			});
			view.setTag(holder);
			break;
		case 1:
			view = mInflater.inflate(R.layout.cell_fan_ranking_holder, parent, false);
			break;
		}
		return view;
	}

	@Override
	protected void setItemToListableView(KStarUserWithRanking item, View view, int viewType) {
		// Holder rows (type 1) have no tag and nothing to bind.
		if (viewType == 0) {
			KStarUserWithRankingViewHolder holder = (KStarUserWithRankingViewHolder) view.getTag();
			holder.setItem(item);
		}
	}
	
	@Override
	protected MPXFullscreenErrorViewHolder getErrorScreenHolder() {
		// A new holder with a fixed message is built on each call.
		return new KStarFullscreenErrorViewHolder(KStarApplication.getInstance().getString(R.string.error_failed_to_load_list));
	}
}
