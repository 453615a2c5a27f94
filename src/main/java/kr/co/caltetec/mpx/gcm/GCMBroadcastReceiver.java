package kr.co.caltetec.mpx.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM's message broadcast and hands it, holding a wake lock, to the app's GCM intent
 * service: the service in the manifest that extends GCMIntentService. The service releases the
 * lock with completeWakefulIntent.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName comp = new ComponentName(context.getPackageName(), getGCMIntentServiceClassName(context));
		startWakefulService(context, intent.setComponent(comp));
		setResultCode(Activity.RESULT_OK);
	}

	protected String getGCMIntentServiceClassName(Context context) {
		try {
			ServiceInfo[] services = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
			for (ServiceInfo s : services) {
				if (GCMIntentService.class.isAssignableFrom(Class.forName(s.name, false, context.getClassLoader()))) {
					return s.name;
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalStateException("No GCMIntentService in the manifest.");
	}
}
