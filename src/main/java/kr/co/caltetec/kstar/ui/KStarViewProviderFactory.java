/*
 * Creates view providers for two states. The loading provider inflates a plain layout and ignores
 * its arguments and listener. The error provider shows the user-friendly description from its
 * arguments and reports retry taps to the listener.
 */
package kr.co.caltetec.kstar.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kr.co.caltetec.kstar.KStarApplication;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.mpx.ui.MPXArguments;
import kr.co.caltetec.mpx.ui.MPXErrorArguments;
import kr.co.caltetec.mpx.ui.MPXViewProvider;

public class KStarViewProviderFactory {
	
	public static MPXViewProvider createLoadingViewProvider()
	{
		return new MPXViewProvider() {
			@Override
			public View getViewWithArguments(ViewGroup root, MPXArguments arguments,
					ViewEventListener listener) {

				View v = ((LayoutInflater) KStarApplication.getInstance()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.loading, root, false);

				return v;

			}
		};
	}

	public static MPXViewProvider createErrorViewProvider()
	{
		return new MPXViewProvider() {
			@Override
			public View getViewWithArguments(ViewGroup root, MPXArguments arguments, final ViewEventListener listener) {
				// Inflates a fresh view on each call, unlike the caching
				// KStarFullscreenErrorViewHolder.
				View v = ((LayoutInflater) KStarApplication.getInstance()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fullscreen_error, root, false);		
				View retryView = v.findViewById(R.id.retry_view);
				
				final TextView tv = (TextView) v.findViewById(R.id.error_textview);
				// The arguments must be MPXErrorArguments, or this cast throws ClassCastException.
				MPXErrorArguments eb = (MPXErrorArguments) arguments;
				tv.setText(eb.getUserFriendlyDescription());

				retryView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Passes null as the event, so the listener learns only that retry was
						// tapped.
						listener.onMPXViewEvent(null);
					}
				});
				return v;
			}
		};
	}

}
