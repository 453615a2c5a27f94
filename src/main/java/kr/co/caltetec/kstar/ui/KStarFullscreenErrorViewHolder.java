/*
 * Supplies a fullscreen error view that shows one fixed message for both exception and network
 * failures. The view is inflated once and reused. Its retry control forwards to the listener held
 * by the base class.
 */
package kr.co.caltetec.kstar.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;

import kr.co.caltetec.kstar.KStarApplication;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.mpx.MPXFullscreenErrorViewHolder;

public class KStarFullscreenErrorViewHolder extends MPXFullscreenErrorViewHolder {

	View mView;
	String mErrorMessage;

	public KStarFullscreenErrorViewHolder(String errorMessage) {
		mErrorMessage = errorMessage;
	}
	
	@Override
	public View getViewForError(ViewGroup root, Exception ex) {
		return getErrorView(root);
	}

	@Override
	public View getViewForError(ViewGroup root, VolleyError error) {
		return getErrorView(root);
	}
	
	private View getErrorView(ViewGroup root) {
		// The first call inflates and wires the view. Later calls return the same view and ignore
		// root and the error.
		if (mView == null) {
			mView = ((LayoutInflater) KStarApplication.getInstance()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fullscreen_error, root, false);		
			View retryView = mView.findViewById(R.id.retry_view);
			
			final TextView tv = (TextView) mView.findViewById(R.id.error_textview);

			tv.setText(mErrorMessage);

			retryView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The retry click does nothing if no listener has been set.
					if (mListener != null) {
						mListener.retry();
					}
				}
			});
		}
		return mView;
	}

}
