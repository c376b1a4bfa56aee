package com.norsavia.internal2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.dorrarex.components.wifireputation.Verdict;
import com.dorrarex.components.wifireputation.WifiReputation;
import com.norsavia.SdkTestSupport;
import com.norsavia.wifi.WifiStateChangedListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * A Wi-Fi listener as WifiReputationListener registers itself (its constructor's key-licence
 * check refuses here, so the test begins behind it): told of each connection, whose access point
 * the reputation cloud's stand-in then judges.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiStateNotifierTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void eachConnectionTellsTheListenerWithItsAccessPoint() throws Exception {
        SdkTestSupport.startSdk();
        System.setProperty("stub.wifi.protected", "00:11:22:33:44:55");
        List<WifiInfo> told = new CopyOnWriteArrayList<>();
        WifiStateChangedListener listener = (state, info) -> {
            if (state == NetworkInfo.State.CONNECTED) {
                told.add(info);
            }
        };
        // A fresh notifier on this test's application (Robolectric drops receivers after a test).
        AccessibilityControllerTest.clear(WifiStateNotifier.class, null, "instance");
        WifiStateNotifier notifier = WifiStateNotifier.getInstance(app);
        notifier.addListener(listener);

        connect(notifier, "home", "00:11:22:33:44:55");
        connect(notifier, "cafe", "66:77:88:99:aa:bb");

        assertEquals(2, told.size());
        WifiReputation reputation = new WifiReputation();
        assertEquals(Verdict.Protected, reputation.getReputation(told.get(0).getSSID(), told.get(0).getBSSID()));
        assertEquals(Verdict.NotFound, reputation.getReputation(told.get(1).getSSID(), told.get(1).getBSSID()));
    }

    private void connect(WifiStateNotifier notifier, String ssid, String bssid) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, network)
                .putExtra(WifiManager.EXTRA_WIFI_INFO, info));
        shadowOf(Looper.getMainLooper()).idle();
        notifier.executor.submit(() -> { }).get();
    }
}
