// Stand-in for the PLA multi-column list's PLA_AbsListView (a small working replacement).
package com.huewu.pla.lib.internal;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A scrolling list that holds every row as a child: first views that take no position (such as a
 * refresh header), then the header views across the full width, then the adapter's items, each
 * placed in the column that ends highest. Positions count the headers, as the scroll and click
 * callbacks report them. Item views are handed back to the adapter for reuse when its data change.
 */
public abstract class PLA_AbsListView extends PLA_AdapterView<ListAdapter> {

	public interface OnScrollListener {
		int SCROLL_STATE_IDLE = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
		int SCROLL_STATE_TOUCH_SCROLL = AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
		int SCROLL_STATE_FLING = AbsListView.OnScrollListener.SCROLL_STATE_FLING;

		void onScrollStateChanged(PLA_AbsListView view, int scrollState);

		void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	protected int mColumnCount = 1;
	/** Children before the headers that take no position. */
	protected int mTopViewCount;
	protected final List<View> mHeaderViews = new ArrayList<View>();

	private ListAdapter mAdapter;
	private boolean mDataChanged;
	private final List<Integer> mItemViewTypes = new ArrayList<Integer>();
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	private OnScrollListener mOnScrollListener;
	private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
	private int mContentHeight;
	private final OverScroller mScroller;
	private final int mTouchSlop;
	private final int mMinFlingVelocity;
	private final int mMaxFlingVelocity;
	private VelocityTracker mVelocityTracker;
	private float mDownY;
	private float mLastY;
	private boolean mDragging;

	public PLA_AbsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new OverScroller(context);
		ViewConfiguration config = ViewConfiguration.get(context);
		mTouchSlop = config.getScaledTouchSlop();
		mMinFlingVelocity = config.getScaledMinimumFlingVelocity();
		mMaxFlingVelocity = config.getScaledMaximumFlingVelocity();
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
		}
		scrollTo(0, 0);
		mObserver.onChanged();
	}

	public void setOnScrollListener(OnScrollListener listener) {
		mOnScrollListener = listener;
		reportScroll();
	}

	/** Rows are drawn directly, with no scrolling cache that a colour hint would fill. */
	public void setCacheColorHint(int color) {
	}

	/** Rows are drawn directly, so there is no scrolling cache to turn on or off. */
	public void setScrollingCacheEnabled(boolean enabled) {
	}

	/** Called while dragging at the top with the distance pulled down (negative: pushed back); true takes it. */
	protected boolean onPull(int distance) {
		return false;
	}

	/** Called when a drag ends. */
	protected void onRelease() {
	}

	/**
	 * This stub creates a view for every adapter item on each data change and keeps them all as
	 * children. The real list, like AbsListView, only builds views for visible rows and recycles
	 * them while scrolling.
	 */
	private void fillItems() {
		mDataChanged = false;
		int first = mTopViewCount + mHeaderViews.size();
		SparseArray<ArrayDeque<View>> scrap = new SparseArray<ArrayDeque<View>>();
		for (int i = 0; i < mItemViewTypes.size(); i++) {
			int type = mItemViewTypes.get(i);
			if (type >= 0) {
				if (scrap.get(type) == null) {
					scrap.put(type, new ArrayDeque<View>());
				}
				scrap.get(type).add(getChildAt(first + i));
			}
		}
		removeViewsInLayout(first, getChildCount() - first);
		mItemViewTypes.clear();
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			int type = mAdapter.getItemViewType(i);
			ArrayDeque<View> recycled = type >= 0 ? scrap.get(type) : null;
			View child = mAdapter.getView(i, recycled == null ? null : recycled.poll(), this);
			LayoutParams lp = child.getLayoutParams();
			addViewInLayout(child, -1, lp != null ? lp : generateDefaultLayoutParams(), true);
			mItemViewTypes.add(type);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mDataChanged) {
			fillItems();
		}
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int inner = width - getPaddingLeft() - getPaddingRight();
		int fixed = mTopViewCount + mHeaderViews.size();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = child.getLayoutParams();
			int heightSpec = lp != null && lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			child.measure(MeasureSpec.makeMeasureSpec(i < fixed ? inner : inner / mColumnCount, MeasureSpec.EXACTLY), heightSpec);
		}
		setMeasuredDimension(width, resolveSize(arrange(width, false), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		mContentHeight = arrange(r - l, true);
		if (getScrollY() > maxScroll()) {
			scrollTo(0, maxScroll());
		}
		reportScroll();
	}

	/** Places the children (when apply is set) and gives the content's height. */
	private int arrange(int width, boolean apply) {
		int left = getPaddingLeft();
		int inner = width - left - getPaddingRight();
		int columnWidth = inner / mColumnCount;
		int fixed = mTopViewCount + mHeaderViews.size();
		int y = getPaddingTop();
		int[] columnBottoms = new int[mColumnCount];
		Arrays.fill(columnBottoms, y);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int height = child.getMeasuredHeight();
			if (i < fixed) {
				if (apply) {
					child.layout(left, y, left + inner, y + height);
				}
				y += height;
				Arrays.fill(columnBottoms, y);
			} else {
				int column = 0;
				for (int c = 1; c < mColumnCount; c++) {
					if (columnBottoms[c] < columnBottoms[column]) {
						column = c;
					}
				}
				int x = left + column * columnWidth;
				if (apply) {
					child.layout(x, columnBottoms[column], x + columnWidth, columnBottoms[column] + height);
				}
				columnBottoms[column] += height;
			}
		}
		for (int bottom : columnBottoms) {
			y = Math.max(y, bottom);
		}
		return y + getPaddingBottom();
	}

	private int maxScroll() {
		return Math.max(0, mContentHeight - getHeight());
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		reportScroll();
	}

	private void reportScroll() {
		if (mOnScrollListener == null) {
			return;
		}
		int total = getChildCount() - mTopViewCount;
		int top = getScrollY();
		int bottom = top + getHeight();
		int first = -1;
		int last = -1;
		for (int position = 0; position < total; position++) {
			View child = getChildAt(mTopViewCount + position);
			if (child.getVisibility() != GONE && child.getBottom() > top && child.getTop() < bottom) {
				if (first < 0) {
					first = position;
				}
				last = position;
			}
		}
		mOnScrollListener.onScroll(this, Math.max(first, 0), first < 0 ? 0 : last - first + 1, total);
	}

	private void setScrollState(int state) {
		if (state != mScrollState) {
			mScrollState = state;
			if (mOnScrollListener != null) {
				mOnScrollListener.onScrollStateChanged(this, state);
			}
		}
	}

	private void track(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mVelocityTracker.clear();
		}
		mVelocityTracker.addMovement(ev);
	}

	private void startDrag(float y) {
		mDragging = true;
		mLastY = y;
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		track(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mDragging = false;
			if (!mScroller.isFinished()) {
				// A touch catches a fling and holds the list.
				mScroller.abortAnimation();
				startDrag(mDownY);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.abs(ev.getY() - mDownY) > mTouchSlop) {
				startDrag(ev.getY());
			}
			break;
		default:
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		track(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.abs(ev.getY() - mDownY) > mTouchSlop) {
				startDrag(ev.getY());
			}
			if (mDragging) {
				int dy = (int) (mLastY - ev.getY());
				mLastY -= dy;
				if (getScrollY() == 0 && onPull(-dy)) {
					break;
				}
				scrollTo(0, Math.max(0, Math.min(getScrollY() + dy, maxScroll())));
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				onRelease();
				mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
				int velocity = (int) mVelocityTracker.getYVelocity();
				if (Math.abs(velocity) > mMinFlingVelocity && maxScroll() > 0) {
					mScroller.fling(0, getScrollY(), 0, -velocity, 0, 0, 0, maxScroll());
					setScrollState(OnScrollListener.SCROLL_STATE_FLING);
					postOnAnimation(mFlingStep);
				} else {
					setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
				}
			} else {
				clickItemAt(ev.getX(), ev.getY());
			}
			endTouch();
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				onRelease();
				setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
			}
			endTouch();
			break;
		default:
			break;
		}
		return true;
	}

	private void endTouch() {
		mDragging = false;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	private final Runnable mFlingStep = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				scrollTo(0, Math.min(mScroller.getCurrY(), maxScroll()));
				if (mScroller.isFinished()) {
					setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
				} else {
					postOnAnimation(this);
				}
			}
		}
	};

	/**
	 * Only item rows are hit-tested here, so clicks on header views give no item click. The real
	 * list's plain addHeaderView makes headers selectable and clickable. There is also no pressed
	 * state or long click here.
	 */
	private void clickItemAt(float x, float y) {
		int cx = (int) x + getScrollX();
		int cy = (int) y + getScrollY();
		int firstItem = mTopViewCount + mHeaderViews.size();
		for (int i = firstItem; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == VISIBLE && cx >= child.getLeft() && cx < child.getRight()
					&& cy >= child.getTop() && cy < child.getBottom()) {
				performItemClick(child, i - mTopViewCount, mAdapter.getItemId(i - firstItem));
				return;
			}
		}
	}
}
