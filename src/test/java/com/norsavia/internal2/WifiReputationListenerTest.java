package com.norsavia.internal2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.dorrarex.components.wifireputation.WifiReputation;
import com.norsavia.SdkTestSupport;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiReputationListenerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The listener just behind its constructor's licence check: the rest of its construction. */
    private WifiReputationListener listenerBehindTheCheck() throws Exception {
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
        WifiReputationListener listener = (WifiReputationListener) unsafe.allocateInstance(WifiReputationListener.class);
        WifiStateNotifier notifier = WifiStateNotifier.getInstance(app);
        set(ProtectedWifiListener.class, listener, "notifier", notifier);
        set(WifiReputationListener.class, listener, "reputation", new WifiReputation());
        set(WifiReputationListener.class, listener, "verdictCache", new HashMap<>());
        notifier.addListener(listener);
        return listener;
    }

    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** The system's broadcast of a Wi-Fi connection, and the notifier's dispatch of it. */
    private void connect(String ssid, String bssid) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, network).putExtra(WifiManager.EXTRA_WIFI_INFO, info));
        shadowOf(Looper.getMainLooper()).idle();
        WifiStateNotifier.getInstance(app).executor.submit(() -> { }).get();
    }

    /**
     * The notifier is one per process and listens through the application it was first made with;
     * each test has its own application, so this test starts and leaves it unmade.
     */
    private static void dropNotifier() throws Exception {
        set(WifiStateNotifier.class, null, "instance", null);
    }

    @Test
    public void connectionsGetTheCloudsVerdict() throws Exception {
        SdkTestSupport.startSdk();
        dropNotifier();
        WifiReputationListener listener = listenerBehindTheCheck();
        assertFalse(listener.isProtected());

        connect("cafe", "02:00:00:00:00:0a");
        assertFalse(listener.isProtected());
        assertEquals("cafe", SdkTestSupport.stubState("wifi.ssid"));

        System.setProperty("stub.wifi.protected", "02:00:00:00:00:0b");
        try {
            connect("home", "02:00:00:00:00:0b");
            assertTrue(listener.isProtected());
            assertEquals("home", SdkTestSupport.stubState("wifi.ssid"));
            // The verdict is kept per access point: the cloud is not asked again.
            System.clearProperty("stub.wifi.protected");
            assertTrue(listener.isProtected());
        } finally {
            System.clearProperty("stub.wifi.protected");
            dropNotifier();
        }
    }
}
