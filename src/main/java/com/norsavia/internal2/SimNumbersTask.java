package com.norsavia.internal2;

import android.telephony.TelephonyManager;

import com.dorrarex.components.dualsim.SimAccessorException;
import com.norsavia.plugins.impl.KfpStatisticPluginImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports the IMSI of each ready SIM card to the statistics plugin.
 */
public class SimNumbersTask extends NotifyingTask {
    private final KfpStatisticPluginImpl plugin;
    private final long eventTime;

    public SimNumbersTask(KfpStatisticPluginImpl plugin, long eventTime) {
        super(0);
        this.plugin = plugin;
        this.eventTime = eventTime;
    }

    @Override
    public void run() {
        SimAccessor accessor = SimAccessorHolder.getAccessor();
        List<String> numbers = new ArrayList<>();
        if (accessor != null) {
            for (int slot = 0; slot < accessor.getSimCount(); slot++) {
                try {
                    // getSimSubscriptionId reads the slot's SIM state; getSimSerial its IMSI
                    if (accessor.getSimSubscriptionId(slot) == TelephonyManager.SIM_STATE_READY) {
                        numbers.add(accessor.getSimSerial(slot));
                    }
                } catch (SimAccessorException ignored) {
                }
            }
        }
        KfpStatisticPluginImpl.sendImsiForDevice(plugin, eventTime, numbers.toArray(new String[0]));
    }
}
