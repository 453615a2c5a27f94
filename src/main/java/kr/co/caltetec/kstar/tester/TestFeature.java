package kr.co.caltetec.kstar.tester;

/**
 * Developer feature flags. A flag is on only while the Java system property "kstar.test." + its
 * name is set, e.g. -Dkstar.test.TEST_MEDIA_VIEW=12, and the property's value is its data (a
 * video or GIF URL, a photo id, a content Uri). Nothing sets one in a normal start, so all are off.
 */
public class TestFeature {

	public enum Feature {
		LOAD_TEST_ACTIVITY_ON_LOAD,
		NO_LOAD_UPLOAD_CELEBS,
		LOAD_UPLOAD_ON_MAIN,
		TEST_MP4,
		TEST_GIF_WEBVIEW,
		TEST_MEDIA_VIEW,
		TEST_FUTURE,
		TEST_LISTENABLE_FUTURE,
		TEST_ASYNCTASKS,
		TEST_TASK_MANAGER;

		public boolean isOn() {
			return getData() != null;
		}

		public String getData() {
			return System.getProperty("kstar.test." + name());
		}
	}
}
