/*
 * Pages items of a Model type from a URL through an MPListableAdapter and shows them in a
 * single-column ListView or a multi-column list, with optional pull-to-refresh.
 * createArgumentsBundle packs the creation arguments. onCreateView reads them back, picks the
 * layout through setColumnNum, builds the adapter, adds loading, empty and error overlays to the
 * root FrameLayout, and restores saved adapter state before attaching the adapter. The inner
 * adapter hands row creation and binding to overridable fragment hooks and shows or hides the
 * overlays as load callbacks arrive. onResume loads the first page if nothing has loaded yet,
 * onLoadMore fetches the next page, and a pull calls the adapter's refresh.
 */
package kr.co.caltetec.kstar.ui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.google.common.base.Optional;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.huewu.pla.lib.MultiColumnListView;
import com.huewu.pla.lib.extra.MultiColumnPullToRefreshListView;
import com.huewu.pla.lib.internal.PLA_AbsListView;

import java.util.ArrayList;
import java.util.List;

import kr.co.caltetec.kstar.CommonFragment;
import kr.co.caltetec.kstar.KStarApplication;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.RequestContextManager;
import kr.co.caltetec.kstar.Util;
import kr.co.caltetec.kstar.model.Model;
import kr.co.caltetec.kstar.model.photo.ModelViewHolder;
import kr.co.caltetec.kstar.model.photo.RequestContext;
import kr.co.caltetec.kstar.timeline.MPListableAdapter;
import kr.co.caltetec.mpx.MPXFullscreenErrorViewHolder;

/**
 * T must be both a Model and Parcelable. The Class<T> given to the constructor is passed to the
 * adapter. Both scroll listener interfaces are implemented as empty hooks, so one instance can
 * serve either list kind.
 */
public abstract class CommonMultiColumnListFragment<T extends Model & Parcelable> extends CommonFragment implements Util.AutoLoadListener, AbsListView.OnScrollListener, PLA_AbsListView.OnScrollListener {

	/**
	 * Called at the end of every onViewStateRestored, after any saved single-column scroll
	 * position has been applied.
	 */
	public interface OnCompleteListener {
		public void onComplete();
	}

	/**
	 * createArgumentsBundle writes these keys and onCreateView reads them.
	 */
	public static final String kBundleArgKeyColumnNum = "columnNum";
	public static final String kBundleArgKeyListAPIUrl = "listAPIUrl";
	public static final String kBundleArgKeyRequestCountOnInit = "requestCountOnInit";
	public static final String kBundleArgKeyHasPullToRefresh = "hasPullToRefresh";
	public static final String kBundleArgKeyLayoutIdForEmptyList = "emptyListLayoutId";
	public static final String kBundleArgKeyLayoutIdForLoading = "loadingLayoutId";

	/**
	 * Same as the full overload, with requestCountOnInit and hasPullToRefresh both false.
	 */
	public static Bundle createArgumentsBundle(Optional<Integer> columnNum,
	                                              Optional<String> listAPIUrl,
	                                              Optional<Integer> layoutIdEmptyList,
	                                              Optional<Integer> layoutIdLoading) {
		return createArgumentsBundle(false, columnNum, listAPIUrl, layoutIdEmptyList, layoutIdLoading, false);
	}

	/**
	 * Each Optional is stored as a Serializable, and onCreateView calls isPresent on it. Pass
	 * Optional.absent() rather than null to leave a value unset.
	 */
	public static Bundle createArgumentsBundle(boolean requestCountOnInit,
	                                              Optional<Integer> columnNum,
	                                              Optional<String> listAPIUrl,
	                                              Optional<Integer> layoutIdEmptyList,
	                                              Optional<Integer> layoutIdLoading,
												  boolean hasPullToRefresh) {

		Bundle b = new Bundle();
		b.putSerializable(kBundleArgKeyColumnNum, columnNum);
		b.putSerializable(kBundleArgKeyListAPIUrl, listAPIUrl);
		b.putSerializable(kBundleArgKeyLayoutIdForEmptyList, layoutIdEmptyList);
		b.putSerializable(kBundleArgKeyLayoutIdForLoading, layoutIdLoading);
		b.putBoolean(kBundleArgKeyRequestCountOnInit, requestCountOnInit);
		b.putBoolean(kBundleArgKeyHasPullToRefresh, hasPullToRefresh);

		return b;
	}

	/**
	 * The class token is kept for creating the adapter in onCreateView.
	 */
	public CommonMultiColumnListFragment(Class<T> clazz) {
		super();
		mClazz = clazz;
	}

	/**
	 * A value of 1 selects the single ListView. Any other value selects the multi-column list.
	 */
	protected int mColumnNum;
	protected String mListAPIUrl;
	protected Class<T> mClazz;
	protected boolean mHasPullToRefresh;

	/**
	 * Set only by setColumnNum. The layout it names must have a FrameLayout root.
	 */
	protected int mLayoutResId;
	/**
	 * A value of 0 means no empty-list overlay, because the checks require a value above zero.
	 */
	protected int mLayoutIdEmptyList;
	/**
	 * A value of 0 means no loading overlay.
	 */
	protected int mLayoutIdLoading;
	/**
	 * Inflated the first time the list comes back empty, then reused until the view is destroyed.
	 */
	View mEmptyListView = null;

	/**
	 * Root of the inflated layout. The loading, empty and error overlays are added to it and
	 * removed from it.
	 */
	FrameLayout mFrameView;
	/**
	 * Hidden while the empty-list overlay is shown.
	 */
	ViewGroup mContentView;
	/**
	 * Only the views that match the column count and the pull-to-refresh flag are assigned. The
	 * others stay null.
	 */
	MultiColumnListView mMultiListView;
	MultiColumnPullToRefreshListView mRefreshMultiListView;
	ListView mSingleListView;
	PullToRefreshListView mRefreshSingleListView;

	/**
	 * Saves the adapter state. For a single column it also saves the first visible position and
	 * that row's pixel top. For example, row 12 scrolled 30px above the top is saved as 12 and
	 * -30, which setSelectionFromTop later restores exactly.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (mListAdapter != null) {
			Bundle b = mListAdapter.getSavedState();
			outState.putBundle("mListAdapter", b);
		}

		if (mColumnNum == 1 && mSingleListView != null) {
			outState.putInt("singleCursorPos", mSingleListView.getFirstVisiblePosition());
			View v = mSingleListView.getChildAt(0);
			outState.putInt("singleCursorTop", (v == null) ? 0 : v.getTop());
		}
	}

	/**
	 * Safe to call before the adapter exists. onCreateView then passes mListAPIUrl to the new
	 * adapter's constructor.
	 */
	protected void setListAPIUrl(String listUrl) {
		mListAPIUrl = listUrl;
		if (mListAdapter != null) {
			mListAdapter.setUrl(mListAPIUrl);
		}
	}

	/**
	 * Reads mHasPullToRefresh, so that flag must already be set. Values outside 1 to 4 fall back
	 * to the two-column layout. mColumnNum keeps the raw value, so 5 still counts as multi-column
	 * because only 1 selects the single list.
	 */
	protected void setColumnNum(int columnNum) {

		mColumnNum = columnNum;

		switch (columnNum) {
			case 1:
				mLayoutResId = mHasPullToRefresh ? R.layout.timeline_list_refresh : R.layout.timeline_list;
				break;
			case 2:
				mLayoutResId = mHasPullToRefresh ? R.layout.timeline_multicolumn_2_refresh : R.layout.timeline_multicolumn_2;
				break;
			case 3:
				mLayoutResId = mHasPullToRefresh ? R.layout.timeline_multicolumn_3_refresh : R.layout.timeline_multicolumn_3;
				break;
			case 4:
				mLayoutResId = mHasPullToRefresh ? R.layout.timeline_multicolumn_4_refresh : R.layout.timeline_multicolumn_4;
				break;
			default:
				mLayoutResId = mHasPullToRefresh ? R.layout.timeline_multicolumn_2_refresh : R.layout.timeline_multicolumn_2;
				break;
		}

	}

	/**
	 * Taken from RequestContextManager in onCreateView and handed to the adapter.
	 */
	protected RequestContext mRequestContext;
	protected MPListableAdapter<T> mListAdapter;

	protected boolean mRequestCountOnInit;

	protected LayoutInflater mInflater;

	View mLoadingView;
	View mErrorView;

	MPXFullscreenErrorViewHolder mErrorViewHolder;

	OnCompleteListener mOnCompleteListener;

	public void setOnCompleteListener(OnCompleteListener l) {
		mOnCompleteListener = l;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);


	}

	/**
	 * mSingleListView is assigned in onCreateView, which runs before this method. If a saved key
	 * is missing, getInt returns 0 and the list goes to the top.
	 */
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		if (savedInstanceState != null && mColumnNum == 1) {
			int pos = savedInstanceState.getInt("singleCursorPos");
			int top = savedInstanceState.getInt("singleCursorTop");
			mSingleListView.setSelectionFromTop(pos, top);
		}

		if (mOnCompleteListener != null) {
			mOnCompleteListener.onComplete();
		}

	}

	/**
	 * mListAdapter is created in onCreateView, so the view must exist first. A restored adapter
	 * that reports itself as loaded does not fetch again.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (!mListAdapter.hasBeenLoaded()) {
			mListAdapter.loadNext();
		}
	}

	/**
	 * Overlays are detached and nulled so that the next onCreateView inflates fresh ones instead
	 * of reusing views tied to the old frame. onEmptyList relies on mEmptyListView being null to
	 * inflate again.
	 */
	@Override
	public void onDestroyView() {
		if (mEmptyListView != null) {
			mFrameView.removeView(mEmptyListView);
			mEmptyListView = null;
		}
		if (mLoadingView != null) {
			mFrameView.removeView(mLoadingView);
			mLoadingView = null;
		}
		if (mErrorView != null) {
			mFrameView.removeView(mErrorView);
			mErrorView = null;
		}


		super.onDestroyView();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Bundle args = getArguments();

		Optional<Integer> columnNum    = (Optional<Integer>)args.getSerializable(kBundleArgKeyColumnNum);
		Optional<String>  listUrl      = (Optional<String>)args.getSerializable(kBundleArgKeyListAPIUrl);
		Optional<Integer> layoutIdEmptyList = (Optional<Integer>)args.getSerializable(kBundleArgKeyLayoutIdForEmptyList);
		Optional<Integer> layoutIdLoading = (Optional<Integer>)args.getSerializable(kBundleArgKeyLayoutIdForLoading);
		mRequestCountOnInit = args.getBoolean(kBundleArgKeyRequestCountOnInit);
		mHasPullToRefresh = args.getBoolean(kBundleArgKeyHasPullToRefresh);

		// setColumnNum picks the layout from mHasPullToRefresh, so that flag must be read
		// first. An absent value leaves mColumnNum and mLayoutResId as they were, for example as
		// set earlier by a subclass.
		if (columnNum.isPresent()) setColumnNum(columnNum.get());
		if (listUrl.isPresent()) setListAPIUrl(listUrl.get());

		// An absent layout id becomes 0, which disables that overlay.
		mLayoutIdEmptyList = layoutIdEmptyList.or(0);
		mLayoutIdLoading = layoutIdLoading.or(0);

		mRequestContext = RequestContextManager.getRequestContext();

		mInflater = inflater;
		// When an error holder is supplied, retry clears the error overlay and requests the next
		// page again.
		mErrorViewHolder = getErrorScreenHolder();
		if (mErrorViewHolder != null) {
			mErrorViewHolder.setListener(new MPXFullscreenErrorViewHolder.Listener() {
				@Override
				public void retry() {
					if (mErrorView != null) {
						mFrameView.removeView(mErrorView);
						mErrorView = null;
					}
					mListAdapter.loadNext();
				}
			});
		}

		// While this is false and pull-to-refresh is on, onLoadInit keeps the loading overlay
		// hidden, because the refresh spinner shows progress instead.
		mSetUiRefreshingUsed = false;

		mListAdapter = new MultiColumnListableAdapter(KStarApplication.getInstance(), mRequestContext, mListAPIUrl, mClazz);
		mListAdapter.setRequestCountOnInit(mRequestCountOnInit);

		// Inflated without attaching to the container. The layout must contain content_list_layout
		// and main_list.
		View v = inflater.inflate(mLayoutResId, container, false);
		mFrameView = (FrameLayout) v;
		mContentView = (ViewGroup)v.findViewById(R.id.content_list_layout);

		if (mColumnNum == 1) {

			if (mHasPullToRefresh) {
				mRefreshSingleListView = (PullToRefreshListView) v.findViewById(R.id.main_list);
				// The inner ListView is the one used for scroll-position saving and for gathering
				// visible holders.
				mSingleListView = (ListView) mRefreshSingleListView.findViewById(android.R.id.list);
				mRefreshSingleListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						onUserPulled();
					}
				});
			}
			else {
				mSingleListView = (ListView) v.findViewById(R.id.main_list);
			}

			// A cache color hint of 0 is transparent, and the scrolling cache is turned off for
			// this list.
			mSingleListView.setCacheColorHint(0);


			mSingleListView.setScrollingCacheEnabled(false);
		} else {
			mMultiListView = (MultiColumnListView) v.findViewById(R.id.main_list);

			if (mHasPullToRefresh) {
				// In the multi-column refresh layouts, main_list is itself the pull-to-refresh
				// subclass, so the same view is cast rather than searched.
				mRefreshMultiListView = (MultiColumnPullToRefreshListView) mMultiListView;
				Resources r = inflater.getContext().getResources();
				mRefreshMultiListView.setTextPullToRefresh(r.getString(R.string.pull_to_refresh_pull_label));
				mRefreshMultiListView.setTextRefreshing(r.getString(R.string.pull_to_refresh_refreshing_label));
				mRefreshMultiListView.setTextReleaseToRefresh(r.getString(R.string.pull_to_refresh_release_label));

				mRefreshMultiListView.setOnRefreshListener(new MultiColumnPullToRefreshListView.OnRefreshListener() {
					@Override
					public void onRefresh() {
						onUserPulled();
					}
				});
			}

			mMultiListView.setCacheColorHint(0);
			mMultiListView.setScrollingCacheEnabled(false);
		}

		// Added hidden. onLoadInit shows it when a first load starts.
		if (mLayoutIdLoading > 0) {
			mLoadingView = inflater.inflate(mLayoutIdLoading, mFrameView, false);
			mFrameView.addView(mLoadingView);
			mLoadingView.setVisibility(View.INVISIBLE);
		}

		if (mColumnNum == 1) {
			configureListView(mSingleListView);
		} else {
			configureListView(mMultiListView);
		}

		// Restored before setAdapter, so the list sees the restored items as soon as it attaches.
		if (savedInstanceState != null) {
			Bundle savedAdapterState = savedInstanceState.getBundle("mListAdapter");
			if (savedAdapterState != null) {
				mListAdapter.setSavedState(savedAdapterState);
			}
		}

		if (mColumnNum == 1) {
			if (mHasPullToRefresh) {
				// With pull-to-refresh the adapter is set on the wrapper. The auto-load listener
				// is still registered on the inner ListView.
				mRefreshSingleListView.setAdapter(mListAdapter);
			}
			else {
				mSingleListView.setAdapter(mListAdapter);
			}
			Util.setAutoLoadListener(mSingleListView, this, this);
		} else {
			mMultiListView.setAdapter(mListAdapter);
			Util.setAutoLoadListener(mMultiListView, this, this);
		}

		return v;
	}

	/**
	 * Hook run when the user pulls. By default it reloads through refreshListableList.
	 */
	protected void onUserPulled() {
		refreshListableList();
	}

	public void refreshListableList() {
		mListAdapter.refresh();
	}

	@Override
	public void onLoadTop() {
	}

	/**
	 * Auto-load callback that requests the following page from the adapter.
	 */
	@Override
	public void onLoadMore() {
		mListAdapter.loadNext();
	}

	/**
	 * Hook for subclasses, called after the list is set up but before the adapter is attached.
	 */
	protected void configureListView(ListView view) {
	}

	protected void configureListView(MultiColumnListView view) {

	}

	/**
	 * Returning null disables the error overlay and its retry.
	 */
	protected MPXFullscreenErrorViewHolder getErrorScreenHolder() {
		return null; // let subclass override and return actual object if needed.
	}

	/**
	 * The adapter uses this as its view type count. Every getItemViewType result must lie between
	 * 0 and this value minus one.
	 */
	protected int getViewTypeCount() {
		return 1;
	}

	protected int getItemViewType(T item) {
		return 0;
	}

	/**
	 * Called only when there is no recycled view. The default ignores the view type.
	 */
	protected View createListableView(final ViewGroup parent, int viewType) {
		return createListableView(parent);
	}

	/**
	 * Subclasses supply the row view by overriding this method or the typed variant. The default
	 * gives none.
	 */
	protected View createListableView(final ViewGroup parent) {
		return null;
	}

	/**
	 * Called for every row, whether its view is new or recycled, so all fields must be rebound.
	 */
	protected void setItemToListableView(final T item, final View view, int viewType) {
		setItemToListableView(item, view);
	}

	protected void setItemToListableView(final T item, final View view) {
	}

	/**
	 * Hook called after the adapter has shown any empty-list overlay.
	 */
	protected void onEmptyList() {

	}

	/**
	 * The scroll callbacks below are no-op hooks that subclasses can override.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {

	}

	/**
	 * Works only for the single-column list. A multi-column list yields an empty list. Rows whose
	 * tag is null are skipped. For example, if positions 5 to 8 are visible, children 0 to 3 are
	 * read.
	 */
	protected List<ModelViewHolder<T>> getAllVisibleViewHolders() {
		List<ModelViewHolder<T>> result;
		if ( mSingleListView != null ) {
			result = new ArrayList<ModelViewHolder<T>>();
			final int first = mSingleListView.getFirstVisiblePosition();
			final int last = mSingleListView.getLastVisiblePosition();

			for (int i=first; i<=last; ++i) {
				// child views are indexed relative to the first visible position
				View v = mSingleListView.getChildAt(i - first);
				if (v != null) {
					ModelViewHolder<T> holder = (ModelViewHolder<T>)v.getTag();
					if (holder != null) {
						result.add(holder);
					}
				}
			}

		}
		else {
			result = new ArrayList<ModelViewHolder<T>>();
		}
		return result;
	}

	/**
	 * Inner adapter that forwards typing, row creation and binding to the fragment, and drives the
	 * fragment's overlay views from load callbacks.
	 */
	protected class MultiColumnListableAdapter extends MPListableAdapter<T> {

		public MultiColumnListableAdapter(Context context, RequestContext requestContext, String url, Class<T> clazz) {
			super(context, requestContext, url, clazz);
		}

		@Override
		public int getViewTypeCount() {
			return CommonMultiColumnListFragment.this.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			// Positions outside the item range, such as extra rows the base adapter may add, fall
			// back to the base view type.
			if ( position >= 0 && position < getCount() ) {
				return CommonMultiColumnListFragment.this.getItemViewType(getItem(position));
			}
			else {
				return super.getItemViewType(position);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			T item = getItem(position);

			final int viewType = getItemViewType(position);

			if (convertView == null) {
				convertView = CommonMultiColumnListFragment.this.createListableView(parent, viewType);
			}

			CommonMultiColumnListFragment.this.setItemToListableView(item, convertView, viewType);

			return convertView;
		}

		/**
		 * Shows the loading overlay unless pull-to-refresh is on and its spinner has not yet been
		 * used in this view.
		 */
		@Override
		protected void onLoadInit() {
			super.onLoadInit();

			if (mLoadingView != null) {
				if (!mHasPullToRefresh || mSetUiRefreshingUsed) {
					mLoadingView.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		protected void onStartLoading(RequestType reqType) {
			super.onStartLoading(reqType);

			// A first-page load in a pull-to-refresh list starts the spinner.
			if (reqType == RequestType.INIT && mHasPullToRefresh) {
				if (mColumnNum == 1) {
					mRefreshSingleListView.setRefreshing();
					mSetUiRefreshingUsed = true;
				}
				else {
					mRefreshMultiListView.setRefreshing();
				}
			}

		}

		@Override
		protected void onEmptyList() {
			super.onEmptyList();

			// Inflated once and added only while detached, so repeated empty results never add it
			// twice.
			if (mLayoutIdEmptyList > 0) {
				if (mEmptyListView == null) {
					mEmptyListView = mInflater.inflate(mLayoutIdEmptyList, mFrameView, false);
				}
				if (mEmptyListView.getParent() == null ) {
					mFrameView.addView(mEmptyListView);
				}
				mContentView.setVisibility(View.INVISIBLE);
				mEmptyListView.setVisibility(View.VISIBLE);
			}

			CommonMultiColumnListFragment.this.onEmptyList();
		}

		@Override
		protected void onFinishLoading(RequestType reqType, boolean successful, int count) {
			super.onFinishLoading(reqType, successful, count);
			// After a successful first load, the loading overlay is removed from the frame for the
			// rest of this view. After a failure it is only hidden, so a later first-page load can
			// show it again.
			if (reqType == RequestType.INIT && mLoadingView != null) {
				if (successful) {
					if (mLoadingView.getParent() != null) {
						mFrameView.removeView(mLoadingView);
					}
				} else {
					mLoadingView.setVisibility(View.INVISIBLE);
				}
			}
			// Items after an empty list bring the list content back in place of the empty layout.
			if (successful && count > 0 && mEmptyListView != null) {
				mEmptyListView.setVisibility(View.GONE);
				mContentView.setVisibility(View.VISIBLE);
			}
			// Stops the spinner. Setting the flag lets later first-page loads show the loading
			// overlay.
			if (reqType == RequestType.INIT && mHasPullToRefresh) {
				if (mColumnNum == 1) {
					mRefreshSingleListView.onRefreshComplete();
				}
				else {
					mRefreshMultiListView.onRefreshComplete();
				}

				mSetUiRefreshingUsed = true;
			}
		}

		@Override
		protected void onRequestFailure(RequestType reqType, Exception ex) {
			// The error overlay appears only when a first-page load fails with no items on screen.
			// Any earlier error view is replaced rather than stacked.
			if (reqType == RequestType.INIT && mErrorViewHolder != null && mListAdapter.getCount() == 0) {
				if (mErrorView != null) {
					mFrameView.removeView(mErrorView);
				}
				mErrorView = mErrorViewHolder.getViewForError(mFrameView, ex);
				mFrameView.addView(mErrorView);
			}
		}

		@Override
		protected void onRequestFailure(RequestType reqType, VolleyError error) {
			if (reqType == RequestType.INIT && mErrorViewHolder != null && mListAdapter.getCount() == 0) {
				if (mErrorView != null) {
					mFrameView.removeView(mErrorView);
				}
				mErrorView = mErrorViewHolder.getViewForError(mFrameView, error);
				mFrameView.addView(mErrorView);
			}
		}
	}

	/**
	 * Reset in onCreateView. It is set by onStartLoading for a single column and by
	 * onFinishLoading for every first-page load with pull-to-refresh.
	 */
	private boolean mSetUiRefreshingUsed;
}
