/*
 * Builds a view from given arguments inside a parent group and reports that view's user events
 * through a listener.
 */
package kr.co.caltetec.mpx.ui;

import android.view.View;
import android.view.ViewGroup;

public abstract class MPXViewProvider {
    public static interface ViewEventListener {
        void onMPXViewEvent(MPXArguments event);
    }

    public abstract View getViewWithArguments(ViewGroup master, MPXArguments arguments, ViewEventListener listener);

}
