package com.norsavia.internal2;

import android.telephony.TelephonyManager;

import com.norsavia.simwatch.SimWatchImsiProvider;
import com.norsavia.simwatch.State;

/**
 * The SIM's IMSI and state from the telephony service.
 */
public class TelephonyWrapper implements SimWatchImsiProvider {
    private final TelephonyManager telephonyManager;

    public TelephonyWrapper(TelephonyManager telephonyManager) {
        this.telephonyManager = telephonyManager;
    }

    @Override
    public String getImsi() {
        return telephonyManager.getSubscriberId();
    }

    @Override
    public State getState() {
        switch (telephonyManager.getSimState()) {
            case TelephonyManager.SIM_STATE_ABSENT:
                return State.Absent;
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                return State.Locked;
            case TelephonyManager.SIM_STATE_READY:
                return State.Ready;
            default:
                return State.Unknown;
        }
    }
}
