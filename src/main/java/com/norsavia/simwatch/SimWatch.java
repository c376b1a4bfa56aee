package com.norsavia.simwatch;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Watches the SIM card: while started, a SIM other than the last accepted one is reported to the
 * SimWatchObserver.
 */
@PublicAPI
public interface SimWatch {

    void start();

    void stop();

}
