package com.norsavia.simwatch;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * The state of the SIM card, as the telephony service reports it.
 */
@PublicAPI
public enum State {
    Unknown, Absent, Locked, Ready
}
