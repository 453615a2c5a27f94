/*
 * Adds no behavior of its own and inherits broadcast receiving from GCMBroadcastReceiver.
 */
package kr.co.caltetec.kstar.gcm;

import kr.co.caltetec.mpx.gcm.GCMBroadcastReceiver;

public class KStarGCMReceiver extends GCMBroadcastReceiver {
}
