package kr.co.caltetec.kstar;

/**
 * Settings sent by the server as the login reply's "configuration". Until one arrives, or when a
 * reply has none, the built-in defaults apply.
 */
public class ServerConfigurable {

	public static class GifUploadConstraint {
		public int width = 1024;
		public int height = 1024;
		public long filesize = 5 * 1024 * 1024;
	}

	private static ServerConfigurable sInstance;

	public GifUploadConstraint gifUploadConstraints = new GifUploadConstraint();

	public static synchronized ServerConfigurable getInstance() {
		if (sInstance == null) {
			sInstance = new ServerConfigurable();
		}
		return sInstance;
	}

	public static synchronized void setInstance(ServerConfigurable configuration) {
		sInstance = configuration;
	}

	public GifUploadConstraint getGifUploadConstraints() {
		return gifUploadConstraints;
	}
}
