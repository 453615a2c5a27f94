package kr.co.caltetec.mpx.ui;

import android.view.View;
import android.widget.FrameLayout;

/**
 * Shows at most one state view (such as loading or error) on top of a content view in a
 * FrameLayout and forwards interaction with it, tagged with its state index.
 */
public class UiViewStateHelper {
    public static interface ViewEventListener {
        void onMPXViewEvent(int targetState, MPXArguments event);
    }

    FrameLayout mMaster;
    MPXViewProvider[] mProviders;
    View[] mViews;
    View mContentView;
    private boolean mHideContentViewOnAdditionalStates = true;
    ViewEventListener mListener;

    /**
     * Create UiViewStateHelper
     * @param providers specify View provider for a certain state, or NULL if this state is not needed.
     * @param listener this will be called, if user interacts in that UI, after current additional state is set.
     */
    public UiViewStateHelper(FrameLayout masterFrame, View contentView, MPXViewProvider[] providers, ViewEventListener listener) {
        mMaster = masterFrame;
        mProviders = providers;
        mContentView = contentView;
        mViews = new View[mProviders.length];
        mListener = listener;
    }
    /**
     * state indexes mProviders, so it must be in 0..providers.length-1. The content view is hidden
     * while a state view is shown.
     */
    public View setAdditionalState(int state, MPXArguments arg) {
        removeAdditionalViews();
        //get Provider
        View v = getViewForState(state, true, arg);
        if( mHideContentViewOnAdditionalStates ) {
            mContentView.setVisibility(View.INVISIBLE);
        }
        mMaster.addView(v);
        return v;
    }
    public View resetAdditionalState() {
        removeAdditionalViews();
        mContentView.setVisibility(View.VISIBLE);
        return mContentView;
    }
    private void removeAdditionalViews() {
        //remove old view except contentView
        for( View v : mViews ) {
            if( v != null ) {
                mMaster.removeView(v);
            }
        }
        // Every call drops all cached views, so each state view is built fresh from its provider.
        mViews = new View[mProviders.length];
    }
    private View getViewForState(final int state, boolean shouldCreateIfNotExist, MPXArguments arg) {
        View v = mViews[state];
        if( v == null && shouldCreateIfNotExist && mProviders[state] != null ) {
            v = mProviders[state].getViewWithArguments(mMaster, arg, new MPXViewProvider.ViewEventListener() {
                @Override
                public void onMPXViewEvent(MPXArguments event) {
                    if( mListener != null ) {
                        // state is the state this view was created for, not necessarily the one
                        // current when the event fires.
                        mListener.onMPXViewEvent(state, event);
                    }
                }
            });
            mViews[state] = v;
        }
        return v;
    }
}
