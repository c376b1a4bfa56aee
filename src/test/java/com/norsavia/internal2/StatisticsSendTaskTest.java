package com.norsavia.internal2;

import static org.junit.Assert.assertTrue;

import com.norsavia.plugins.impl.KfpStatisticPluginImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The full application list is sent once: a sent report sets the flag that stops the schedule.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsSendTaskTest {

    @Test
    public void aSentListSetsTheSentFlag() throws Exception {
        KfpStatisticPluginImpl plugin = PluginTestSupport.statisticsPlugin();
        SettingsAccessor settings = ServiceStateHolder.getInstance();
        settings.setFlagF(false);
        new StatisticsSendTask("stats", "apps", RuntimeEnvironment.getApplication(), plugin, settings).run();
        assertTrue(settings.isFlagF());
    }
}
