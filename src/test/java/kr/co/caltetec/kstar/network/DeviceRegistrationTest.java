/*
 * Checks that DeviceInfoUpdateRequest.send ends with a device id and a GCM registration id stored.
 * It then replaces the stored id with "unknown" and checks that a second send stores a different
 * id.
 */
package kr.co.caltetec.kstar.network;

import kr.co.caltetec.kstar.LocalData;
import kr.co.caltetec.kstar.TestSupport;
import kr.co.caltetec.mpx.gcm.GCMUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Registering the device after sign-in, with its GCM registration id. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRegistrationTest {

	@Test
	public void registersGetsAGcmIdAndRegistersAgainWhenTheServerForgotTheDevice() throws Exception {
		TestSupport.freshRequestQueue();
		DeviceInfoUpdateRequest.send();
		TestSupport.until(() -> LocalData.getDeviceId() != null && GCMUtil.hasRegistrationId());

		LocalData.setDeviceId("unknown");
		DeviceInfoUpdateRequest.send();
		TestSupport.until(() -> LocalData.getDeviceId() != null && !"unknown".equals(LocalData.getDeviceId()));
	}
}
