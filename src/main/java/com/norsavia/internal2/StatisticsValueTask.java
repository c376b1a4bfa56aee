package com.norsavia.internal2;

import com.norsavia.plugins.impl.KfpStatisticPluginImpl;

/**
 * Reports a threat removed by quarantine, with its verdict score, to the statistics plugin.
 */
final class StatisticsValueTask extends StatisticsTask {
    private final KfpStatisticPluginImpl plugin;
    private final String type;
    private final int value;

    StatisticsValueTask(String tag, String name, KfpStatisticPluginImpl plugin, String type, int value) {
        super(tag, name);
        this.plugin = plugin;
        this.type = type;
        this.value = value;
    }

    @Override
    public boolean perform() {
        return plugin.reportMalwareCured(System.currentTimeMillis(), type, value,
                KfpStatisticPluginImpl.ThreatCuredType.Deleted);
    }
}
