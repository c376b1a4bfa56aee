package com.norsavia.internal2;

import com.norsavia.plugins.impl.KfpStatisticPluginImpl;

/**
 * Reports an action of the host app, with the device it runs on, to the statistics plugin.
 */
public class DeviceInfoTask extends NotifyingTask {
    private final KfpStatisticPluginImpl plugin;
    private final long eventTime;
    private final String osVersion;
    private final String deviceName;
    private final String appVersion;

    public DeviceInfoTask(KfpStatisticPluginImpl plugin, long eventTime, String osVersion, String deviceName,
                          String appVersion) {
        super(0);
        this.plugin = plugin;
        this.eventTime = eventTime;
        this.osVersion = osVersion;
        this.deviceName = deviceName;
        this.appVersion = appVersion;
    }

    @Override
    public void run() {
        KfpStatisticPluginImpl.sendMobApplicationAction(plugin, eventTime, osVersion, deviceName, appVersion);
    }
}
