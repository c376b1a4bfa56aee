package com.norsavia.simwatch;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Lets a caller accept or reject a SIM change.
 */
@PublicAPI
public interface SimWatchValidator {

    void validateSimChange();

    void invalidateSimChange();

}
