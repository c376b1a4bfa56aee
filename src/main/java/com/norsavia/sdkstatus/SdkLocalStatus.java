package com.norsavia.sdkstatus;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * This class allows working with different SDK components statuses.
 * For example, you can get a webfilter status,
 * task reputation status and AV engine status.
 *
 * @see ComponentStatus
 */

@PublicAPI
public interface SdkLocalStatus {

    /**
     * This method gets a webfilter status.
     *
     * @return The webfilter status.
     */
    ComponentStatus getWebfilterStatus();

    /**
     * This method gets a task reputation status.
     *
     * @return The task reputation status.
     */
    ComponentStatus getTaskReputationStatus();

    /**
     * This method gets an AV engine status.
     *
     * @return The AV engine status.
     */
    ComponentStatus getAvEngineStatus();


    /**
     * This method sets a component status observer for tracking components status changes.
     *
     * @param observer observer for tracking components status changes
     */
    void setObserver(SdkLocalStatusObserver observer);
}
