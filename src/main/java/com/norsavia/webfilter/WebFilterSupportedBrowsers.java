package com.norsavia.webfilter;

import com.dorrarex.components.utils.annotations.PublicAPI;
import com.norsavia.internal2.SupportedBrowser;
import com.norsavia.internal2.WebFilter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * List of browsers supported by WebFilter SDK
 *
 */
@PublicAPI
public final class WebFilterSupportedBrowsers {

    /**
     * Static-only class; it is never instantiated.
     */
    private WebFilterSupportedBrowsers() {
    }

    /**
     * Get list of browsers supported by WebFilter SDK
     * Each {@link WebFilterMode} has its own list of browsers {@link SupportedBrowserInfo}.
     */
    static public Map<WebFilterMode, List<SupportedBrowserInfo>> getSupportedBrowsers() {
        // A fresh map on every call, so caller changes never reach later calls.
        Map<WebFilterMode, List<SupportedBrowserInfo>> map = new HashMap<WebFilterMode, List<SupportedBrowserInfo>>();
        // Bookmarks mode gets the browser-specific package, name and activity lists.
        final List<SupportedBrowserInfo> packages = SupportedBrowser.createList(WebFilter.getBrowserPackages(), WebFilter.getBrowserPackageFragments(), WebFilter.getBrowserAuthorities());
        map.put(WebFilterMode.Bookmarks, packages);
        // Accessibility mode gets the lists built from the getAll* accessors.
        final List<SupportedBrowserInfo> packages2 = SupportedBrowser.createList(WebFilter.getAllPackages(), WebFilter.getAllPackageFragments(), WebFilter.getAllAuthorities());
        map.put(WebFilterMode.Accessibility, packages2);
        return map;
    }
}
