package com.dorrarex.components.statistics;

/**
 * The kinds of statistics that the cloud may or may not accept from this device.
 */
public enum StatisticsType {
    WLIP
}
