// Stand-in for the PLA multi-column list's MultiColumnPullToRefreshListView (a small working replacement).
package com.huewu.pla.lib.extra;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.huewu.pla.lib.MultiColumnListView;

/**
 * Pulling down at the top opens a header with the pull text, which turns to the release text
 * past a threshold; releasing there refreshes. The header shows the refreshing text until
 * onRefreshComplete.
 */
public class MultiColumnPullToRefreshListView extends MultiColumnListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private final TextView mHeader;
	private final int mThreshold;
	private OnRefreshListener mOnRefreshListener;
	private String mTextPull = "";
	private String mTextRelease = "";
	private String mTextRefreshing = "";
	private int mPull;
	private boolean mRefreshing;

	public MultiColumnPullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mThreshold = (int) (60 * getResources().getDisplayMetrics().density);
		mHeader = new TextView(context);
		mHeader.setGravity(Gravity.CENTER);
		addView(mHeader, 0, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		mTopViewCount = 1;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	public void setTextPullToRefresh(String text) {
		mTextPull = text;
		updateHeader();
	}

	public void setTextReleaseToRefresh(String text) {
		mTextRelease = text;
		updateHeader();
	}

	public void setTextRefreshing(String text) {
		mTextRefreshing = text;
		updateHeader();
	}

	/** Shows the refreshing header without asking the listener to refresh. */
	public void setRefreshing() {
		mRefreshing = true;
		updateHeader();
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		updateHeader();
	}

	@Override
	protected boolean onPull(int distance) {
		if (mPull == 0 && distance <= 0) {
			return false;
		}
		mPull = Math.max(0, mPull + distance);
		updateHeader();
		return true;
	}

	@Override
	protected void onRelease() {
		boolean refresh = !mRefreshing && mPull / 2 >= mThreshold;
		mPull = 0;
		mRefreshing |= refresh;
		updateHeader();
		if (refresh && mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh();
		}
	}

	private void updateHeader() {
		int pulled = mPull / 2;
		mHeader.setText(mRefreshing ? mTextRefreshing : pulled >= mThreshold ? mTextRelease : mTextPull);
		mHeader.getLayoutParams().height = mRefreshing ? Math.max(mThreshold, pulled) : pulled;
		mHeader.requestLayout();
	}
}
