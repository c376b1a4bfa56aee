package com.norsavia.webfilter;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Handler of the web pages that the web filter sees
 */
@PublicAPI
public interface WebAccessHandler {
    /**
     * Called for each web page access; call {@link WebAccessEvent#block} to block it
     *
     * @param event the access
     */
    void onWebAccess(WebAccessEvent event);
}
