package kr.co.caltetec.mpx.gcm;

import android.app.IntentService;

/**
 * Base of the app's GCM message handling. The intents it gets come from GCMBroadcastReceiver,
 * which holds a wake lock for each.
 */
public abstract class GCMIntentService extends IntentService {

	public GCMIntentService(String name) {
		super(name);
	}

	/**
	 * The receiver whose static completeWakefulIntent(Intent) releases an intent's wake lock.
	 */
	protected Class<?> getMappedBroadcastReceiverClass() {
		return GCMBroadcastReceiver.class;
	}
}
