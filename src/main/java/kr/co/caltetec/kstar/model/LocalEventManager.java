/*
 * Sends and subscribes to in-process app events through the LocalBroadcastManager of the
 * application context. Each event has an action string, a notify method that broadcasts it, and a
 * register method that attaches a receiver for that action only; a single unregisterReceiver
 * detaches a receiver from all of them. Two events carry extras, the deleted Article and the
 * unread count, which receivers read back by the key constants. Celeb ranking changes are
 * coalesced, so calls within one 100 ms window produce a single broadcast.
 */
package kr.co.caltetec.kstar.model;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import kr.co.caltetec.kstar.KStarApplication;
import kr.co.caltetec.kstar.model.photo.Article;

public class LocalEventManager {

    /**
     * True while a delayed ranking-change broadcast is pending; notifyCelebRankingChanged drops
     * calls until the posted task clears it.
     */
    public static boolean mCelebRankingChangedNotificationHandled = false;

    // Notify celeb following list may changed.

    public final static String kBroadcastFollowingCelebMayChanged = "followingCelebMayChanged";

    public static void notifyCelebFollowingListMayChanged() {
        // The broadcast reaches only receivers in this process, and LocalBroadcastManager delivers
        // it on the main thread.
        LocalBroadcastManager m = LocalBroadcastManager.getInstance(KStarApplication.getInstance());
        Intent intent = new Intent(kBroadcastFollowingCelebMayChanged);

        m.sendBroadcast(intent);
    }

    public static void registerReceiverForCelebFollowingListMayChanged(BroadcastReceiver rec) {
        // A receiver registered here stays attached until it is passed to unregisterReceiver.
        LocalBroadcastManager.getInstance(KStarApplication.getInstance()).registerReceiver(rec, new IntentFilter(kBroadcastFollowingCelebMayChanged));
    }

    // Notify photo deletion.

    public final static String kBroadcastPhotoDeleted = "photoDeleted";
    public final static String kBroadcastPhotoDeletionPhotoKey = "photo";

    public static void notifyPhotoDeletion(Article photo) {
        LocalBroadcastManager m = LocalBroadcastManager.getInstance(KStarApplication.getInstance());
        Intent intent = new Intent(kBroadcastPhotoDeleted);
        // Receivers get the article back under kBroadcastPhotoDeletionPhotoKey.
        intent.putExtra(kBroadcastPhotoDeletionPhotoKey, photo);

        m.sendBroadcast(intent);
    }

    public static void registerReceiverForPhotoDeletion(BroadcastReceiver rec) {
        LocalBroadcastManager.getInstance(KStarApplication.getInstance()).registerReceiver(rec, new IntentFilter(kBroadcastPhotoDeleted));
    }

    // Notify ranking changed.

    public final static String kBroadcastCelebRankingChanged = "celebRankingChanged";

    public static void notifyCelebRankingChanged() {
        // The class lock makes the check and the set of the flag one step, so two threads calling
        // at once post only one task.
        synchronized (LocalEventManager.class) {
            if (!mCelebRankingChangedNotificationHandled) {
                mCelebRankingChangedNotificationHandled = true;

                // new Handler() binds to the calling thread's Looper, so this must run on a thread
                // that has one, and the delayed task runs on that same thread.
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing the flag before sending lets a ranking change raised during
                        // delivery schedule another broadcast. For example, calls at 0, 30 and 80
                        // ms yield one broadcast near 100 ms, and a call at 120 ms starts a new
                        // window.
                        mCelebRankingChangedNotificationHandled = false;
                        LocalBroadcastManager m = LocalBroadcastManager.getInstance(KStarApplication.getInstance());
                        Intent intent = new Intent(kBroadcastCelebRankingChanged);

                        m.sendBroadcast(intent);
                    }
                }, 100);

            }
        }
    }

    public static void registerReceiverForCelebRankingChange(BroadcastReceiver rec) {
        LocalBroadcastManager.getInstance(KStarApplication.getInstance()).registerReceiver(rec, new IntentFilter(kBroadcastCelebRankingChanged));
    }

    public static void unregisterReceiver(BroadcastReceiver rec) {
        // Removes the receiver from every action it was registered for.
        LocalBroadcastManager.getInstance(KStarApplication.getInstance()).unregisterReceiver(rec);
    }

    // Notify all activity should finish.

    public final static String kBroadcastAllActivityShouldFinish = "finishAllActivities";

    public static void notifyFinishAllActivities() {
        LocalBroadcastManager m = LocalBroadcastManager.getInstance(KStarApplication.getInstance());
        Intent intent = new Intent(kBroadcastAllActivityShouldFinish);

        m.sendBroadcast(intent);
    }

    public static void registerReceiverForFinishAllActivities(BroadcastReceiver rec) {
        LocalBroadcastManager.getInstance(KStarApplication.getInstance()).registerReceiver(rec, new IntentFilter(kBroadcastAllActivityShouldFinish));
    }

    // Notify ranking category changed.

    public final static String kBroadcastRankingCategoryChanged = "rankingCategoryChanged";

    public static void notifyRankingCategoryChanged() {
        LocalBroadcastManager m = LocalBroadcastManager.getInstance(KStarApplication.getInstance());
        Intent intent = new Intent(kBroadcastRankingCategoryChanged);

        m.sendBroadcast(intent);
    }

    public static void registerReceiverForRankingCategoryChange(BroadcastReceiver rec) {
        LocalBroadcastManager.getInstance(KStarApplication.getInstance()).registerReceiver(rec, new IntentFilter(kBroadcastRankingCategoryChanged));
    }

    // News

    public final static String kBroadcastNewsListFetched = "newsListFetched";

    public static void notifyNewsListFetched() {
        LocalBroadcastManager m = LocalBroadcastManager.getInstance(KStarApplication.getInstance());
        Intent intent = new Intent(kBroadcastNewsListFetched);

        m.sendBroadcast(intent);
    }

    public static void registerReceiverForNewsListFetch(BroadcastReceiver rec) {
        LocalBroadcastManager.getInstance(KStarApplication.getInstance()).registerReceiver(rec, new IntentFilter(kBroadcastNewsListFetched));
    }

    public final static String kBroadcastNewsUnreadCount = "newsUnreadCount";
    public final static String kNewUnreadCountKey = "unreadCount";

    public static void notifyNewsUnreadCountChanged(int unreadCount) {
        LocalBroadcastManager m = LocalBroadcastManager.getInstance(KStarApplication.getInstance());
        Intent intent = new Intent(kBroadcastNewsUnreadCount);
        // Stored as an int extra under kNewUnreadCountKey, so receivers must read it with
        // getIntExtra.
        intent.putExtra(kNewUnreadCountKey, unreadCount);

        m.sendBroadcast(intent);
    }

    public static void registerReceiverForNewsUnreadCountChange(BroadcastReceiver rec) {
        LocalBroadcastManager.getInstance(KStarApplication.getInstance()).registerReceiver(rec, new IntentFilter(kBroadcastNewsUnreadCount));
    }
}
