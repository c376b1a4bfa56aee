package com.norsavia.antispam;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * A call or SMS as the call filter reports it to a {@link CustomFilter}.
 */
@PublicAPI
public interface CallFilterEvent {
    /** The SMS text, or null for a call. */
    String getBody();

    /** The caller's or sender's number, or null when it is private. */
    String getNumber();

    /** True when the number is hidden. */
    boolean isPrivate();
}
