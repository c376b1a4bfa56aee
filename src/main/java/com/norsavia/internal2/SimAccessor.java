package com.norsavia.internal2;

import com.dorrarex.components.dualsim.SimAccessorException;

/**
 * Per-slot SIM queries. The three slot lookups may throw SimAccessorException.
 */
public interface SimAccessor {

    int getSimCount();

    String getSimSerial(int slotId) throws SimAccessorException;

    boolean isSimPresent(int slotId) throws SimAccessorException;

    int getSimSubscriptionId(int slotId) throws SimAccessorException;

}
