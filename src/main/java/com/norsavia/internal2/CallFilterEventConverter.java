package com.norsavia.internal2;

import com.norsavia.antispam.CallFilterEvent;

/**
 * Turns a monitored event into the {@link CallFilterEvent} that the host's filter is told of.
 */
final class CallFilterEventConverter {
    private CallFilterEventConverter() {
    }

    /**
     * The body is the SMS text, and null for a call. BlockedCallRecord is the SMS event, whose
     * number field holds the text; a call is a CallBlocker.
     */
    static CallFilterEvent convert(MonitorEvent event) {
        CallFilterEventImpl result = new CallFilterEventImpl();
        result.setNumber(event.address);
        if (event instanceof BlockedCallRecord) {
            result.setBody(((BlockedCallRecord) event).number);
        }
        return result;
    }
}
