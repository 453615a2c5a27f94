package kr.co.caltetec.kstar.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.caltetec.kstar.AppConfig;
import kr.co.caltetec.kstar.KStarApplication;
import kr.co.caltetec.kstar.LocalData;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.Util;
import kr.co.caltetec.kstar.model.LocalEventManager;
import kr.co.caltetec.kstar.model.PartialNews;
import kr.co.caltetec.kstar.model.photo.Article;
import kr.co.caltetec.kstar.ui.NewsListActivity;
import kr.co.caltetec.kstar.ui.PhotoDetailActivity;

/**
 * Status-bar notifications: one per upload (its token is the notification id) and one for news,
 * which a newer news push replaces.
 */
public class LocalNotificationManager {

	public static final int kNewsNotificationId = 1;

	private static int sNextUploadToken = 1000;
	// Last percentage shown per upload, so the per-write progress calls notify only on a change.
	private static final Map<Integer, Integer> sUploadProgress = new HashMap<Integer, Integer>();

	public static synchronized int createNewUploadNotification(Bitmap icon) {
		int token = sNextUploadToken++;
		sUploadProgress.put(token, 0);
		Context ctx = KStarApplication.getInstance();
		NotificationCompat.Builder b = createBuilder(ctx, icon, ctx.getString(R.string.upload_notification_uploading))
				.setOngoing(true)
				.setProgress(100, 0, false);
		notify(ctx, token, b.build());
		return token;
	}

	public static synchronized void updateUploadProgress(int token, float ratio, Bitmap icon) {
		int percent = (int)(ratio * 100);
		Integer shown = sUploadProgress.get(token);
		if (shown == null || shown == percent) return;
		sUploadProgress.put(token, percent);

		Context ctx = KStarApplication.getInstance();
		NotificationCompat.Builder b = createBuilder(ctx, icon, ctx.getString(R.string.upload_notification_uploading))
				.setOngoing(true)
				.setProgress(100, percent, false);
		notify(ctx, token, b.build());
	}

	/**
	 * Tapping it opens the uploaded post.
	 */
	public static synchronized void updateUploadNotificationFinished(int token, Article photo, Bitmap icon) {
		sUploadProgress.remove(token);
		Context ctx = KStarApplication.getInstance();
		Intent intent = PhotoDetailActivity.createIntent(ctx, photo);
		NotificationCompat.Builder b = createBuilder(ctx, icon, ctx.getString(R.string.upload_notification_finished))
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(ctx, token, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		notify(ctx, token, b.build());
	}

	public static synchronized void updateUploadNotificationFailed(int token, String message, Bitmap icon) {
		sUploadProgress.remove(token);
		Context ctx = KStarApplication.getInstance();
		NotificationCompat.Builder b = createBuilder(ctx, icon, message)
				.setContentTitle(ctx.getString(R.string.upload_notification_failed))
				.setAutoCancel(true);
		notify(ctx, token, b.build());
	}

	/**
	 * Called from the GCM service. Publishes the unread count, then, unless the push option is
	 * "no push" or the latest news was already shown, shows the news: tapping opens the post of
	 * a single news item (marking it read) or the news list. A null list gives a general
	 * notification.
	 */
	public static void showNewsNotification(Context ctx, int unreadCount, List<PartialNews> newsList) {
		LocalEventManager.notifyNewsUnreadCountChanged(unreadCount);

		LocalData.PushOption option = LocalData.getPushOption();
		if (option == LocalData.PushOption.PushOptionNoPush) return;

		Resources r = ctx.getResources();
		Intent intent;
		String text;
		Bitmap largeIcon = null;

		if (newsList != null && !newsList.isEmpty()) {
			PartialNews latest = newsList.get(0);
			if (latest.id != null && latest.id.equals(LocalData.getLatestGCMNewsId())) return;
			LocalData.setLatestGCMNewsId(latest.id);

			text = latest.getNotificationText();
			if (newsList.size() == 1) {
				intent = PhotoDetailActivity.createIntent(ctx, latest.photoId, latest.id);
				String link = latest.getProfileImageLink(AppConfig.IMAGE_SERVER_HOST);
				if (!link.isEmpty()) {
					Bitmap sender = Util.downloadBitmapFromUrlSync(link);
					if (sender != null) largeIcon = Util.getNotificationBigIcon(r, sender);
				}
			}
			else {
				intent = NewsListActivity.createIntent(ctx);
			}
		}
		else {
			intent = NewsListActivity.createIntent(ctx);
			text = r.getString(R.string.news_notification_general);
		}
		if (largeIcon == null) {
			largeIcon = Util.getNotificationBigIcon(r, R.drawable.ic_notification_200);
		}

		NotificationCompat.Builder b = createBuilder(ctx, largeIcon, text)
				.setTicker(text)
				.setNumber(unreadCount)
				.setAutoCancel(true)
				.setDefaults(option == LocalData.PushOption.PushOptionLoudly ? Notification.DEFAULT_ALL : 0)
				.setContentIntent(PendingIntent.getActivity(ctx, kNewsNotificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		notify(ctx, kNewsNotificationId, b.build());
	}

	private static NotificationCompat.Builder createBuilder(Context ctx, Bitmap icon, String text) {
		NotificationCompat.Builder b = new NotificationCompat.Builder(ctx)
				.setSmallIcon(R.drawable.ic_notification_200)
				.setContentTitle(ctx.getString(R.string.app_name))
				.setContentText(text);
		if (icon != null) b.setLargeIcon(icon);
		return b;
	}

	private static void notify(Context ctx, int id, Notification n) {
		((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, n);
	}
}
