package com.norsavia.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.Signature;
import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkUtilsTest {
    private static SdkUtils.DeviceType deviceType(int width, int height, float dpi) {
        Context context = RuntimeEnvironment.getApplication();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        metrics.widthPixels = width;
        metrics.heightPixels = height;
        metrics.xdpi = dpi;
        metrics.ydpi = dpi;
        return SdkUtils.getDeviceType(context);
    }

    @Test
    public void deviceTypeFromScreenSizeAndDensity() {
        assertEquals(SdkUtils.DeviceType.Tablet, deviceType(1200, 1920, 213));
        assertEquals(SdkUtils.DeviceType.Phone, deviceType(1080, 1920, 420));
        assertEquals(SdkUtils.DeviceType.Phone, deviceType(320, 480, 50));
        assertEquals(SdkUtils.DeviceType.Unknown, SdkUtils.getDeviceType(null));
    }

    @Test
    public void signaturesTrustedOnlyAgainstTheSameSet() {
        Signature a = new Signature(new byte[] {1, 2});
        Signature b = new Signature(new byte[] {3, 4});
        Signature[] trusted = {a, b};
        assertTrue(SdkUtils.checkApkSignaturesTrusted(trusted, new Signature[] {b, a, b}));
        assertFalse(SdkUtils.checkApkSignaturesTrusted(trusted, new Signature[] {a}));
        assertFalse(SdkUtils.checkApkSignaturesTrusted(trusted, null));
        assertFalse(SdkUtils.checkApkSignaturesTrusted(null, trusted));
    }
}
