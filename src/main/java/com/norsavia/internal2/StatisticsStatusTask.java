package com.norsavia.internal2;

import com.norsavia.plugins.impl.KfpStatisticPluginImpl;

/**
 * Reports a successful bases update to the statistics plugin.
 */
final class StatisticsStatusTask extends StatisticsTask {
    private final KfpStatisticPluginImpl plugin;

    StatisticsStatusTask(String tag, String name, KfpStatisticPluginImpl plugin) {
        super(tag, name);
        this.plugin = plugin;
    }

    @Override
    public boolean perform() {
        return plugin.sendBasesUpdatedEvent(System.currentTimeMillis());
    }
}
