package com.norsavia.internal2;

import com.norsavia.plugins.impl.KfpStatisticPluginImpl;

import java.util.List;

/**
 * Reports a host name whose addresses are not the trusted ones, with the addresses it resolved
 * to, to the statistics plugin.
 */
final class StatisticsListTask extends StatisticsTask {
    private final KfpStatisticPluginImpl plugin;
    private final String type;
    private final List<String> list;

    StatisticsListTask(String tag, String name, KfpStatisticPluginImpl plugin, String type, List<String> list) {
        super(tag, name);
        this.plugin = plugin;
        this.type = type;
        this.list = list;
    }

    @Override
    public boolean perform() {
        return plugin.reportDnsHijacked(type, list);
    }
}
