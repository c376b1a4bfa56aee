package com.norsavia.internal2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;

import org.robolectric.RuntimeEnvironment;

import com.norsavia.SdkTestSupport;
import com.norsavia.license.SdkLicense;
import com.norsavia.license.SdkLicenseException;
import com.norsavia.license.SdkLicenseNetworkException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The key licence as the start creates it, on a machine with no licence server: nothing is ever
 * accepted, and each path ends with the code's own refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    private SdkLicense license;
    private SettingsAccessor settings;

    @Before
    public void setUp() throws Exception {
        // The start, behind the licence-file check: LicenseHolder holds the SdkLicense2 that
        // SdkCore.init created.
        SdkTestSupport.startSdk();
        license = LicenseHolder.getLicense();
        settings = ServiceStateHolder.getInstance();
    }

    @Test
    public void aFreshLicenceIsNotValidAndHasNoExpiry() {
        assertFalse(license.isValid());
        assertEquals(0L, license.getLicenseKeyExpireDate());
    }

    @Test
    public void activationOfflineIsRefusedAsNoNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        Shadows.shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertThrows(SdkLicenseNetworkException.class, () -> license.activate("ABCDE-FGHIJ-KLMNO-PQRST"));
        assertFalse(license.isValid());
        // The result code of the check is stored: 3, no network.
        assertEquals(3, settings.getCountB());
    }

    @Test
    public void aBackgroundRecheckWithoutSessionEndsWithStatus5() throws Exception {
        settings.setCountC(0);
        ((SdkLicense2) license).refresh();
        long end = System.currentTimeMillis() + 10000;
        while (settings.getCountB() != 5 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(5, settings.getCountB());
        assertFalse(license.isValid());
    }

    @Test
    public void aClientUserIdNeedsALicenceAndASession() {
        assertFalse(license.isClientUserIDRequired());
        // Behind the per-user scheme check of sendClientUserID: no stored session, no request.
        SdkLicenseException e = assertThrows(SdkLicenseException.class,
                () -> new LicenseVerifier().verifyLicense("user-1"));
        assertEquals(SdkLicenseException.class, e.getClass());
    }

    @Test
    public void thePcidIsPaddedToAUuidAndLongerOnesAreRefused() {
        assertEquals("00000000-0000-0000-0000-000000000abc", LicenseUtils.formatUuid("abc"));
        assertThrows(IllegalArgumentException.class,
                () -> LicenseUtils.formatUuid("123456789012345678901234567890123"));
    }
}
