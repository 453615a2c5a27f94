/*
 * Builds a UiViewStateHelper that has one view provider slot per State: loading, error and empty.
 */
package kr.co.caltetec.kstar.ui;

import android.view.View;
import android.widget.FrameLayout;

import kr.co.caltetec.mpx.ui.MPXViewProvider;
import kr.co.caltetec.mpx.ui.UiViewStateHelper;

public class KStarUIViewStateHelperFactory {


	public static enum State {
		LOADING,
		ERROR,
		EMPTY
	}
	
	public static UiViewStateHelper createViewStateHelperForSimpleNetworking(FrameLayout masterFrame, View contentView, UiViewStateHelper.ViewEventListener listener) {
		
		// Slots are indexed by State order, LOADING 0, ERROR 1 and EMPTY 2, so the assignments
		// below must follow the enum's declaration order.
		MPXViewProvider[] providers = new MPXViewProvider[State.values().length];
		providers[0] = KStarViewProviderFactory.createLoadingViewProvider();
		providers[1] = KStarViewProviderFactory.createErrorViewProvider();
		// No view is supplied for the empty state.
		providers[2] = null;
		return new UiViewStateHelper(masterFrame, contentView, providers, listener);
	}
}
