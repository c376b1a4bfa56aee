package com.norsavia.appcontrol.impl;

/**
 * What told application control that another application came to the front.
 */
public enum EventReason {
    LogMon,
    Accessibility,
    Monitor
}
