package com.norsavia.internal2;

import com.dorrarex.components.urlchecker.UrlCheckerClientEnum;
import com.dorrarex.components.urlchecker.UrlInfo;

/**
 * Told of the web addresses that the URL checker sees and of its verdicts on them.
 */
public interface CheckerCallback {
    void onUrlEvent(String url);

    void onUrlChecked(String url, UrlCheckerClientEnum client, UrlInfo info);
}
