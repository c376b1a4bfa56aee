package com.norsavia.internal2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Watches one browser's history provider, reports the newest visit to the service and deletes URLs
 * from that provider on request.
 */
class BrowserHistoryObserver extends ContentObserver implements HistoryCleaner {
    final WebFilter service;
    private final BrowserInfo browserInfo;
    /**
     * This and lastVisitId mark the last reported row so one visit is not reported twice; -1 lets
     * the first query accept any row with a later time.
     */
    private long lastVisitTime = -1;
    private long lastVisitId = -1;
    private final String urlWhereClause, urlPrefixWhereClause;

    public BrowserHistoryObserver(WebFilter service, BrowserInfo browserInfo) {
        // With a null Handler, onChange runs on whichever thread delivers the change instead of
        // being posted to a looper.
        super(null);
        this.service = service;
        this.browserInfo = browserInfo;
        // The where-clause pair is picked once; the first pair also applies when the probe fails
        // or finds no rows.
        if (hasUrlColumn(service.context, browserInfo)) {
            urlWhereClause = WebFilter.messageOne;
            urlPrefixWhereClause = WebFilter.messageTwo;
        } else {
            urlWhereClause = WebFilter.messageThree;
            urlPrefixWhereClause = WebFilter.messageFour;
        }
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // Self-triggered changes and changes while the service is inactive are dropped without any
        // report.
        if (selfChange || !service.isActive())
            return;
        TargetUrl targetUrl = null;

        try {
            // On API 19+, a change on WebFilter.uriFirst is read from WebFilter.uriBase first; the
            // browser's own contentUri is the fallback when that yields nothing.
            if (Build.VERSION.SDK_INT >= 19 && uri != null && uri.equals(WebFilter.uriFirst)) {
                targetUrl = queryLatestUrl(WebFilter.uriBase);
            }
            if (targetUrl == null) {
                targetUrl = queryLatestUrl(browserInfo.contentUri);
            }
        } catch (Exception ex) {
            // A failed query is only logged; the service is still notified below, then with a null
            // target.
            DebugLog.logException(ex);
        }
        WebFilter.checkUrl(service, targetUrl, browserInfo, this);
    }

    @Override
    public void onChange(boolean selfChange) {
        // The one-argument callback has no uri, so only browserInfo.contentUri is queried.
        onChange(selfChange, null);
    }

    /**
     * Reads columns 0 URL, 1 visit time, 2 visit id. The selection ends with the current time in
     * milliseconds. Returns null for a null cursor, no qualifying row or an empty URL.
     */
    private TargetUrl queryLatestUrl(Uri uri)
            throws MalformedURLException, URISyntaxException {
        Cursor cursor = null;
        try {
            ContentResolver resolver = service.context.getContentResolver();
            cursor = resolver.query(uri, new String[]{decodeString(encodedBytes[13] - 1, (encodedBytes[13] - 1) | 0x16, -encodedBytes[5]),  decodeString(-encodedBytes[9], -encodedBytes[9] & 5, (-encodedBytes[9] & 5) | 8),
                            decodeString(-encodedBytes[32], encodedBytes[13] - 1, -encodedBytes[5])},
                    decodeString(26, 5, -encodedBytes[15]) + System.currentTimeMillis(), null,
                    decodeString(-encodedBytes[7], 5, 5 - 5));
            if (cursor == null)
                return null;
            String url = null;
            long visitTime = -1, visitId = -1;
            while (cursor.moveToNext()) {
                long rowVisitTime = cursor.getLong(1);
                long rowVisitId = cursor.getLong(2);
                // A row qualifies only if it is later than the last reported time and its id
                // differs from the last reported id.
                if (lastVisitTime < rowVisitTime && lastVisitId != rowVisitId) {
                    if (url == null) {
                        url = cursor.getString(0);
                        visitTime = rowVisitTime;
                        visitId = rowVisitId;
                    } else {
                        // Only the row right after the first match is compared, then the scan stops
                        if (rowVisitTime == visitTime && rowVisitId > visitId) {
                            url = cursor.getString(0);
                        }
                        break;
                    }
                }
            }
            if (TextUtils.isEmpty(url))
                return null;
            // Time and id stay those of the first qualifying row even when the next row's URL
            // replaced it.
            lastVisitTime = visitTime;
            lastVisitId = visitId;
            TargetUrl targetUrl = new TargetUrl(url);
            TargetUrl rewriteUrl = service.requestQueue.parseSearchQuery(targetUrl);
            // A non-null rewrite from the request queue replaces the parsed URL.
            if (rewriteUrl != null)
                targetUrl = rewriteUrl;
            return targetUrl;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Returns false only when a first row exists and the column is absent; a null or empty cursor
     * or any exception gives true.
     */
    private boolean hasUrlColumn(Context context, BrowserInfo browserInfo) {
        Cursor cursor = null;
        boolean result = true;
        try {
            cursor = context.getContentResolver().query(browserInfo.contentUri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(decodeString(encodedBytes[40], encodedBytes[33] + 1, -encodedBytes[15]));

                if (column == -1) {
                    result = false;
                }

            }
        } catch (Exception ex) {
            DebugLog.logException(ex);

        } finally {
            StreamUtils.closeQuietly(cursor);

        }
        return result;
    }

    private void removeUrl(BrowserInfo browserInfo, String url) {
        String hostname = null;
        String urlWithoutHostname = null;
        try {
            URL fullUrl = new URL(url);
            hostname = fullUrl.getHost();

            // replaceFirst treats the prefix as a regular expression and removes its first match
            // in the whole URL, not only in the host.
            if (hostname.startsWith(decodeString(19, -encodedBytes[1], 13))) {
                urlWithoutHostname = url.replaceFirst(decodeString(19, -encodedBytes[1], 13), "");
            }
        } catch (MalformedURLException ex) {
            // A malformed URL leaves urlWithoutHostname null, so only the exact-match delete runs.
            DebugLog.logException(ex);
        }

        if (urlWithoutHostname != null) {
            // The prefix clause takes two arguments: the full URL and the stripped variant.
            service.context.getContentResolver().delete(browserInfo.contentUri, urlPrefixWhereClause, new String[]{url, urlWithoutHostname});
        } else {
            service.context.getContentResolver().delete(browserInfo.contentUri, urlWhereClause, new String[]{url});
        }
    }

    @Override
    public void removeFromHistory(String url) {
        removeUrl(browserInfo, url);
    }
    private static final byte[] encodedBytes = {70, -24, -107, -97, -27, -14, -10, -16, -2, -31, -7, -11,
            -33, 1, -24, -9, -11, -33, 1, 55, -42, -15, 15, -14, -14, 59, -11, -33, 1, 55,
            -50, -15, -28, 2, 21, -58, -11, -18, -10, -25, 38, -32, -11, -8};
    private static int decodeKey = 146;

    // Decodes an obfuscated string stored as differences in encodedBytes
    private static String decodeString(int positionKey, int valueKey, int lengthKey) {
        byte[] source = encodedBytes;
        int index = 0;
        int length = 17 - lengthKey;
        int position = 41 - positionKey;
        int value = valueKey + 95;
        byte[] result = new byte[length];
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (source == null) {
            previous = value;
            delta = length;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                result[index] = (byte) value;
                index++;
                position++;
                if (index == length) {
                    return new String(result, 0).intern();
                }
                previous = value;
                delta = source[position];
                emit = false;
                continue;
            }
            value = previous - delta - 14;
            emit = true;
        }
    }

}
