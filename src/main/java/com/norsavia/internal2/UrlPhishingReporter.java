/*
 * Sends a phishing detection event through KfpStatisticPluginImpl whenever a checked URL's
 * category mask includes Phishing.
 */
package com.norsavia.internal2;

import com.dorrarex.components.urlchecker.UrlCategory;
import com.dorrarex.components.urlchecker.UrlCheckerClientEnum;
import com.dorrarex.components.urlchecker.UrlInfo;
import com.norsavia.plugins.impl.KfpStatisticPluginImpl;

public final class UrlPhishingReporter implements FilterListener, CheckerCallback {
    private final KfpStatisticPluginImpl statisticsPlugin;

    public UrlPhishingReporter(KfpStatisticPluginImpl kfpStatisticPluginImpl) {
        this.statisticsPlugin = kfpStatisticPluginImpl;
    }

    /**
     * Raw URL events are ignored; only checked URLs and verdicts are reported.
     */
    @Override
    public void onUrlEvent(String url) {
    }

    @Override
    public void onUrlChecked(String url, UrlCheckerClientEnum urlCheckerClientEnum, UrlInfo urlInfo) {
        // Only WebClient checker results are reported, and always with blocked set to false.
        if (urlCheckerClientEnum == UrlCheckerClientEnum.WebClient) {
            reportIfPhishing(url, urlInfo, false);
        }
    }

    @Override
    public void onUrlVerdict(String url, UrlInfo urlInfo, boolean blocked) {
        // Verdicts from any source are reported with their own blocked flag.
        reportIfPhishing(url, urlInfo, blocked);
    }

    private void reportIfPhishing(String url, UrlInfo urlInfo, boolean blocked) {
        // urlInfo must be non-null, because its mCategories mask is expanded into a category set
        // before the Phishing test.
        if (UrlCategory.getCategoriesByMask(urlInfo.mCategories).contains(UrlCategory.Phishing)) {
            this.statisticsPlugin.sendPhishingDetectEvent(url, blocked);
        }
    }
}
