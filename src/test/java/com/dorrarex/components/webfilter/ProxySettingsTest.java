package com.dorrarex.components.webfilter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ProxySettingsTest {
    @Test
    public void activePortFollowsWifi() throws Exception {
        // ProxySettings is a process singleton: give it this test's context.
        Field instance = ProxySettings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Context context = RuntimeEnvironment.getApplication();
        ProxySettings settings = ProxySettings.getInstance(context);
        settings.setPrimaryPort(8080);
        settings.setSecondaryPort(8081);

        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        assertEquals(8080, settings.getActivePort());
        wifi.setWifiEnabled(false);
        assertEquals(8081, settings.getActivePort());
    }
}
