package com.norsavia.webfilter;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * The ways in which the web filter sees the pages that browsers open
 */
@PublicAPI
public enum WebFilterMode {
    Bookmarks,
    Accessibility
}
