package com.norsavia.webfilter;

import com.dorrarex.components.utils.annotations.PublicAPI;

import java.io.InputStream;

/**
 * Interface for processing results of the web check
 */
@PublicAPI
public interface WebAccessEvent {
    /**
     * Returns the proposed url of the web page
     *
     * @return the url of the webpage
     */
    String getUrl();

    /**
     * Blocks access to page
     *
     * @param blockedPageBody html page to be displayed in place of the requested page
     */
    void block(InputStream blockedPageBody);
}
