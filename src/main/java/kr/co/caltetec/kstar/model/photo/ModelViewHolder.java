/*
 * Base for view holders that show one Model and follow its changes. setItem registers the holder
 * with MemDB as a change listener for the item. When a different item, compared by unique id, is
 * bound, the old registration is swapped for the new one. setItem then resets and configures the
 * views. Change callbacks arrive in onDataChanged and go to onItemUpdated, which by default
 * reconfigures the view. With waitForInflation, binding is held until the first global layout
 * pass, and any item set before then is applied at that point.
 */
package kr.co.caltetec.kstar.model.photo;

import android.view.View;
import android.view.ViewTreeObserver;

import kr.co.caltetec.kstar.Util;
import kr.co.caltetec.kstar.model.MemDB;
import kr.co.caltetec.kstar.model.Model;

public abstract class ModelViewHolder<T extends Model> implements MemDB.OnDataChangeListener {

    public static interface OnItemClickListener<T> {
        void onItemClick(T item);
    }

    public static interface OnItemLongClickListener<T> {
        void onItemLongClick(T item);
    }

    /**
     * Copy of the bound item's unique id, taken on each setItem.
     */
    protected String mItemID = null;
    protected View mRootView = null;
    protected RequestContext mRequestContext = null;

    protected T mCurrentItem = null;

    /**
     * Becomes true after the first layout pass in waitForInflation mode; otherwise it is never
     * set, and setItem does not consult it.
     */
    protected boolean layoutDone = false;

    protected OnItemClickListener<T> mOnClickListener = null;
    protected OnItemLongClickListener<T> mOnLongClickListener = null;

	private boolean mShouldWaitForInflation;

    public ModelViewHolder(View rootView, RequestContext requestContext) {
        this(rootView, requestContext, false);
    }

    public  ModelViewHolder(final View rootView, final RequestContext requestContext, boolean waitForInflation) {
        this.mRootView = rootView;
        this.mRequestContext = requestContext;
		this.mShouldWaitForInflation = waitForInflation;

		if (mShouldWaitForInflation) {
			// A one-shot listener that removes itself on its first callback. An item bound before
			// layout waits in mCurrentItem and is configured here.
			this.mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					if (mCurrentItem != null) {
						resetView();
						configureViewForItem(mCurrentItem);
					}
					Util.removeOnGlobalLayoutListener(ModelViewHolder.this.mRootView, this);
					layoutDone = true;
				}
			});
		}
	}

	public void setOnItemClickListener(final OnItemClickListener<T> listener) {
        mOnClickListener = listener;
        if (listener == null) {
            mRootView.setOnClickListener(null);
        } else {
            mRootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is checked again at click time and passed whichever item is
                    // bound at that moment.
                    if (mOnClickListener != null) {
                        mOnClickListener.onItemClick(mCurrentItem);
                    }
                }
            });
        }
    }

    public void setOnItemLongClickListener(final OnItemLongClickListener<T> listener) {
        mOnLongClickListener = listener;
        if (listener == null) {
            mRootView.setOnLongClickListener(null);
        } else {
            mRootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (mOnLongClickListener != null) {
                        mOnLongClickListener.onItemLongClick(mCurrentItem);
                    }
                    // Reports the long press as not consumed, so the view's normal click handling
                    // on release still runs.
                    return false;
                }
            });
        }
    }

    /**
     * item must be non-null, and so must the current item's unique id. A different id moves the
     * MemDB registration to the new item. The same id keeps the existing registration while the
     * new instance replaces mCurrentItem. A first bind simply registers.
     */
    public  void setItem(T item) {
        String uid = item.getUniqueID();
        if (mCurrentItem != null && !mCurrentItem.getUniqueID().equals(uid)) {
            MemDB.getInstance().unregisterOnDataChangeListener(mCurrentItem, this);
            MemDB.getInstance().registerOnDataChangeListener(this, item);
        } else if ( mCurrentItem == null) {
            MemDB.getInstance().registerOnDataChangeListener(this, item);
        }

        mItemID = new String(uid);
        mCurrentItem = item;

		// Binds immediately unless the holder is still waiting for its first layout pass.
		if (!mShouldWaitForInflation || layoutDone) {
			resetView();
			configureViewForItem(item);
		}
    }

    public  T getItem() {
        return mCurrentItem;
    }

    public View getRootView() {
        return mRootView;
    }

    protected abstract void configureViewForItem(T item);

    /**
     * Hook for clearing state left by a previously bound item; it runs before each
     * configureViewForItem call from setItem and from the layout callback.
     */
    public void resetView() {}

    protected void onItemUpdated(T item) {
        configureViewForItem(item);
    }

    /**
     * The unchecked cast assumes change notifications carry the same model type this holder was
     * bound with.
     */
    @Override
    public <U extends Model> void onDataChanged(U changedItem) {
        @SuppressWarnings("unchecked")
        T model = (T)changedItem;
        onItemUpdated(model);
    }
}
