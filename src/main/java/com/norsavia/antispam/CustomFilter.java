package com.norsavia.antispam;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * The host's callback: it is told of each decision and decides events that are on no list when
 * the filtering mode uses both lists.
 */
@PublicAPI
public interface CustomFilter {
    /** The event matched a black-list rule (null when blocked as non-numeric). */
    void onBlackList(CallFilterItem item, CallFilterEvent event, CallFilterEventOrigin origin);

    /** The event matched a white-list rule (null when the sender is a contact). */
    void onWhiteList(CallFilterItem item, CallFilterEvent event, CallFilterEventOrigin origin);

    /** The event was blocked. */
    void onEventBlocked(CallFilterEvent event, CallFilterEventOrigin origin);

    /**
     * The event is on no list. firstNotice is true for a broadcast or a ringing call, and false
     * for the later row in the SMS provider or the call log.
     *
     * @return 1 to let the event through, 2 to block it
     */
    int onBothLists(CallFilterEvent event, boolean firstNotice, CallFilterEventOrigin origin);
}
