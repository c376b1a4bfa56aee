package com.norsavia.simwatch;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Told of a SIM change; the host accepts or rejects the new SIM through the validator.
 */
@PublicAPI
public interface SimWatchObserver {

    void onSimChanged(SimWatchValidator validator);

}
