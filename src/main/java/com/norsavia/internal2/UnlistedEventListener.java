package com.norsavia.internal2;

import com.norsavia.antispam.CustomFilter;

/**
 * Receives the events that matched no list, to let the host's {@link CustomFilter} decide them.
 */
interface UnlistedEventListener {
    void processRecord(MonitorEvent event, CustomFilter filter);
}
