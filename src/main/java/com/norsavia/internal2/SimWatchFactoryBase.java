package com.norsavia.internal2;

import android.content.Context;

import com.norsavia.license.SdkLicenseViolationException;
import com.norsavia.shared.iface.ServiceStateStorage;
import com.norsavia.simwatch.SimWatch;
import com.norsavia.simwatch.SimWatchObserver;
import com.norsavia.simwatch.generic.SimWatchTask;

/**
 * Creates SIM watches over the host's storage and the telephony service, behind the licence check.
 */
public abstract class SimWatchFactoryBase {
    private final Context context;
    private final ServiceStateStorage storage;
    private final TelephonyWrapper telephony;

    protected SimWatchFactoryBase(Context context, ServiceStateStorage storage, TelephonyWrapper telephony)
            throws SdkLicenseViolationException {
        LicenseChecker.check();
        this.context = context;
        this.storage = storage;
        this.telephony = telephony;
    }

    /** A watch that tells observer of each SIM other than the last accepted one. */
    public SimWatch createSimWatch(SimWatchObserver observer) {
        return new SimWatchTask(context, new SimStateStore(storage), telephony, observer);
    }
}
