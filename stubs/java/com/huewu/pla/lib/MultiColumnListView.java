// Stand-in for the PLA multi-column list's MultiColumnListView (a small working replacement).
package com.huewu.pla.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.huewu.pla.lib.internal.PLA_AbsListView;

/**
 * Lays its items out in the number of columns the layout's plaColumnNumber attribute gives
 * (two when it gives none), under the header views.
 */
public class MultiColumnListView extends PLA_AbsListView {

	public MultiColumnListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mColumnCount = 2;
		int attr = context.getResources().getIdentifier("plaColumnNumber", "attr", context.getPackageName());
		if (attr != 0 && attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, new int[] { attr });
			mColumnCount = Math.max(1, a.getInt(0, mColumnCount));
			a.recycle();
		}
	}

	public void addHeaderView(View v) {
		LayoutParams lp = v.getLayoutParams();
		addView(v, mTopViewCount + mHeaderViews.size(), lp != null ? lp : generateDefaultLayoutParams());
		mHeaderViews.add(v);
	}
}
