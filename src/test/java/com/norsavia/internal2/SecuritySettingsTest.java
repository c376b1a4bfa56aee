package com.norsavia.internal2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.provider.Settings;

import com.dorrarex.components.systemsecurity.SystemSecuritySetting;
import com.norsavia.NorsaVia;
import com.norsavia.antivirus.systemsecurity.SystemSecurityCheckResult;
import com.norsavia.antivirus.systemsecurity.SystemSecurityVerdict;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecuritySettingsTest {

    @Test
    public void usbDebuggingFollowsTheGlobalSetting() {
        Context context = RuntimeEnvironment.getApplication();
        SecurityChecker checker = NorsaVia.getSecurityChecker(context);

        Settings.Global.putInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        assertTrue(checker.isSettingEnabled(SystemSecuritySetting.UsbDebugOn));

        Settings.Global.putInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        assertFalse(checker.isSettingEnabled(SystemSecuritySetting.UsbDebugOn));
    }

    @Test
    public void theSystemCheckFlagsWhatItFinds() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        SecurityChecker checker = NorsaVia.getSecurityChecker(context);

        Settings.Global.putInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        SystemSecurityCheckResult result = checker.checkSystemSecurity();
        assertEquals(SystemSecurityVerdict.Insecure, result.getVerdict());
        assertEquals(SystemSecurityCheckResult.USB_DEBUG_ON_FLAG, result.getExtendedVerdict());

        Settings.Global.putInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        result = checker.checkSystemSecurity();
        assertEquals(SystemSecurityVerdict.Secure, result.getVerdict());
        assertEquals(0, result.getExtendedVerdict());
    }
}
