package com.norsavia.wifi.impl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import com.norsavia.SdkTestSupport;
import com.norsavia.internal2.WifiStatsDelayThread;
import com.norsavia.shared.SdkUtils;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiStatisticsManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = app.getSystemService(WifiManager.class);
    private final ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);

    private WifiConfiguration configure(String ssid, int status) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        config.status = status;
        config.networkId = wifi.addNetwork(config);
        return config;
    }

    private void connectTo(String ssid, String bssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(wifi).setConnectionInfo(info);
    }

    private static int sent() {
        String count = SdkTestSupport.stubState("wifistats.count");
        return count == null ? 0 : Integer.parseInt(count);
    }

    @Test
    public void aFinishedConnectionIsSentOnceAfterTheDelay() throws Exception {
        SdkTestSupport.startSdk();
        WifiConfiguration home = configure("home", WifiConfiguration.Status.CURRENT);
        WifiConfiguration cafe = configure("cafe", WifiConfiguration.Status.DISABLED);
        connectTo("home", "02:00:00:00:00:01");
        WifiStatisticsManager manager = new WifiStatisticsManager(app);
        int before = sent();

        // Three minutes on "home", then the device moves to "cafe" while offline: the event waits.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
        home.status = WifiConfiguration.Status.ENABLED;
        cafe.status = WifiConfiguration.Status.CURRENT;
        wifi.updateNetwork(home);
        wifi.updateNetwork(cafe);
        connectTo("cafe", "02:00:00:00:00:02");
        shadowOf(connectivity).setActiveNetworkInfo(null);
        manager.checkWifiState(app);
        assertEquals(before, sent());

        // Online again: the delay thread sends it, once.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof WifiStatsDelayThread) {
                thread.interrupt();
                thread.join();
            }
        }
        assertEquals(before + 1, sent());
        assertEquals("home", SdkTestSupport.stubState("wifistats.ssid"));
        assertEquals("020000000001", SdkTestSupport.stubState("wifistats.bssid"));
        assertEquals("0 0 3 " + SdkUtils.getDeviceType(app).ordinal() + " 128 128 8 2 128",
                SdkTestSupport.stubState("wifistats.fields"));
        manager.checkWifiState(app);
        assertEquals(before + 1, sent());
    }

    @Test
    public void wifiTurnedOffEndsTheConnectionOnce() throws Exception {
        SdkTestSupport.startSdk();
        configure("office", WifiConfiguration.Status.CURRENT);
        connectTo("office", "02:00:00:00:00:03");
        WifiStatisticsManager manager = new WifiStatisticsManager(app);
        int before = sent();

        wifi.setWifiEnabled(false);
        manager.checkWifiState(app);
        manager.checkWifiState(app);
        assertEquals(before + 1, sent());
        assertEquals("office", SdkTestSupport.stubState("wifistats.ssid"));
    }
}
