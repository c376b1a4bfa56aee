package com.norsavia.plugins.impl;

import static com.norsavia.internal2.PluginTestSupport.awaitStubState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norsavia.SdkTestSupport;
import com.norsavia.internal2.InstalledPackageInfo;
import com.norsavia.internal2.PluginTestSupport;
import com.norsavia.plugins.KfpPluginParams;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The statistics plugin's public reports reach the statistics server (the native stand-in) with
 * the values given.
 */
@RunWith(RobolectricTestRunner.class)
public class KfpStatisticPluginImplTest {
    private KfpStatisticPluginImpl plugin;

    @Before
    public void setUp() throws Exception {
        plugin = PluginTestSupport.statisticsPlugin();
    }

    @Test
    public void theHostsParametersAreSentOnThePluginsExecutor() throws Exception {
        assertTrue(plugin.setData(KfpPluginParams.PARAM_NAME_KFP_PLUGIN_SET_USER_ID, "user-7"));
        assertEquals("user-7", awaitStubState("kfp.userLogin", "user-7"));

        assertTrue(plugin.setData(KfpPluginParams.PARAM_NAME_KFP_PLUGIN_SEND_MOB_APP_ACTION,
                KfpPluginParams.createMobAppActionEventObject(KfpPluginParams.ACTION_TYPE_PAYMENT,
                        KfpPluginParams.ACTION_RESULT_FAILURE, "card")));
        String sent = KfpPluginParams.ACTION_TYPE_PAYMENT + "|" + KfpPluginParams.ACTION_RESULT_FAILURE + "|card";
        assertEquals(sent, awaitStubState("kfp.mobAppAction", sent));
    }

    @Test
    public void unknownKeysAndIncompleteValuesAreRefused() {
        assertFalse(plugin.setData("no such parameter", "x"));
        assertFalse(plugin.setData(KfpPluginParams.PARAM_NAME_KFP_PLUGIN_SET_USER_ID, null));
        assertFalse(plugin.setData(KfpPluginParams.PARAM_NAME_KFP_PLUGIN_SEND_MOB_APP_ACTION,
                KfpPluginParams.createMobAppActionEventObject(KfpPluginParams.ACTION_TYPE_PAYMENT, null, "card")));
    }

    @Test
    public void theSdksReportsCarryTheirValues() throws Exception {
        assertTrue(plugin.reportMalwareCured(1L, "/sdcard/x.apk", 2, KfpStatisticPluginImpl.ThreatCuredType.Deleted));
        assertEquals("/sdcard/x.apk|2|0", SdkTestSupport.stubState("kfp.malwareCured"));

        assertTrue(plugin.reportHackDeviceDetect(true));
        assertEquals("1", SdkTestSupport.stubState("kfp.hackDevice"));

        List<InstalledPackageInfo> apps = InstalledPackageInfo.listInstalled(RuntimeEnvironment.getApplication());
        assertTrue(plugin.reportApplicationsInfo(apps));
        // Four values an app, the package name first.
        assertEquals(apps.size() * 4 + "|" + apps.get(0).getPackageName(),
                SdkTestSupport.stubState("kfp.applications"));
    }
}
