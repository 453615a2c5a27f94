package kr.co.caltetec.mpx.network;

import java.net.HttpURLConnection;
import java.net.URL;

import kr.co.caltetec.mpx.externalservice.Youtube;

public class NetworkUtil {

	/**
	 * Blocking. Follows 3xx Location headers itself, at most maxRedirects times, and returns the
	 * last URL reached (a relative Location is resolved against the URL that sent it). YouTube
	 * pages are fetched where Youtube.getFetchUrl says, but the YouTube URL is what is returned.
	 */
	public static String getFinalUriFollowingRedirections(String url, int maxRedirects) throws Exception {
		String current = url;
		for (int i = 0; i <= maxRedirects; i++) {
			HttpURLConnection conn = (HttpURLConnection) new URL(Youtube.getFetchUrl(current)).openConnection();
			conn.setInstanceFollowRedirects(false);
			conn.setConnectTimeout(15 * 1000);
			conn.setReadTimeout(15 * 1000);
			try {
				int code = conn.getResponseCode();
				String location = conn.getHeaderField("Location");
				if (code < 300 || code >= 400 || location == null) {
					return current;
				}
				current = new URL(new URL(current), location).toString();
			}
			finally {
				conn.disconnect();
			}
		}
		throw new Exception("Too many redirects: " + url);
	}
}
