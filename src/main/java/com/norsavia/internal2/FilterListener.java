package com.norsavia.internal2;

import com.dorrarex.components.urlchecker.UrlInfo;

/**
 * Told of the web filter's verdict on a web address.
 */
public interface FilterListener {
    void onUrlVerdict(String url, UrlInfo info, boolean blocked);
}
