package kr.co.caltetec.mpx.externalservice;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * YouTube links: recognises them, reads the video id, downloads the thumbnail and opens the video.
 * Pages and thumbnails come from YouTube's hosts; the system property "kstar.server" (e.g.
 * "http://127.0.0.1:34567") serves both from one local server instead.
 */
public class Youtube {
	private static final String SERVER_OVERRIDE = System.getProperty("kstar.server");

	public static String WEB_HOST = SERVER_OVERRIDE != null ? SERVER_OVERRIDE : "http://www.youtube.com";
	public static String THUMBNAIL_HOST = SERVER_OVERRIDE != null ? SERVER_OVERRIDE : "http://img.youtube.com";

	static final List<String> HOSTS = Arrays.asList("youtube.com", "www.youtube.com", "m.youtube.com", "youtu.be");

	/**
	 * Thumbnail sizes, named after the file YouTube keeps for each: DEFAULT (120x90) always exists,
	 * HIGH (480x360) may not.
	 */
	public enum ImageQuality {
		DEFAULT("default"),
		HIGH("hqdefault");

		final String fileName;

		ImageQuality(String fileName) {
			this.fileName = fileName;
		}
	}

	public static boolean isYoutubeLink(Uri uri) {
		return uri.getHost() != null && HOSTS.contains(uri.getHost().toLowerCase());
	}

	/**
	 * Reads youtu.be/ID, .../watch?v=ID, .../embed/ID and .../v/ID; null for anything else.
	 */
	public static String getVideoIdFromLink(Uri uri) {
		if (!isYoutubeLink(uri)) return null;

		List<String> segments = uri.getPathSegments();
		if (uri.getHost().equalsIgnoreCase("youtu.be")) {
			return segments.isEmpty() ? null : segments.get(0);
		}
		if (segments.size() == 1 && segments.get(0).equals("watch")) {
			return uri.getQueryParameter("v");
		}
		if (segments.size() >= 2 && (segments.get(0).equals("embed") || segments.get(0).equals("v"))) {
			return segments.get(1);
		}
		return null;
	}

	/**
	 * Blocking. Writes the thumbnail of the given quality to out; when that size does not exist
	 * and fallBackToDefault is set, the DEFAULT one is written instead.
	 */
	public static boolean downloadThumbnail(String videoId, File out, ImageQuality quality, boolean fallBackToDefault) throws Exception {
		URL url = new URL(THUMBNAIL_HOST + "/vi/" + Uri.encode(videoId) + "/" + quality.fileName + ".jpg");
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(15 * 1000);
		conn.setReadTimeout(15 * 1000);
		try {
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream is = conn.getInputStream();
				FileUtils.copyInputStreamToFile(is, out);
				return true;
			}
		}
		finally {
			conn.disconnect();
		}

		if (fallBackToDefault && quality != ImageQuality.DEFAULT) {
			return downloadThumbnail(videoId, out, ImageQuality.DEFAULT, false);
		}
		return false;
	}

	/**
	 * Opens the video in the YouTube app, or on the web when no app takes it.
	 */
	public static void openYoutubeApp(Context ctx, String videoId) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
			ctx.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_HOST + "/watch?v=" + videoId));
			ctx.startActivity(intent);
		}
	}

	/**
	 * The address to fetch for a link: the link itself, or, for a YouTube page while the local
	 * server stands in for YouTube, the same path and query on that server.
	 */
	public static String getFetchUrl(String link) {
		Uri uri = Uri.parse(link);
		if (SERVER_OVERRIDE == null || !isYoutubeLink(uri)) return link;
		return SERVER_OVERRIDE + uri.getEncodedPath() + (uri.getEncodedQuery() != null ? "?" + uri.getEncodedQuery() : "");
	}
}
