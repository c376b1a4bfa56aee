package com.norsavia.internal2;

import com.dorrarex.components.urlchecker.UrlCheckerClientEnum;
import com.dorrarex.components.urlchecker.UrlInfo;
import com.dorrarex.components.urlfilter.UrlFilterHandler;

/**
 * Checks each requested URL and, when the verdict calls for it, replaces the response stream with
 * a block page.
 */
class UrlCheckHandler implements UrlHandler {

    final WebFilter service;
    private final UrlFilterHandler filterHandler;

    UrlCheckHandler(WebFilter service, UrlFilterHandler filterHandler) {
        this.service = service;
        this.filterHandler = filterHandler;
    }

    @Override
    public void onRequest(UpdateSource source) {
        String requestUrl = source.getName();

        UrlInfo urlInfo;
        // allowedFlag selects checkUrlExt instead of checkUrl.
        if (service.allowedFlag)
            urlInfo = service.urlChecker.checkUrlExt(requestUrl, UrlCheckerClientEnum.WebClient);
        else
            urlInfo = service.urlChecker.checkUrl(requestUrl, UrlCheckerClientEnum.WebClient);
        boolean blocked;

        // Verdict 2 records the host whether or not the page is then blocked; blocking is decided
        // separately.
        if (urlInfo.mVerdict == 2)
            service.recordBlockedHost(requestUrl);
        if (service.matchesCategories(urlInfo)) {
            source.setStream(filterHandler.getBlockPageData(requestUrl, urlInfo));
            blocked = true;
        } else
            blocked = false;
        // The listener hears about every check, blocked or not.
        if (service.listener != null) {
            service.listener.onUrlVerdict(requestUrl, urlInfo, blocked);
        }
    }

}
