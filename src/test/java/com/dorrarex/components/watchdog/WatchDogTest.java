package com.dorrarex.components.watchdog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.norsavia.NorsaVia;
import com.norsavia.SdkTestSupport;
import com.norsavia.internal2.SdkCore;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WatchDogTest {

    /** The code runs its watcher only below API 20; this SDK level takes the other branch. */
    @Test
    public void protectionOnStartsNoWatcherAtThisSdkLevel() throws Exception {
        SdkTestSupport.startSdk();
        NorsaVia.setProtectionEnabled(false);
        NorsaVia.setProtectionEnabled(true);
        try {
            Field instance = WatchDog.class.getDeclaredField("instance");
            instance.setAccessible(true);
            assertNull(instance.get(null));
            Application sdkApp = (Application) SdkCore.getInstance().getContext();
            assertFalse(shadowOf(sdkApp).getRegisteredReceivers().stream()
                    .anyMatch(w -> w.broadcastReceiver instanceof WatchDog));
        } finally {
            NorsaVia.setProtectionEnabled(false);
        }
    }
}
