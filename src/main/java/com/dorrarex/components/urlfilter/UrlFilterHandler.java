package com.dorrarex.components.urlfilter;

import com.dorrarex.components.urlchecker.UrlInfo;
import com.dorrarex.components.utils.annotations.PublicAPI;

import java.io.InputStream;

/**
 * Supplied by the host: gives the page shown in place of a blocked URL.
 */
@PublicAPI
public interface UrlFilterHandler {
    /**
     * @param url blocked URL
     * @param urlInfo result of the URL's check
     * @return page for blocking
     */
    InputStream getBlockPageData(String url, UrlInfo urlInfo);
}
