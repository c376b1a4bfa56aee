package com.norsavia.webfilter;

import com.dorrarex.components.urlchecker.UrlInfo;
import com.dorrarex.components.urlfilter.UrlFilterHandler;
import com.dorrarex.components.utils.annotations.PublicAPI;

import java.io.InputStream;

/**
 * URL filter handler that receives {@link PageInfo} for pages to be blocked
 */
@PublicAPI
public abstract class AdvancedUrlFilterHandler implements UrlFilterHandler {

    public AdvancedUrlFilterHandler() {
    }

    /**
     * Always returns null here; subclasses supply the block page through the abstract PageInfo
     * overload instead.
     */
    @Override
    public InputStream getBlockPageData(String url, UrlInfo urlInfo) {
        return null;
    }

    /**
     *
     * @param url URL for blocking
     * @param advancedUrlInfo Extended URL info
     * @return Page for blocking
     */
    public abstract InputStream getBlockPageData(String url, PageInfo advancedUrlInfo);
}
