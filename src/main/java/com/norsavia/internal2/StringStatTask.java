package com.norsavia.internal2;

import com.norsavia.plugins.impl.KfpStatisticPluginImpl;

/**
 * Reports the user's login to the statistics plugin.
 */
public class StringStatTask extends NotifyingTask {
    private final KfpStatisticPluginImpl plugin;
    private final long eventTime;
    private final String login;

    public StringStatTask(KfpStatisticPluginImpl plugin, long eventTime, String login) {
        super(0);
        this.plugin = plugin;
        this.eventTime = eventTime;
        this.login = login;
    }

    @Override
    public void run() {
        KfpStatisticPluginImpl.sendUserLogin(plugin, eventTime, login);
    }
}
