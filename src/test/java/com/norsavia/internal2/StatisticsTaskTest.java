package com.norsavia.internal2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;

import com.dorrarex.components.dualsim.SimAccessorImpl;
import com.norsavia.SdkTestSupport;
import com.norsavia.plugins.impl.KfpStatisticPluginImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The statistics plugin's reports of installed packages: the full list is sent once (a sent
 * report sets the flag that stops the schedule), and a single package is reported as one entry of that list;
 * the IMSI of each ready SIM.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTaskTest {
    private KfpStatisticPluginImpl plugin;
    private Context context;

    @Before
    public void setUp() throws Exception {
        plugin = PluginTestSupport.statisticsPlugin();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void aSentListSetsTheSentFlag() {
        SettingsAccessor settings = ServiceStateHolder.getInstance();
        settings.setFlagF(false);
        new StatisticsSendTask("stats", "apps", context, plugin, settings).run();
        assertTrue(settings.isFlagF());
    }

    @Test
    public void anInstalledPackageIsReportedWithItsFourValues() throws Exception {
        PackageInfo installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        assertTrue(new PackageCheckTask("stats", "package", context, installed, plugin).perform());
        assertEquals("4|" + context.getPackageName(), SdkTestSupport.stubState("kfp.applications"));
    }

    @Test
    public void aReadySimIsReportedByItsImsiAndAnAbsentOneIsNot() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("350000000000001");
        shadowOf(tm).setSubscriberId("250010000000001");
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        // the holder keeps the accessor of the first test's application
        ReflectionHelpers.setStaticField(SimAccessorHolder.class, "sSimAccessor", new SimAccessorImpl(context));
        new SimNumbersTask(plugin, 1L).run();
        assertEquals("1|250010000000001", SdkTestSupport.stubState("kfp.imsi"));

        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        new SimNumbersTask(plugin, 1L).run();
        assertEquals("0|", SdkTestSupport.stubState("kfp.imsi"));
    }
}
