package kr.co.caltetec.mpx;

import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;

/**
 * Supplies the full-screen view shown when a list fails to load; the view calls
 * mListener.retry() when the user asks to try again.
 */
public abstract class MPXFullscreenErrorViewHolder {

    public interface Listener {
        public void retry();
    }

    protected Listener mListener;

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public abstract View getViewForError(ViewGroup root, Exception ex);

    public abstract View getViewForError(ViewGroup root, VolleyError error);
}
