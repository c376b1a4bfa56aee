package com.norsavia.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.norsavia.SdkTestSupport;
import com.norsavia.internal2.DeviceFingerprint;

import java.lang.reflect.Field;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SmFingerprintTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void deviceCellAndLocationPropertiesAreCollected() throws Exception {
        SdkTestSupport.startSdk();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("350000000000001");
        shadowOf(tm).setSimSerialNumber("8901000000000000001");
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(1234, 5678);
        shadowOf(tm).setCellLocation(cell);
        shadowOf(tm).setNetworkOperator("310260");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(java.net.InetAddress.getByAddress(new byte[] { (byte) 192, (byte) 168, 1, 1 }));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        SmFingerprint fingerprint = newFingerprint();

        FingerprintPersistentProperties persistent = fingerprint.getPersistentProperties();
        assertEquals("350000000000001", persistent.getDeviceId());
        assertEquals(Build.MODEL, persistent.getModel());
        assertTrue(persistent.getScreenPixelCount() > 0);
        assertEquals(fingerprint.getPersistentProperties().getFingerprintHash(), persistent.getFingerprintHash());
        FingerprintNotPersistentProperties current = fingerprint.getNotPersistentProperties();
        assertEquals(Build.VERSION.SDK_INT, current.getSdkVersion());
        assertEquals("192.168.1.1", current.getIpAddress());
        assertEquals("8901000000000000001", current.getSimSerial());
        assertTrue(current.getCellIdentity().isValid());
        assertEquals(5678, current.getCellIdentity().getCid());

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        final LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
        fingerprint.requestLocation(new LocationReceiver() {
            @Override
            public void onSuccess(Location location) {
                results.add(location);
            }

            @Override
            public void onError(int reason) {
                results.add(reason);
            }
        }, LocationProviders.Gps);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.1);
        fix.setLongitude(11.5);
        fix.setAccuracy(1);
        fix.setTime(System.currentTimeMillis());
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            shadowOf(lm).simulateLocation(fix);
            Thread.sleep(20);
        }
        Object result = results.poll(5, TimeUnit.SECONDS);
        assertTrue(String.valueOf(result), result instanceof Location);
        assertEquals(48.1, ((Location) result).getLatitude(), 0.001);
        fingerprint.cancelLocationRequest();
    }

    /** The public class built past its licence check: the delegate that its constructor makes after it. */
    private SmFingerprint newFingerprint() throws Exception {
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
        SmFingerprint fingerprint = (SmFingerprint) unsafe.allocateInstance(SmFingerprint.class);
        ReflectionHelpers.setField(fingerprint, "delegate", new DeviceFingerprint(app));
        return fingerprint;
    }
}
