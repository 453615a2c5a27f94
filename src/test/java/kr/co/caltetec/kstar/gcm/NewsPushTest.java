/*
 * Robolectric tests that push news through the app the way a GCM delivery does. push broadcasts an
 * ordered RECEIVE intent carrying an unread count and a JSON news list, and idles the main looper
 * so the app's receiver runs. It then checks that the receiver started KStarGCMIntentService and
 * runs that service on the captured intent. Each test reads the notification posted under the news
 * notification id from the shadow NotificationManager kept by setUp, and checks its text, its
 * defaults and the intent a tap would send. Setting LocalData's push option or user push setting
 * before push selects the quiet, loud, silent and re-register paths.
 */
package kr.co.caltetec.kstar.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import kr.co.caltetec.kstar.LocalData;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.TestSupport;
import kr.co.caltetec.kstar.model.LocalEventManager;
import kr.co.caltetec.kstar.notification.LocalNotificationManager;
import kr.co.caltetec.kstar.ui.NewsListActivity;
import kr.co.caltetec.kstar.ui.PhotoDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

/** Push news: GCM's message reaches the app's receiver, whose service shows the news. */
@RunWith(RobolectricTestRunner.class)
public class NewsPushTest {

	/**
	 * The message wraps the sender's nick in braces. The expected content text "Ann liked your
	 * photo." shows the notification text without them.
	 */
	static final String NEWS_1 = "{\"id\":\"n1\",\"senderId\":\"7\",\"senderNick\":\"Ann\",\"photoId\":\"3\","
			+ "\"senderImage\":{\"fileName\":\"/images/c1-profile.png\"},\"message\":\"{Ann} liked your photo.\"}";
	/**
	 * Has no senderImage, unlike NEWS_1, so the two-item list also covers news without a picture.
	 */
	static final String NEWS_2 = "{\"id\":\"n2\",\"senderId\":\"8\",\"senderNick\":\"Bo\",\"photoId\":\"4\",\"message\":\"{Bo} commented on your photo.\"}";

	Application app;
	/**
	 * Queried by notification id and by size to see what the service posted.
	 */
	ShadowNotificationManager notifications;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** Plays GCM's part: the message broadcast, then the service the receiver handed it to. */
	void push(String unread, String newsList) {
		// The category is the package name, as GCM's own RECEIVE broadcasts carry, so the receiver
		// registered for this package matches.
		Intent msg = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		msg.putExtra("unread", unread);
		msg.putExtra("newsList", newsList);
		// Sent ordered, the way GCM delivers it. Idling the main looper then runs the receiver's
		// onReceive.
		app.sendOrderedBroadcast(msg, null);
		ShadowLooper.idleMainLooper();

		// If the receiver started no service, started is null and the assertion below fails on it.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(KStarGCMIntentService.class.getName(), started.getComponent().getClassName());
		// Robolectric does not run started services by itself, so the service is built on the
		// captured intent and handleIntent runs it synchronously. The idle that follows delivers
		// what it posted to the main thread, such as the unread-count broadcast.
		Robolectric.buildIntentService(KStarGCMIntentService.class, started).create().handleIntent();
		ShadowLooper.idleMainLooper();
	}

	Intent tapTarget(Notification n) {
		// The intent saved in the notification's PendingIntent is the one a tap would start.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void oneNewsOpensItsPhotoWithTheNewsId() {
		// Collects each unread count announced through LocalEventManager. A missing extra would
		// show up as -1.
		final List<Integer> counts = new ArrayList<Integer>();
		LocalEventManager.registerReceiverForNewsUnreadCountChange(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				counts.add(intent.getIntExtra(LocalEventManager.kNewUnreadCountKey, -1));
			}
		});

		push("3", "[" + NEWS_1 + "]");

		Notification n = notifications.getNotification(LocalNotificationManager.kNewsNotificationId);
		assertEquals("Ann liked your photo.", shadowOf(n).getContentText());
		// Zero defaults under the default push option means no default sound, vibration or lights.
		// The loud option yields DEFAULT_ALL instead.
		assertEquals(0, n.defaults);
		Intent tap = tapTarget(n);
		assertEquals(PhotoDetailActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("3", tap.getStringExtra(PhotoDetailActivity.kIntentKeyPhotoId));
		assertEquals("n1", tap.getStringExtra(PhotoDetailActivity.kIntentKeyNewsId));
		assertEquals(3, (int) counts.get(0));
		// The service releases the wake lock once it has handled the message.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		// The same latest news again shows nothing.
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// cancelAll has already removed the first notification, so the size check that follows
		// counts only what this second push posted.
		push("3", "[" + NEWS_1 + "]");
		assertEquals(0, notifications.size());
	}

	@Test
	public void severalNewsOpenTheNewsList() {
		LocalData.setPushOption(LocalData.PushOption.PushOptionLoudly);
		// With two news items the tap opens the news list instead of a single photo.
		push("2", "[" + NEWS_2 + "," + NEWS_1 + "]");

		Notification n = notifications.getNotification(LocalNotificationManager.kNewsNotificationId);
		assertEquals(NewsListActivity.class.getName(), tapTarget(n).getComponent().getClassName());
		assertEquals(Notification.DEFAULT_ALL, n.defaults);
	}

	@Test
	public void unreadableListGivesTheGeneralNotification() {
		// A newsList that is not JSON still produces a notification, using the general text.
		push("2", "not a list");

		Notification n = notifications.getNotification(LocalNotificationManager.kNewsNotificationId);
		assertEquals(app.getString(R.string.news_notification_general), shadowOf(n).getContentText());
		assertEquals(NewsListActivity.class.getName(), tapTarget(n).getComponent().getClassName());
	}

	@Test
	public void pushOptionNoneShowsNothing() {
		LocalData.setPushOption(LocalData.PushOption.PushOptionNoPush);
		push("1", "[" + NEWS_1 + "]");
		assertEquals(0, notifications.size());
	}

	@Test
	public void pushSettingOffSendsTheDeviceInfoAgain() throws Exception {
		// With the user's push setting off, the service shows nothing. A device id being stored
		// afterwards shows the device info request completed.
		LocalData.setUserPushSetting(LocalData.USER_PUSH_SETTING_DISABLED);
		push("1", "[" + NEWS_1 + "]");

		assertEquals(0, notifications.size());
		TestSupport.until(() -> LocalData.getDeviceId() != null);
		assertNotNull(LocalData.getDeviceId());
	}
}
