// Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment (a video service, not rebuilt).
package com.google.android.youtube.player;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A black panel naming the cued video in place of a real player. initialize reports success once
 * the panel exists; a fragment recreated from saved state reports itself restored, with its videos.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

	private final Player mPlayer = new Player();
	private YouTubePlayer.OnInitializedListener mListener;
	private boolean mRestored;
	private ArrayList<String> mVideoIds = new ArrayList<String>();
	private TextView mLabel;

	public static YouTubePlayerSupportFragment newInstance() {
		return new YouTubePlayerSupportFragment();
	}

	/**
	 * In this stub developerKey is ignored and success is reported synchronously once the view
	 * exists. The real fragment initializes through the YouTube service and can report
	 * onInitializationFailure, for example for an invalid key.
	 */
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		mListener = listener;
		if (mLabel != null) {
			deliverInitialization();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mRestored = true;
			mVideoIds = savedInstanceState.getStringArrayList("videoIds");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout frame = new FrameLayout(inflater.getContext());
		frame.setBackgroundColor(Color.BLACK);
		mLabel = new TextView(inflater.getContext());
		mLabel.setTextColor(Color.WHITE);
		mLabel.setGravity(Gravity.CENTER);
		mLabel.setMinHeight((int) (180 * inflater.getContext().getResources().getDisplayMetrics().density));
		frame.addView(mLabel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		mPlayer.show();
		return frame;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (mListener != null) {
			deliverInitialization();
		}
	}

	private void deliverInitialization() {
		YouTubePlayer.OnInitializedListener listener = mListener;
		mListener = null;
		listener.onInitializationSuccess(this, mPlayer, mRestored);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if ((mPlayer.mFlags & YouTubePlayer.FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE) != 0) {
			mPlayer.setFullscreen(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArrayList("videoIds", mVideoIds);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mLabel = null;
	}

	/**
	 * Only records flags, the listener and cued ids and writes the first id on a label. Unlike the
	 * real player, no video is loaded or played.
	 */
	private class Player implements YouTubePlayer {
		int mFlags;
		OnFullscreenListener mFullscreenListener;
		boolean mFullscreen;
		boolean mPlaying;

		@Override
		public void addFullscreenControlFlag(int controlFlag) {
			mFlags |= controlFlag;
		}

		@Override
		public void setOnFullscreenListener(OnFullscreenListener listener) {
			mFullscreenListener = listener;
		}

		@Override
		public void setFullscreen(boolean fullscreen) {
			if (fullscreen != mFullscreen) {
				mFullscreen = fullscreen;
				if (mFullscreenListener != null) {
					mFullscreenListener.onFullscreen(fullscreen);
				}
			}
		}

		@Override
		public void play() {
			mPlaying = !mVideoIds.isEmpty();
			show();
		}

		@Override
		public void cueVideos(List<String> videoIds) {
			mVideoIds = new ArrayList<String>(videoIds);
			mPlaying = false;
			show();
		}

		void show() {
			if (mLabel != null) {
				String video = mVideoIds.isEmpty() ? "" : "YouTube " + mVideoIds.get(0);
				mLabel.setText(mPlaying ? "\u25B6 " + video : video);
			}
		}
	}
}
