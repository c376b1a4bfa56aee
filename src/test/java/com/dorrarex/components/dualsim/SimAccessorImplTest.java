package com.dorrarex.components.dualsim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Without the vendors' dual-SIM calls, slots are counted by their device ids. */
@RunWith(RobolectricTestRunner.class)
public class SimAccessorImplTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

    @Test
    public void eachSlotReportsWhatTheDeviceGives() throws Exception {
        shadowOf(tm).setDeviceId("350000000000001");
        shadowOf(tm).setDeviceId(1, "350000000000002");
        shadowOf(tm).setSubscriberId("250010000000001");
        shadowOf(tm).setIsNetworkRoaming(true);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        SimAccessorImpl accessor = new SimAccessorImpl(app);
        assertEquals(2, accessor.getSimCount());
        assertEquals("250010000000001", accessor.getSimSerial(0));
        assertTrue(accessor.isSimPresent(0));
        assertEquals(TelephonyManager.SIM_STATE_READY, accessor.getSimSubscriptionId(0));
        // slot 1 has no active subscription on this device
        assertThrows(SimAccessorException.class, () -> accessor.getSimSerial(1));
        assertNull(accessor.getSimSerial(2));
        assertThrows(IllegalArgumentException.class, () -> accessor.isSimPresent(2));
    }

    @Test
    public void aRepeatedDeviceIdEndsTheCount() {
        shadowOf(tm).setDeviceId("350000000000001");
        shadowOf(tm).setDeviceId(1, "350000000000001");
        assertEquals(1, new SimAccessorImpl(app).getSimCount());
    }
}
