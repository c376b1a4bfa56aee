package com.norsavia.internal2;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.norsavia.fingerprint.CellIdentity;
import com.norsavia.plugins.impl.KfpStatisticPluginImpl;

/**
 * Reports the mobile cell that the device is in to the statistics plugin.
 */
public class LocationTask extends NotifyingTask {
    private final KfpStatisticPluginImpl plugin;
    private final long eventTime;

    public LocationTask(KfpStatisticPluginImpl plugin, long eventTime) {
        super(0);
        this.plugin = plugin;
        this.eventTime = eventTime;
    }

    @Override
    public void run() {
        Context context = SdkCore.getInstance().getContext();
        CellIdentity cell = CellIdentity.newInstance(
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        KfpStatisticPluginImpl.sendSdkCoordinates(plugin, eventTime, SdkCore.getInstance().getInstallId(),
                String.valueOf(cell.getMcc()), String.valueOf(cell.getMnc()), cell.getCid(), cell.getCid(),
                cell.getLac(), -1);
    }
}
