package com.norsavia.antispam;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * One rule of the black or white list: a phone number mask, a body text mask, or both.
 */
@PublicAPI
public interface CallFilterItem {
    /** Text that an SMS body must contain (case ignored); empty or null for none. */
    String getBodyTextMask();

    /** The events the rule covers: 1 calls, 2 SMS, 3 both. */
    int getEventType();

    /** Phone number mask; '?' and '*' are wildcards. Empty or null for none. */
    String getPhoneNumberMask();

    /** 1 black list, 2 white list. */
    int getFilterType();
}
