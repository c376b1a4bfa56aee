package com.norsavia.impl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.norsavia.SdkTestSupport;
import com.norsavia.impl.NetworkStateNotifier.NetworkState;
import com.norsavia.internal2.NetworkStateReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateNotifierTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);

    // The broadcast that the notifier registered its receiver for.
    private Intent networkBroadcast() {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver instanceof NetworkStateReceiver) {
                return new Intent(wrapper.intentFilter.getAction(0));
            }
        }
        throw new AssertionError("no network state receiver registered");
    }

    private void broadcast(NetworkInfo active) {
        shadowOf(connectivity).setActiveNetworkInfo(active);
        app.sendBroadcast(networkBroadcast());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wifiBroadcastsReachListenersAndTheNativeSide() throws Exception {
        SdkTestSupport.startSdk();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        NetworkStateNotifier notifier = NetworkStateNotifier.create(app);
        assertEquals("0", SdkTestSupport.stubState("network.index"));
        List<NetworkState> told = new ArrayList<>();
        notifier.addListener(told::add);

        broadcast(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED));
        assertEquals(Arrays.asList(NetworkState.ConnectedWIFI), told);
        assertEquals("1", SdkTestSupport.stubState("network.index"));

        broadcast(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
                true, NetworkInfo.State.CONNECTED));
        broadcast(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
                true, NetworkInfo.State.CONNECTED));
        broadcast(null);
        assertEquals(Arrays.asList(NetworkState.ConnectedWIFI, NetworkState.ConnectedMobile, NetworkState.Disconnected),
                told);
        assertEquals("0", SdkTestSupport.stubState("network.index"));
    }
}
