package com.norsavia.internal2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ProxyInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {
    private static Context connect(int type, ProxyInfo proxy) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(manager).setProxyForNetwork(null, proxy);
        return context;
    }

    @Test
    public void wifiProxyIsReadAndToldToTheListener() {
        NetworkMonitor monitor = new NetworkMonitor(connect(ConnectivityManager.TYPE_WIFI,
                ProxyInfo.buildDirectProxy("proxy.test", 3128)));
        assertEquals("proxy.test", monitor.getNetworkName());
        assertEquals(3128, monitor.getNetworkValue());

        List<String> told = new ArrayList<>();
        monitor.setListener((host, port) -> told.add(host + ":" + port));
        monitor.updateState("h", 8080);
        monitor.updateState(null, 0);
        assertEquals(Arrays.asList("h:8080", ":0"), told);
    }

    @Test
    public void mobileNetworkIgnoresTheWifiProxy() {
        NetworkMonitor monitor = new NetworkMonitor(connect(ConnectivityManager.TYPE_MOBILE,
                ProxyInfo.buildDirectProxy("proxy.test", 3128)));
        assertEquals("", monitor.getNetworkName());
        assertEquals(0, monitor.getNetworkValue());

        List<String> told = new ArrayList<>();
        monitor.setListener((host, port) -> told.add(host + ":" + port));
        monitor.updateState("h", 8080);
        assertEquals(0, told.size());
    }
}
