package com.norsavia.internal2;

import com.dorrarex.components.urlchecker.UrlCategory;
import com.dorrarex.components.urlchecker.UrlCheckerClientEnum;
import com.dorrarex.components.urlchecker.UrlInfo;
import com.norsavia.plugins.impl.KfpStatisticPluginImpl;

/**
 * Sends a statistics event only for URLs whose category mask includes Phishing.
 */
public final class UrlPhishingReporter implements FilterListener, CheckerCallback {
    private final KfpStatisticPluginImpl statisticsPlugin;

    public UrlPhishingReporter(KfpStatisticPluginImpl kfpStatisticPluginImpl) {
        this.statisticsPlugin = kfpStatisticPluginImpl;
    }

    @Override
    public void onUrlEvent(String str) {
    }

    @Override
    public void onUrlChecked(String str, UrlCheckerClientEnum urlCheckerClientEnum, UrlInfo urlInfo) {
        // Only WebClient results are reported here, always with false. onUrlVerdict reports any
        // source with its own flag.
        if (urlCheckerClientEnum == UrlCheckerClientEnum.WebClient) {
            reportIfPhishing(str, urlInfo, false);
        }
    }

    @Override
    public void onUrlVerdict(String str, UrlInfo urlInfo, boolean z) {
        reportIfPhishing(str, urlInfo, z);
    }

    private void reportIfPhishing(String str, UrlInfo urlInfo, boolean z) {
        if (UrlCategory.getCategoriesByMask(urlInfo.mCategories).contains(UrlCategory.Phishing)) {
            this.statisticsPlugin.sendPhishingDetectEvent(str, z);
        }
    }
}
