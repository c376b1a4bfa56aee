package com.norsavia.simwatch;

import com.dorrarex.components.utils.annotations.NotObfuscated;

/**
 * Supplies the current IMSI together with its State.
 */
@NotObfuscated
public interface SimWatchImsiProvider {

    String getImsi();

    State getState();

}
