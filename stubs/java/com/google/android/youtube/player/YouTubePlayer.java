// Stand-in for the YouTube Android Player API's YouTubePlayer (a video service, not rebuilt).
package com.google.android.youtube.player;

import java.util.List;

/**
 * Declares few members; the real YouTubePlayer also has loadVideo, pause and more.
 */
public interface YouTubePlayer {

	int FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE = 4;

	void addFullscreenControlFlag(int controlFlag);

	void setOnFullscreenListener(OnFullscreenListener listener);

	void setFullscreen(boolean fullscreen);

	void play();

	void cueVideos(List<String> videoIds);

	interface Provider {
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
	}

	interface OnFullscreenListener {
		void onFullscreen(boolean fullscreen);
	}
}
