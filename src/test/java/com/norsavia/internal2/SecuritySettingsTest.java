package com.norsavia.internal2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.dorrarex.components.systemsecurity.SystemSecuritySetting;
import com.norsavia.NorsaVia;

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
}
