package com.norsavia.internal2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.norsavia.SdkTestSupport;
import com.norsavia.impl.NetworkStateNotifier;
import com.norsavia.p2p.P2PSender;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiSyncTriggerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);

    @Test
    public void wifiWithAnOldSendTimeSendsOnceAndStoresTheTime() throws Exception {
        SdkTestSupport.startSdk();
        SettingsAccessor settings = ServiceStateHolder.getInstance();
        settings.setLongT(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(2));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // As the start joins them: the P2P sender behind a trigger on the network state.
        NetworkStateNotifier notifier = NetworkStateNotifier.create(app);
        WifiSyncTrigger trigger = new WifiSyncTrigger(new P2PSender(), notifier);
        P2PSender.SENT.clear();
        long before = System.currentTimeMillis();

        broadcast(notifier, NetworkInfo.State.CONNECTED);
        broadcast(notifier, NetworkInfo.State.DISCONNECTED);
        broadcast(notifier, NetworkInfo.State.CONNECTED);

        assertEquals(Collections.singletonList("all"), P2PSender.SENT);
        assertTrue(settings.getLongS() >= before);
        notifier.removeListener(trigger);
    }

    private void broadcast(NetworkStateNotifier notifier, NetworkInfo.State state) {
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null,
                ConnectivityManager.TYPE_WIFI, 0, true, state));
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver instanceof NetworkStateReceiver) {
                app.sendBroadcast(new Intent(wrapper.intentFilter.getAction(0)));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no network state receiver registered");
    }
}
