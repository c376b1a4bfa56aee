package com.norsavia.internal2;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * Describes one browser: a package-name fragment, a provider authority, a history content URI, an
 * int kind and the historyColumn string.
 */
public class BrowserInfo {
    public final Uri contentUri;
    public final String authority;
    public final String packageFragment;
    public final String historyColumn;
    public final int kind;

    /**
     * Static fields initialise in text order; this table and decodeKey must stay above
     * knownBrowsers and otherBrowsers, whose constructors decode from them.
     */
    private static final byte[] encodedStrings = {24, 27, -110, 55, -18, -4, 57, -81, 18, -19, 4, -7, -25,
            68, -58, -22, -3, -14, -2, 8, -19, -18, -4, 57, -75, -2, -5, -17, 69, -70, 2, -24, 68, -57, -21,
            -6, 60, -58, -22, -3, -14, -2, 8, -19, -18, -4, 57, -63, -14, -6, 2, -11, 1,
            49, -57, -19, 4, -20, -3, 0, -1, 48, -58, -22, -3, -14, -2, 8, -19, -23, 2, -20, -4,
            -2, 67, -40, -54, -3, -14, -2, 8, -19, -14, -19, 4, -7, -25, 82, -40, -54, -3,
            -14, -2, 8, -19, -18, -4, 57, -57, -19, 4, -20, -3, 0, -1, 48, -58,
            -22, -3, -14, -2, 8, -19, -18, -4, 57, -71, -7, 5, -19, 11, 45, -58, -22, -3,
            -14, -2, 8, -19, -18, -4, 57, -71, -7, 5, -19, 11, 45, -69, -2, -11, -1, 53, -57, -19, 4, -20,
            -3, 0, -1, 48, -26, -54, -3, -14, -2, 8, -19, -18, -4, 57, -71, -7, 5,
            -19, 11, 45, -69, -2, -11, -1, 53, -70, 7, -25, 5, -19, 11, -18, -4, 57,
            -75, 8, -4, 47, -57, -19, 4, -20, -3, 0, -1, 48, -57, -21, -6, 60, -75, 11,
            -22, -3, -14, -2, 8, -19, -41, -15, 7, -7, -15, -15, -18, -4, 57, -58, -19,
            8, -25, 12, -22, -3, -14, -2, 8, -19, 62, -62, -18, 7, -6, 49, -26,
            -54, -3, -14, -2, 8, -19, 43, -40, -23, 5, -19, 7, -17, -11, -18, -4,
            57, -71, -7, 5, -19, 11, 45, -39, -39, 5, -19, 11, -43, -12, 9, -19,
            -2, 3, -21, -18, -4, 57, -63, -14, -6, 2, -11, 1, 49, -57, -19, 4,
            -20, -3, 0, -1, 48, -57, -21, -6, -9, 63, -59, -11, -16, -3, -4, 2,
            49, -37, -26, -14, -11, -18, -4, 57, -59, -11, -16, -3, -4, 2, 49, -58,
            -9, -21, 13, -39, 5, -19, 11, -9, 5, 51, -69, -8, -17, 11, -9, -6,
            5, 45, -62, -9, -15, 7, -7, -15, -15, 68, -25, -53, -6, -18, -4, 57,
            -58, -19, 8, -25, 12, -22, -3, -14, -2, 8, -19, 62, -62, -18, 7, -6,
            -39, 5, -19, 11, 59, -51, -34, -11, -1, -18, -4, 57, -81, 18, -19, 4,
            -7, -25, 68, -58, -22, -3, -14, -2, 8, -19, 62, -49, -14, -19, 4, -7,
            -25, 48, -54, -3, -14, -2, 8, -19, 43, -40, -23, 5, -19, 7, -17, -11,
            -18, -4, 57, -64, -18, 11, 47, -75, 8, -15, -11, 8, 49, -58, -22, -3,
            -14, -2, 8, -19, 62, -26, -54, -3, -14, -2, 8, -19, 43, -40, -23, 5,
            -19, 7, -17, -11, -18, -4, 57, -57, -19, 4, -20, -3, 0, -1, 48, -58,
            -22, -3, -14, -2, 8, -19, 62, -26, -54, -3, -14, -2, 8, -19, 43, -40,
            -23, 5, -19, 7, -17, -11, -18, -4, 57, -57, -24, -8, -4, 63, -58, -22,
            -3, -14, -2, 8, -19, -43, -16, -3, -4, 2, -9, 5, 51, -69, -8, -17,
            11, -9, -6, 5, 45, -62, -9, -15, 7, -7, -15, -15, -51, 8, -25, 78,
            -40, -54, -3, -14, -2, 8, -19, -43, -16, -3, -4, 2, 63, -40, -41, -21,
            13, -18, -4, 57, -75, 8, -4, 47, -57, -19, 4, -20, -3, 0, -1, 48,
            -57, -21, -6, 60, -75, 11, -22, -3, -14, -2, 8, -19, 62, -43, 11, -54,
            -3, -14, -2, 8, -19, 31, -26, -14, -11, 39, -40, -23, 5, -19, 7, -17,
            -11, -19, 4, -20, -3, 0, -1, 48, -72, 5, -19, -1, -2, -16, -6, 4,
            -12, -5, 58, -31, -4, -21, -17, 5, 13, -24, 2, -14, -8, -23, 5, -19,
            7, -17, -11, -18, -4, 57, -57, -19, 4, -20, -3, 0, -1, 48, -59, -11,
            -16, -3, -4, 2, -18, -4, 57, -64, -18, 11, 47, -75, 8, -15, -11, 8,
            49, -58, -22, -3, -14, -2, 8, -19,};
    private static int decodeKey = 12;

    /**
     * findTopBrowser returns the first entry whose packageFragment occurs in the top package name.
     * An entry listed after another with an equal or contained fragment is never returned, so
     * order matters. The second and third entries share a fragment and differ only in URI.
     */
    static final BrowserInfo[] knownBrowsers = new BrowserInfo[]{
            new BrowserInfo(decodeString(-encodedStrings[366], 297, decodeKey) , decodeString(-encodedStrings[17], 263, decodeKey), WebFilter.uriPulse, 0,
          decodeString(encodedStrings[577] - 1, 523, decodeKey | 0x20) ),
            new BrowserInfo(decodeString(encodedStrings[573], 615, decodeKey),
                    decodeString(-encodedStrings[17], 263, decodeKey), WebFilter.uriFirst, 0, decodeString(encodedStrings[238], 489, decodeKey | 0x20)),
            new BrowserInfo(decodeString(encodedStrings[573], 615, decodeKey), decodeString(-encodedStrings[17], 263, decodeKey),
                    WebFilter.uriVolume, 0, decodeString(encodedStrings[238], 489, decodeKey | 0x20)),
            new BrowserInfo(decodeString(-encodedStrings[34], 162 | decodeKey, decodeKey), decodeString(encodedStrings[59], 533 | encodedStrings[59], decodeKey),
                    WebFilter.uriSecond, 0, decodeString(-encodedStrings[205], 256, encodedStrings[577] - 1)),
            new BrowserInfo(decodeString(18 | decodeKey, 91, decodeKey), decodeString(-encodedStrings[17], 440, decodeKey),
                    WebFilter.uriBase, 1, decodeString(-encodedStrings[205], 256, encodedStrings[577] - 1)),
            new BrowserInfo(decodeString(-encodedStrings[69], -encodedStrings[75], decodeKey), decodeString(-encodedStrings[17], 440, decodeKey),
                    WebFilter.uriBase, 1, decodeString(-encodedStrings[205], 256, encodedStrings[577] - 1)),
            new BrowserInfo(decodeString(-encodedStrings[12],-encodedStrings[27], decodeKey), decodeString(-encodedStrings[17], 440, decodeKey),
                    WebFilter.uriBase, 1, decodeString(-encodedStrings[205], 256, encodedStrings[577] - 1)),
            new BrowserInfo(decodeString(16 | decodeKey, 632, decodeKey), decodeString(decodeKey, 404, decodeKey),
                    WebFilter.uriThird, 1, decodeString(-encodedStrings[205], 256, encodedStrings[577] - 1)),
            new BrowserInfo(decodeString(33, 474, decodeKey), decodeString(-encodedStrings[17], 440, decodeKey),
                    WebFilter.uriBase, 1, decodeString(-encodedStrings[205], 256, encodedStrings[577] - 1)),
            new BrowserInfo(decodeString(33, 474, decodeKey), decodeString(-encodedStrings[17], 440, decodeKey),
                    WebFilter.uriSummary, 1, decodeString(-encodedStrings[205], 256, encodedStrings[577] - 1)),
            new BrowserInfo(decodeString(18 | decodeKey, 91, decodeKey), decodeString(-encodedStrings[17], 440, decodeKey),
                    WebFilter.uriRaw, 1, decodeString(35, 65, -encodedStrings[69])),

    };

    /**
     * These entries have a null contentUri and kind 0; findTopBrowser never considers them, and
     * they only extend the getAll lists.
     */
    static final BrowserInfo[] otherBrowsers = new BrowserInfo[]{
            new BrowserInfo(decodeString(encodedStrings[573] + 1, 77 | encodedStrings[573] + 1, decodeKey), decodeString(-encodedStrings[366], 208 | -encodedStrings[366], decodeKey), null, 0, decodeString(32 | decodeKey, 311, 309 & 232)),
            new BrowserInfo(decodeString(16 | decodeKey, 154, decodeKey), decodeString(-encodedStrings[9], 113 | decodeKey, decodeKey), null, 0,
                    decodeString(encodedStrings[577], 356, 184& 356)),
            new BrowserInfo(decodeString(18 | decodeKey, 482 | decodeKey, encodedStrings[59]), decodeString(-encodedStrings[151], 289 | -encodedStrings[151], encodedStrings[59]), null, 0,
                    decodeString(encodedStrings[238] - 1, 201, -encodedStrings[205])),
            new BrowserInfo(decodeString(encodedStrings[573], encodedStrings[59], decodeKey), decodeString(encodedStrings[262], 356 | encodedStrings[262] , decodeKey), null, 0,
                    decodeString(35, encodedStrings[519], -encodedStrings[15])),
            new BrowserInfo(decodeString(17 | decodeKey, 337, decodeKey), decodeString(encodedStrings[314], 194 | encodedStrings[314], decodeKey), null, 0,
                    decodeString(-encodedStrings[297], 512, encodedStrings[121])),
    };

    public static BrowserInfo findTopBrowser(Context context) {
        // Without the permission the lookup is skipped and null is returned. getRunningTasks(1)
        // asks for at most one task, the frontmost.
        if (PackageManager.PERMISSION_GRANTED == context.checkCallingOrSelfPermission(decodeString(-encodedStrings[34], 581, -encodedStrings[17]))) {
            ActivityManager actMngr = (ActivityManager) context.getSystemService(decodeString(-encodedStrings[205], 608, -encodedStrings[17]));
            List<ActivityManager.RunningTaskInfo> tasks = actMngr.getRunningTasks(1);
            ActivityManager.RunningTaskInfo topTask = tasks.get(0);
            ComponentName topActivityName = topTask.topActivity;

            for (BrowserInfo browser : knownBrowsers) {
                if (topActivityName.getPackageName().contains(browser.packageFragment))
                    return browser;
            }
        }
        return null;
    }

    /**
     * Collects each known entry's historyColumn, one per entry in array order; repeated values are
     * kept.
     */
    public static String[] getBrowserPackageFragments() {
        String[] result = new String[knownBrowsers.length];
        for (int i = 0; i < result.length; ++i)
            result[i] = knownBrowsers[i].historyColumn;
        return result;
    }

    /**
     * Known entries come first, then otherBrowsers, each in array order; the length is the sum and
     * duplicates are kept.
     */
    public static String[] getAllPackageFragments() {
        String[] browserFragments = getBrowserPackageFragments();
        String[] otherFragments = new String[otherBrowsers.length];
        for (int i = 0; i < otherFragments.length; ++i)
            otherFragments[i] = otherBrowsers[i].historyColumn;
        String[] result = Arrays.copyOf(browserFragments, browserFragments.length + otherFragments.length);
        System.arraycopy(otherFragments, 0, result, browserFragments.length, otherFragments.length);
        return result;
    }

    /**
     * One authority per known entry in array order; entries sharing an authority give repeated
     * values.
     */
    public static String[] getBrowserAuthorities() {
        String[] result = new String[knownBrowsers.length];
        for (int i = 0; i < result.length; ++i)
            result[i] = knownBrowsers[i].authority;
        return result;
    }

    /**
     * Same layout as getAllPackageFragments: known authorities first, then those of otherBrowsers.
     */
    public static String[] getAllAuthorities() {
        String[] browserFragments = getBrowserAuthorities();
        String[] otherFragments = new String[otherBrowsers.length];
        for (int i = 0; i < otherFragments.length; ++i)
            otherFragments[i] = otherBrowsers[i].authority;
        String[] result = Arrays.copyOf(browserFragments, browserFragments.length + otherFragments.length);
        System.arraycopy(otherFragments, 0, result, browserFragments.length, otherFragments.length);
        return result;
    }

    /**
     * Parameter order differs from field order; the tables above pass packageFragment, authority,
     * contentUri, kind, historyColumn.
     */
    public BrowserInfo(String packageFragment, String authority, Uri contentUri, int kind, String historyColumn) {
        this.authority = authority;
        this.contentUri = contentUri;
        this.packageFragment = packageFragment;
        this.kind = kind;
        this.historyColumn = historyColumn;
    }

    // Decodes an obfuscated string stored as differences in encodedStrings
    private static String decodeString(int lengthKey, int position, int valueKey) {
        byte[] source = encodedStrings;
        int value = 111 - valueKey;
        int length = 49 - lengthKey;
        int index = -1;
        position += 4;
        byte[] result = new byte[length];
        int lastIndex = length - 1;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (source == null) {
            previous = value;
            delta = position;
            emit = false;
        } else {
            emit = true;
        }

        while (true) {
            if (emit) {
                index++;
                result[index] = (byte) value;
                if (index == lastIndex) {
                    return new String(result, 0).intern();
                }
                previous = value;
                delta = source[position];
                emit = false;
                continue;
            }
            position++;
            value = previous - delta - 6;
            emit = true;
        }
    }

}
