package kr.co.caltetec.kstar.gcm;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.lang.reflect.Method;
import java.util.List;

import kr.co.caltetec.kstar.LocalData;
import kr.co.caltetec.kstar.Util;
import kr.co.caltetec.kstar.model.PartialNews;
import kr.co.caltetec.kstar.network.DeviceInfoUpdateRequest;
import kr.co.caltetec.kstar.notification.LocalNotificationManager;
import kr.co.caltetec.mpx.gcm.GCMIntentService;

import org.json.JSONArray;

public class KStarGCMIntentService extends GCMIntentService {

    public KStarGCMIntentService() {
        super("KStarGCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Extras are read before the wake lock is released, which happens below for every intent,
        // including ignored message types.
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {
            /*
             * Filter messages based on message type. Since it is likely that
             * GCM will be extended in the future with new message types, just ignore
             * any message types you're not interested in, or that you don't
             * recognize.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                showNotification(extras);
            }
        }

        // Runs even when nothing was shown, so the wake lock from the receiver is never left held.
        try {
            // Release the wake lock provided by the WakefulBroadcastReceiver.
            Method m = this.getMappedBroadcastReceiverClass().getMethod("completeWakefulIntent", new Class[]{Intent.class});
            m.invoke(null, intent);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * With push turned off (setting 0), no notification is shown and only device info is sent.
     */
    protected void showNotification(Bundle data) {
        if (LocalData.getUserPushSetting() == 0) {
            DeviceInfoUpdateRequest.send();
            return;
        }

        try {
            int unreadCount = Integer.parseInt(data.getString("unread"));
            JSONArray newsObjectList = new JSONArray(data.getString("newsList"));
            List<PartialNews> newsList = Util.readJSONObjectList(newsObjectList, PartialNews.class);

            LocalNotificationManager.showNewsNotification(this, unreadCount, newsList);

        } catch (Exception e) {
            // backup plan
            e.printStackTrace();
            LocalNotificationManager.showNewsNotification(this, 1, null);
        }

    }
}
