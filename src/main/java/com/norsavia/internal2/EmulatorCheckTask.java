package com.norsavia.internal2;

import com.norsavia.plugins.impl.KfpStatisticPluginImpl;

/**
 * Reports an emulator check to the statistics plugin; no detection reason is known here.
 */
public class EmulatorCheckTask extends NotifyingTask {
    private final KfpStatisticPluginImpl plugin;
    private final long eventTime;

    public EmulatorCheckTask(KfpStatisticPluginImpl plugin, long eventTime) {
        super(0);
        this.plugin = plugin;
        this.eventTime = eventTime;
    }

    @Override
    public void run() {
        KfpStatisticPluginImpl.sendEmulDetection(plugin, eventTime, 0, 0);
    }
}
