/*
 * Checks one URL string on AccessibilityEventHandler's worker thread: it becomes a TargetUrl, goes
 * through WebFilter.checkUrl with the matched BrowserInfo, and is then stamped in the controller's
 * recentRequests.
 */
package com.norsavia.internal2;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URISyntaxException;

class UrlNavigationTask implements Runnable {
    final BrowserInfo callback;
    final AccessibilityEventHandler owner;
    final String url;

    UrlNavigationTask(AccessibilityEventHandler accessibilityEventHandler, String url, BrowserInfo browserInfo) {
        super();
        this.owner = accessibilityEventHandler;
        this.url = url;
        this.callback = browserInfo;
    }

    @Override
    public void run() {
        if (!TextUtils.isEmpty(this.url)) {
            try {
                TargetUrl targetUrl = new TargetUrl(this.url);
                // Old entries are pruned before the check, and this URL's timestamp is stored only
                // after checkUrl returns; a URL that fails to parse is logged and never recorded.
                this.owner.controller.pruneRecentRequests();
                WebFilter.checkUrl(this.owner.controller, targetUrl, this.callback, null);
                this.owner.controller.recentRequests.put(targetUrl.toString(), Long.valueOf(System.currentTimeMillis()));
            } catch (URISyntaxException e) {
                DebugLog.logException(e);
            } catch (MalformedURLException e) {
                DebugLog.logException(e);
            }
        }
    }
}
