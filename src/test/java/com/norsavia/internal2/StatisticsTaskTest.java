package com.norsavia.internal2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.norsavia.SdkTestSupport;
import com.norsavia.plugins.impl.KfpStatisticPluginImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The statistics plugin's reports of installed packages: the full list is sent once (a sent
 * report sets the flag that stops the schedule), and a single package is reported as one entry of that list.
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
}
