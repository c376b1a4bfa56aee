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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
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
        long before = System.currentTimeMillis();
        List<String> sent = connectTwiceAfter(before - TimeUnit.HOURS.toMillis(2));
        assertEquals(Collections.singletonList("all"), sent);
        assertTrue(ServiceStateHolder.getInstance().getLongS() >= before);
    }

    /** A send time in the future (the clock was set back) is replaced by now, and nothing is sent. */
    @Test
    public void aSendTimeInTheFutureIsResetWithoutSending() throws Exception {
        long before = System.currentTimeMillis();
        List<String> sent = connectTwiceAfter(before + TimeUnit.DAYS.toMillis(1));
        assertEquals(Collections.emptyList(), sent);
        long stored = ServiceStateHolder.getInstance().getLongS();
        assertTrue(stored >= before && stored <= System.currentTimeMillis());
    }

    /** What the P2P sender was given over two Wi-Fi connections, the last send being at lastSend. */
    private List<String> connectTwiceAfter(long lastSend) throws Exception {
        SdkTestSupport.startSdk();
        ServiceStateHolder.getInstance().setLongT(lastSend);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // As the start joins them: the P2P sender behind a trigger on the network state.
        NetworkStateNotifier notifier = NetworkStateNotifier.create(app);
        WifiSyncTrigger trigger = new WifiSyncTrigger(new P2PSender(), notifier);
        P2PSender.SENT.clear();
        broadcast(NetworkInfo.State.CONNECTED);
        broadcast(NetworkInfo.State.DISCONNECTED);
        broadcast(NetworkInfo.State.CONNECTED);
        notifier.removeListener(trigger);
        return new ArrayList<>(P2PSender.SENT);
    }

    private void broadcast(NetworkInfo.State state) {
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
