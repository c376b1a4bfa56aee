/*
 * Filters Android web browsing through three entry paths, all of which end in fetchUrl. The first
 * is requests arriving from the local proxy through handleRequest. The second is log lines passed
 * to onLogLine while no system proxy is connected. The third is browser history changes that reach
 * processRequest through checkUrl. fetchUrl skips local and excluded URLs and asks filterHandler
 * for a verdict. It then either streams a replacement body back to the proxy, or saves a page to a
 * file and sends the browser to the local HTTP server. setEnabled must be called to start or stop
 * the proxy watcher, observers, server and receivers, in a fixed order. Every text constant is
 * rebuilt by decodeString while the class loads.
 */
package com.norsavia.internal2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.dorrarex.components.accessibility.AccessibilityHandlerType;
import com.dorrarex.components.urlchecker.UrlCategoryExt;
import com.dorrarex.components.urlchecker.UrlChecker;
import com.dorrarex.components.urlchecker.UrlInfo;
import com.dorrarex.components.urlfilter.ExclusionList;
import com.dorrarex.components.urlfilter.UrlFilterHandler;
import com.dorrarex.components.webfilter.ProxySettings;
import com.dorrarex.components.webfilter.Request;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared state is split between fields guarded by the instance lock (the synchronized setters,
 * setEnabled and matchesCategories) and the separately synchronized recentRequests map.
 */
public class WebFilter implements LogcatListener, Disposable {

    // Declared first: the static fields below are decoded from this data during class initialization.
    private static final byte[] encodedData = {119, 45, 21, -89, 14, -3, -9, 9, -7, 1, -13, -1, 3, 53, 10, -1, -3, -2,
            -6, 8, -3, 1, -3, 1, -4, -10, -13, 0, -7, 14, -10, -7, 57, 10, -1, -53, -13, 1, 62, -52, -19, -3, 1, 68,
            -53, -17, 2, -9, 3, 13, -14, 66, -58, -2, -11, -2, 4, -4, -8, -28, -9, -4, 6, 0, 67, -85, 4, 78, -72, 1,
            -16, 83, -74, -6, 7, -10, 78, -71, -10, -4, 81, -81, 14, -3, -9, 9, -7, 1, 68, -13, 1, 62, -52, -14, 9, -15,
            2, 5, 4, 53, -53, -17, 2, -9, 3, 13, -14, -14, -1, 3, -3, 11, -18, 6, -13, 0, -7, 14, -10, -7, 57, 10, -1,
            -52, -17, 2, -9, 3, 13, -14, 66, -52, -14, -1, 3, -3, 11, -18, 6, -9, -18, -3, -9, 9, -7, 1, 68, -86, 4, 11,
            2, -20, 14, 0, 55, 11, -67, -20, 0, 83, -85, 11, 2, -14, 12, 68, -74, -11, 82, -79, -2, 78, -66, -3, -1, -3,
            -15, -1, 9, 6, -8, -4, 2, -12, -6, 88, -84, 13, -16, -1, 10, -6, 6, -13, 82, -71, -10, -4, 81, -85, 11, -2,
            -11, 82, -81, 14, -3, -9, 9, -7, 1, -14, 9, -15, 2, 5, 4, 53, -60, -6, -7, 14, -10, -7, 69, -52, -3, -18,
            10, -7, 0, 63, -35, 14, -3, -9, 9, -7, 1, -27, 12, 12, -12, 3, 10, -3, -3, 0, 42, -38, -20, -13, -5, 15,
            -15, -2, 14, 0, 54, -43, -19, -12, 11, -44, 2, -5, 7, -2, -6, 77, -73, -13, -1, 3, 79, -68, -10, 2, 3, -10,
            -7, 68, -14, 9, -15, 2, 5, 4, 53, -60, -6, -7, 14, -10, -7, 69, -52, -3, -18, 10, -7, 0, 63, -41, 12, 3,
            -19, -79, 82, -30, 28, -32, -34, 10, -14, 16, 49, -16, -1, 3, 6, 55, -72, 4, -7, 17, -6, 58, -61, 5, -13, 0,
            64, -68, -3, 12, 1, -13, 1, -4, 0, -5, 13, 0, 53, -67, 1, 6, -35, -12, 16, -4, -1, 10, 49, -61, 1, -11, 67,
            10, -14, 4, 3, -11, -1, 9, -7, 0, 14, -6, -2, -10, 4, 3, 0, -13, 1, 62, -52, -14, 9, -15, 2, 5, 4, 53, -53,
            -17, 2, -9, 3, 13, -14, 67, -52, -16, -1, 3, 2, 5, 1, -20, 10, -7, 0, 14, -11, 4, -11, -4, 11, -9, 5, 0, 53,
            -59, -13, 6, 0, -13, -1, 3, 32, -3, 2, -4, 16, -19, 1, -1, 15, -48, 3, 64, -58, -45, 0, -7, 14, -10, -7, 70,
            -40, -38, 8, 10, 42, 25, -85, 14, -20, 3, 68, -58, -13, 6, 0, 48, 26, -68, -6, 6, -18, -2, 13, -16, 54, -57,
            0, 13, 56, -12, 45, -59, -30, -20, 14, 42, 25, -56, -15, 0, 55, 11, -20, 2, 15, -47, -34, -8, 85, -19, 1,
            -2, -1, 16, -18, -2, -9, 6, -6, -3, 7, 1, 15, -40, -7, -8, 73, -58, -45, 0, -1, 8, 1, -18, 10, -7, 0, 51,
            25, -68, -10, -4, -5, 13, 90, -1, -51, 26, -36, -12, 11, -18, -6, 8, 10, 36, -41, -13, 6, 0, 43, -49, -6,
            18, -11, 2, 5, 34, -3, -12, -3, -1, -41, 35, -17, 19, -1, -22, -17, 15, 35, -41, -13, 6, 0, 43, -21, 5, -3,
            -2, 1, -1, -23, -10, 43, -1, -71, -13, -1, 3, 53, 10, -1, -73, -1, -1, 72, -74, 67, 4, -66, -4, 10, 55, -38,
            1, 34, -58, -13, 6, 0, 55, 4, -69, -2, 1, 8, 5, -18, 69, -55, -17, 15, 65, -29, 51, -14, 9, -15, 2, 5, 4,
            53, -60, -6, -7, 14, -10, -7, 69, -52, -3, -18, 10, -7, 0, 63, -35, 14, -3, -9, 9, -7, 1, -27, 29, -4, -1,
            -2, 0, -13, 0, -7, 14, -10, -7, 57, 10, -1, -53, -13, 1, 62, -64, 3, -13, 11, 58, -53, -17, 2, -9, 3, 13,
            -14, 66, -58, -2, -11, -2, 4, -4, -8, -16, -1, 3, 6, 55, -72, 4, -7, 17, -6, 58, -61, 5, -13, 0, 63, -67, 1,
            6, -13, 1, 62, -52, -19, -3, 1, 68, -53, -17, 2, -9, 3, 13, -14, -36, -1, 6, -3, 5, -12, 75, -71, -7, 10,
            -7, -13, 82, -68, -13, 1, 10, -8, -6, 12, -20, 10, -7, 0, 2, -79, 82, -30, 28, -32, 30, -80, -4, 81, -6,
            -79, 82, -30, 28, -32, 21, 8, -66, -14, 9, 67, -6, -79, 82, -2, -29, 28, -18, -13, 0, -7, 14, -10, -7, 57,
            10, -1, -53, -13, 1, 62, -52, -14, 9, -15, 2, 5, 4, 53, -54, -6, -11, 2, 1, 7, 54, -53, -17, 2, -9, 3, 13,
            -14, 66, -58, -2, -11, -2, 4, -4, -8, -79, 82, -30, 28, -32, 30, -66, -14, 9, 67, -6, -79, 82, -2, -29, 28,
            -18, -79, 82, -30, 28, -32, 30, -80, -4, 81, -6, -79, 82, -30, 28, -32, -45, 16, 32, -46, -1, 3, -3, 11,
            -18, 6, 21, -32, 10, -4, 2, -12, -6, -26, -10, -2, -8, 6, 78, -44, 17, 8, -1, -48, 12, 2, -9, -13, 0, -7,
            14, -10, -7, 57, 10, -1, -53, -13, 1, 62, -54, -6, -11, 2, 1, 7, 54, -53, -4, -16, 18, 50, -53, -17, 2, -9,
            3, 13, -14, 66, -58, -2, -11, -2, 4, -4, -8, 10, -14, 4, 3, -11, -1, 9, -7, 0, 14, -6, -2, -10, 4, 3, 0, 53,
            -59, -13, 6, 0, 14, -20, 3, 68, -58, -13, 6, 0, 4, -22, 12, 5, -13, 0, 63, -60, 5, -13, -31, 13, -14, 68,
            -21, -39, 1, -10, -7, 2, 5, -9, 28, -1, 3, -4, -6, -6, -3, 10, 67, -23, 1, -1, 19, 5, -13, 15, -4, -11, -4,
            11, -9, 5, 0, 4, -18, 14, -7, 1, 54, -67, 1, 6, -13, 0, -7, 14, -10, -7, 57, 10, -1, -53, -13, 1, 62, -52,
            -14, 9, -15, 2, 5, 4, 53, -54, -6, -11, 2, 1, 7, 54, -53, -17, 2, -9, 3, 13, -14, 66, -52, -14, -1, 3, -3,
            11, -18, 6, -9, -13, 0, -7, 14, -10, -7, 57, 10, -1, -53, -13, 1, 62, -59, -13, 16, 52, -70, 13, -10, -6,
            13, 54, -63, 6, -3, 5, -3, -23, 74, -53, -17, 2, -9, 3, 13, -14, 66, -52, -14, -1, 3, -3, 11, -18, 6, -9,
            -36, 2, -13, 6, 0, 31, 11, -77, 2, -3, 5, 68, -40, -31, 1, -9, -5, 69, 8, -36, -38, -11, 2, 1, 7, 53, -26,
            -10, -2, -8, 6, 78, -44, 17, 8, -1, -49, 2, -9, 3, 13, -14, 48, -35, -18, 10, -14, 12, -12, -6, -13, 0, -7,
            14, -10, -7, 57, 10, -1, -53, -13, 1, 62, -70, 13, 1, 52, -52, -14, 9, -15, 2, 5, 4, 53, -52, -16, -1, 65,
            -70, 16, -17, 2, -9, 3, 13, -14, 67, -53, -17, 2, -9, 3, 13, -14, 66, -58, -2, -11, -2, 4, -4, -8, -24, 4,
            -60, 2, 5, -17, 23, 2, -20, -9, 10, -5, 15, -14, -8, 79, -52, -24, 72, -20, -32, -24, 72, 1, -7, 3, -22, 21,
            0, -24, 4, 21, -89, 64, -66, 31, -24, 73};

    /**
     * Not final, so expressions built from it are evaluated at class load rather than folded. Its
     * 152 feeds the key arithmetic: for example, keyValue | 0x25 is 0x98 | 0x25 = 189, and
     * keyValue - 2 as an indexKey makes decodeString start reading at position 1196 - 150 = 1046.
     */
    private static int keyValue = 152;

    /**
     * Initialized before packageReceiver because field initializers run in textual order, and the
     * receiver is built from this reference rather than from this.
     */
    private final WeakReference<WebFilter> selfRef = new WeakReference<>(this);

    /**
     * Content URIs are parsed once at class load. init queries uriVolume, uriFirst and uriPulse on
     * API 21 and later.
     */
    public final static Uri uriBase = Uri.parse(decodeString(encodedData[545], 173, 1082));

    final static Uri uriRaw = Uri.parse(decodeString(encodedData[545], 166, 544));

    final static Uri uriVolume = Uri.parse(decodeString(encodedData[545], encodedData[545] | 0x88, 195));

    final static Uri uriFirst = Uri.parse(decodeString(encodedData[545], keyValue + 4, 424));

    final static Uri uriPulse = Uri.parse(decodeString(encodedData[545], encodedData[545] | 0x8d, (encodedData[545] | 0x8d) << 1));

    final static Uri uriSecond = Uri.parse(decodeString(encodedData[545], encodedData[545] | 0x80, encodedData[13]));

    final static Uri uriSummary = Uri.parse(decodeString(encodedData[545], 166, 1170));

    final static Uri uriThird = Uri.parse(decodeString(encodedData[545], keyValue, keyValue - 2));

    /**
     * Strings that handleRequest looks for inside a request path once that path starts with a
     * recently recorded blocked host.
     */
    private static final String[] blockedPackages = new String[]{decodeString(encodedData[253], keyValue | 0x25, keyValue | 0x61), decodeString(encodedData[164], 180, 214), decodeString(-encodedData[151], 168, 879), decodeString(-encodedData[151], -encodedData[151] | 0xa0, -encodedData[151] | 0xa0 | 0x14b)};

    /**
     * Bytes written to the proxy output before every replacement body; they are encoded with the
     * platform default charset.
     */
    private static final byte[] prefixBytes = decodeString(encodedData[1], encodedData[27], encodedData[27] | 0x309).getBytes(Charset.defaultCharset());

    /**
     * With flag 2, a request passes checkRequestFlags only if its header starts with one of these.
     */
    private static final String[] allowedPrefixes = new String[]{decodeString(-encodedData[442], 192, 848), decodeString(-encodedData[249], 194, 884), decodeString(encodedData[316], 180, 933)};

    /**
     * onLogLine ignores a log line unless it contains at least one of these two strings.
     */
    private static final String[] matchKeywords = new String[]{decodeString(encodedData[519], keyValue | 0x21, encodedData[64]), decodeString(encodedData[1], 182, 349)};

    /**
     * These four texts are formatted once at load; several reuse the same decoded argument, and
     * because decodeString interns its result, repeated decodes return the same String instance.
     */
    final static String messageOne = String.format(decodeString(-encodedData[750], 182, 381), decodeString(encodedData[27], encodedData[27] | 0xc5, 230), decodeString(encodedData[557], 192, 1089));

    final static String messageTwo = String.format(decodeString(encodedData[269], 170, 453), decodeString(encodedData[27], encodedData[27] | 0xc5, 230), decodeString(encodedData[27], encodedData[27] | 0xc5, 230), decodeString(encodedData[557], 192, 1089));

    final static String messageThree = String.format(decodeString(-encodedData[750], 194, 889), decodeString(encodedData[27], encodedData[27] | 0xc5, 230));

    final static String messageFour = String.format(decodeString(-encodedData[750], keyValue | 0x20, 364), decodeString(encodedData[27], encodedData[27] | 0xc5, 230), decodeString(encodedData[27], encodedData[27] | 0xc5, 230));

    /**
     * Device models for which launchBrowser never asks startBrowserIntent for its extra flag.
     */
    private static final Set<String> blockedModels = new HashSet<>(Arrays.asList(decodeString(-encodedData[263], 194, 228), decodeString(-encodedData[303], -encodedData[303] | 0x90, 332), decodeString(-encodedData[303], -encodedData[303] | 0x94, encodedData[269])));

    /**
     * Compared against Build.MODEL once, when the class loads.
     */
    private static final boolean modelBlocked = blockedModels.contains(Build.MODEL);

    /**
     * Filled in the static block from BrowserInfo.knownBrowsers. isBrowserPackage matches only
     * against this array.
     */
    private static final String[] browserPackages;

    /**
     * Filled from BrowserInfo.otherBrowsers; getAllPackages appends it after browserPackages.
     */
    private static final String[] hostPackages;

    boolean allowedFlag;

    /**
     * Bit 1 turns off the proxy watcher path, bits 2 and 4 select header checks in
     * checkRequestFlags, and bit 8 leaves the system proxy settings alone; the constructor rejects
     * bit 1 combined with 2 or 4.
     */
    private final int flags;

    /**
     * A copy made by setBlockedCategories; matchesCategories reads it when a verdict carries
     * extended categories.
     */
    private Set<UrlCategoryExt> blockedCategories;

    /**
     * ANDed with UrlInfo.mCategories when a verdict has no extended categories.
     */
    private long categoryMask;

    private boolean enabled;

    SearchQueryParser requestQueue;

    /**
     * Maps a proxied request URI to the time it was seen, so processRequest can skip the same URL
     * when browser history reports it shortly afterwards.
     */
    final Map<String, Long> recentRequests = Collections.synchronizedMap(new HashMap<String, Long>());

    /**
     * True when flag bit 1 is clear; only then are settingsWatcher and, without bit 8,
     * proxySettings created.
     */
    private final boolean isEnabledFlag;

    /**
     * Compiled only when the proxy was unavailable at construction; group 1 of a match is the
     * URL-encoded address that onLogLine filters.
     */
    private Pattern hostPattern;

    private String baseUrl;

    /**
     * Holder taken from BrowserMonitor when a browser is available, otherwise null; it is handed
     * to each new LocalHttpServer.
     */
    private ConfigRequestHandler stateRef;

    final Context context;

    private BrowserMonitor lifecycleHelperRef;

    /**
     * Obtained from ProxySettings.getInstance, not from the constructor argument, and left null
     * when bit 1 or bit 8 is set.
     */
    private ProxySettings proxySettings;

    /**
     * Null when flag bit 1 is set, which makes isProxyUnavailable true for the whole life of the
     * object.
     */
    private ProxyService settingsWatcher;

    private ProgressListener statusCallback;

    /**
     * Registered on settingsWatcher before this object, and removed after it.
     */
    private BlockPageRedirector dataStore;

    /**
     * The local server, which exists only between enabling and disabling; describe and baseUrl
     * depend on its port.
     */
    private LocalHttpServer pacManager;

    /**
     * Invoked by fetchUrl for certain local URLs; setEnabled(false) clears it, which is why
     * reapply saves it first.
     */
    private ActionCallback callback;

    private String hostMarker;

    private boolean defaultVerdict;

    final FilterListener listener;

    private final UrlHandler filterHandler;

    /**
     * Content observers registered by init; disabling unregisters them all and clears the list, so
     * a later init starts from an empty list.
     */
    private List<ContentObserver> observers = new ArrayList<>();

    private final TrackingValueCallback tracker;

    private PackageChangeReceiver packageReceiver = new PackageChangeReceiver(this.selfRef);

    /**
     * Guards registerReceiver and unregisterReceiver, because Android throws when a receiver that
     * is not registered is unregistered.
     */
    private boolean receiverRegistered;

    /**
     * Keyed by package name; updateAppVersion looks entries up by that key, while
     * updateAppVersions passes each entry's label to PackageManager.
     */
    Map<String, RuleSet> appEntries;

    /**
     * Plain ArrayList of hosts that recordBlockedHost keeps for 5 seconds; it has no locking of
     * its own.
     */
    private final List<BlockedHost> recentHosts = new ArrayList<>();

    final UrlChecker urlChecker;

    static {
        // Static initializers run in textual order, so both arrays are filled after the decoded
        // fields above and before any instance exists.
        browserPackages = new String[BrowserInfo.knownBrowsers.length];
        hostPackages = new String[BrowserInfo.otherBrowsers.length];
        int index = 0;
        for (BrowserInfo browser : BrowserInfo.knownBrowsers) {
            WebFilter.browserPackages[index] = browser.packageFragment;
            index++;
        }
        int hostIndex = 0;
        for (BrowserInfo browser : BrowserInfo.otherBrowsers) {
            WebFilter.hostPackages[hostIndex] = browser.packageFragment;
            hostIndex++;
        }
    }

    public void setAllowedFlag(boolean flag) {
        this.allowedFlag = flag;
    }

    public boolean getAllowedFlag() {
        return this.allowedFlag;
    }

    public static String[] getBrowserPackages() {
        // Returns a copy so callers cannot change the shared array; the same applies to
        // getAllPackages.
        return Arrays.copyOf(browserPackages, browserPackages.length);
    }

    public static String[] getAllPackages() {
        // Concatenates the arrays: for example, 3 browser entries and 2 host entries give length
        // 5, with the host entries at indexes 3 and 4.
        String[] packages = Arrays.copyOf(browserPackages, browserPackages.length + hostPackages.length);
        System.arraycopy(hostPackages, 0, packages, browserPackages.length, hostPackages.length);
        return packages;
    }

    public static String[] getBrowserPackageFragments() {
        return BrowserInfo.getBrowserPackageFragments();
    }

    public static String[] getAllPackageFragments() {
        return BrowserInfo.getAllPackageFragments();
    }

    public static String[] getBrowserAuthorities() {
        return BrowserInfo.getBrowserAuthorities();
    }

    public static String[] getAllAuthorities() {
        return BrowserInfo.getAllAuthorities();
    }

    /**
     * Exact, case-sensitive match against browserPackages only; null and hostPackages names return
     * false.
     */
    public static boolean isBrowserPackage(String packageName) {
        if (packageName != null) {
            for (int i = 0; i < browserPackages.length; i++) {
                if (packageName.equals(browserPackages[i])) return true;
            }
        }
        return false;
    }

    public WebFilter(Context context, int checkerMode, KeyFilter keyFilter, UrlFilterHandler urlFilterHandler, int flags, ProxySettings proxySettings, ProgressListener progressListener, FilterListener filterListener) {
        // Chooses the UrlFilterHandler variant; the private constructor wraps that handler in a
        // UrlCheckHandler.
        this(context, checkerMode, keyFilter, urlFilterHandler, null, flags, proxySettings, progressListener, null, filterListener);
    }

    public WebFilter(Context context, int checkerMode, KeyFilter keyFilter, UrlHandler urlHandler, int flags, ProxySettings proxySettings, ProgressListener progressListener, FilterListener filterListener) {
        // Chooses the UrlHandler variant, which is used directly as filterHandler.
        this(context, checkerMode, keyFilter, null, urlHandler, flags, proxySettings, progressListener, null, filterListener);
    }

    /**
     * Both public constructors pass a null CheckerCallback to UrlChecker here. For example, flags
     * 5 throws, while flags 9 is accepted.
     */
    private WebFilter(Context context, int checkerMode, KeyFilter keyFilter, UrlFilterHandler urlFilterHandler, UrlHandler urlHandler, int flags, ProxySettings proxySettings, ProgressListener progressListener, CheckerCallback checkerCallback, FilterListener filterListener) {
        // Flag 1 cannot be combined with the header checks of flags 2 and 4.
        if ((flags & 1) != 0 && ((flags & 2) != 0 || (flags & 4) != 0)) {
            throw new IllegalArgumentException(decodeString(-encodedData[263], -encodedData[263] | 0x83, keyValue | 0x145));
        } else {
            // Points both hosts of the caller's ProxySettings at the local proxy host; this
            // argument is not stored afterwards.
            String host = ProxySettings.ProxyData.LOCAL.getHost();
            proxySettings.setPrimaryHost(host);
            proxySettings.setSecondaryHost(host);
            this.statusCallback = progressListener;
            this.tracker = new TrackingValueCallback(this.statusCallback);
            this.requestQueue = new SearchQueryParser();
            this.context = context;
            this.dataStore = new BlockPageRedirector(this.context);
            if (urlHandler != null) {
                this.filterHandler = urlHandler;
            } else {
                this.filterHandler = new UrlCheckHandler(this, urlFilterHandler);
            }

            this.flags = flags;
            this.listener = filterListener;
            this.urlChecker = new UrlChecker(keyFilter, checkerMode, checkerCallback);
            // With bit 1 set, neither settingsWatcher nor proxySettings is created, so later calls
            // guarded by isEnabledFlag skip them.
            this.isEnabledFlag = (flags & 1) == 0;
            if (this.isEnabledFlag) {
                if ((flags & 8) == 0) {
                    this.proxySettings = ProxySettings.getInstance(this.context, null, 0, null, 0);
                }

                this.settingsWatcher = new ProxyService(this.context, this.tracker);
            }

            // Decided once at construction; if a proxy becomes available later, hostPattern stays
            // null and onLogLine's catch turns the resulting failure into false.
            if (this.isProxyUnavailable()) {
                this.hostPattern = Pattern.compile(decodeString(encodedData[269], 161, encodedData[27]));
            }

            if (BrowserMonitor.isBrowserAvailable(this.context)) {
                this.lifecycleHelperRef = new BrowserMonitor(this.context, this);
                this.stateRef = this.lifecycleHelperRef.getHolder();
            }

        }
    }

    /**
     * If the object is collected while still registered, the package receiver is released here;
     * super.finalize runs even when unregistering throws.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            unregisterReceiver();
        } finally {
            super.finalize();
        }
    }

    public synchronized void setCategoryMask(long mask) {
        this.categoryMask = mask;
    }

    public synchronized void setBlockedCategories(Set<UrlCategoryExt> set) {
        // Copies the argument so later changes by the caller do not affect filtering.
        this.blockedCategories = new HashSet<>(set);
    }

    public synchronized void setEnabled(boolean flag) {
        this.setEnabled(flag, null);
    }

    /**
     * Calling with the current state does nothing, so neither branch runs twice in a row. The
     * enabled flag is set before the refresh calls, so their enabled checks already see the new
     * value.
     */
    public synchronized void setEnabled(boolean flag, ActionCallback actionCallback) {
        if (this.enabled == flag) return;
        else {
            this.enabled = flag;
            if (this.enabled) {
                if (this.isEnabledFlag) {
                    this.syncSettingsWatcher();
                    if ((this.flags & 8) == 0) {
                        // On API 22 and lower the primary setting is reset too; refreshObservers
                        // runs on every API level.
                        if (Build.VERSION.SDK_INT <= 22) this.refreshProxySettings();
                        this.refreshObservers();
                    }

                }
                this.callback = actionCallback;
                // Log lines are the fallback source of URLs whenever the proxy watcher or system
                // proxy is not in use.
                if (this.isProxyUnavailable()) LogcatMonitor.register(this);
                this.init(this.statusCallback);
                // A new server is created on each enable, so baseUrl is rebuilt from its current
                // port right after it starts.
                this.pacManager = new LocalHttpServer(this.context, this.stateRef);
                this.pacManager.startServer();
                this.baseUrl = decodeString(encodedData[49], 183, 1186) + this.pacManager.getPort() + decodeString(encodedData[441], 195, 841) + decodeString(encodedData[557], keyValue | 0x24, 788);
                // Package changes are watched only while enabled; updateAppVersions then reads
                // installed versions and subscribes to accessibility events for them.
                this.registerReceiver();
                this.updateAppVersions();
            } else {
                // Teardown mirrors the enable steps, then stops the server, releases the receiver
                // and drops the accessibility subscription.
                this.callback = null;
                if (this.isEnabledFlag) {
                    this.unsyncSettingsWatcher();
                    if ((this.flags & 8) == 0) {
                        if (Build.VERSION.SDK_INT <= 22) this.applyHostBlock();
                        this.resetHostBlock();
                    }

                }

                if (this.isProxyUnavailable()) {
                    LogcatMonitor.unregister(this);
                }

                for (ContentObserver observer : this.observers) {
                    this.context.getContentResolver().unregisterContentObserver(observer);
                }
                this.observers.clear();

                if (this.pacManager != null) {
                    this.pacManager.stopServer();
                    this.pacManager = null;
                }
                this.unregisterReceiver();
                AccessibilityEventDispatcher.getInstance(this.context).unsubscribe(AccessibilityHandlerType.Url_Filter);
            }

            // Runs in both branches, so BrowserMonitor's receiver follows the enabled state.
            if (this.lifecycleHelperRef != null) this.lifecycleHelperRef.setReceiverEnabled(flag);
        }
    }

    /**
     * Replaces the whole map; installed versions are attached on the next enable or package
     * change.
     */
    public void loadAppEntries(JSONObject json) throws JSONException {
        this.appEntries = RuleSet.parseAll(json);
    }

    /**
     * Only packages found installed get a version filter and an accessibility subscription;
     * missing ones are skipped silently.
     */
    private void updateAppVersions() {
        if (this.appEntries != null) {
            List<String> strings = new ArrayList<>();
            PackageManager packageManager = this.context.getPackageManager();
            Iterator<Map.Entry<String, RuleSet>> entryIterator = this.appEntries.entrySet().iterator();
            while (entryIterator.hasNext()) {
                try {
                    RuleSet entry = (RuleSet) (entryIterator.next()).getValue();
                    PackageInfo packageInfo = packageManager.getPackageInfo(entry.getLabel(), 0);
                    entry.setVersionFilter(new VersionString(packageInfo.versionName));
                    strings.add(entry.getLabel());
                } catch (PackageManager.NameNotFoundException e) {
                    // package not installed
                }
            }

            // Unsubscribing first keeps repeated enables from stacking handlers for the same type.
            AccessibilityEventDispatcher.getInstance(this.context).unsubscribe(AccessibilityHandlerType.Url_Filter);
            AccessibilityEventDispatcher.getInstance(this.context).subscribeForPackages(AccessibilityHandlerType.Url_Filter, new AccessibilityEventHandler(this), strings);
        }

    }

    /**
     * resetPrimary is applied, and the watcher is restarted only if enabled and the tracker's last
     * value is not -2.
     */
    public void refreshProxySettings() {
        if (this.isEnabledFlag && (this.flags & 8) == 0) {
            this.proxySettings.resetPrimary();
            if (this.enabled && this.tracker.getLastValue() != -2) {
                this.syncSettingsWatcher();
            }
        }
    }

    /**
     * After applyPrimary, the watcher is stopped once neither primary nor secondary is still
     * enabled.
     */
    public void applyHostBlock() {
        if (this.isEnabledFlag && (this.flags & 8) == 0) {
            this.proxySettings.applyPrimary();
            if (!this.isProxyActive()) this.unsyncSettingsWatcher();
        }
    }

    public void refreshObservers() {
        if (this.isEnabledFlag && (this.flags & 8) == 0) {
            this.proxySettings.resetSecondary();
            if (this.enabled && this.tracker.getLastValue() != -2) {
                this.syncSettingsWatcher();
            }

        }
    }

    public void resetHostBlock() {
        if (this.isEnabledFlag && (this.flags & 8) == 0) {
            this.proxySettings.applySecondary();
            if (!this.isProxyActive()) {
                this.unsyncSettingsWatcher();
            }

        }
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Returns 1 when fetchUrl has written a replacement or the path matched a blocked-host rule,
     * and 2 otherwise, including on any exception.
     */
    @Override
    public int handleRequest(Request request, OutputStream outputStream) {
        // Recorded before any check, so even requests that are not filtered suppress a matching
        // history notification in processRequest.
        this.recentRequests.put(request.getUri().toString(), System.currentTimeMillis());
        // This is the only caller of pruning, so an entry can outlive 100 ms until the next
        // request arrives.
        this.pruneRecentRequests();
        if (this.isActive() && this.checkRequestFlags(request)) {
            String path = request.getUri().getPath();
            // path is the request path, compared by prefix with stored authorities.
            if (this.matchesBlockedHost(path)) {
                for (int i = 0; i < blockedPackages.length; ++i) {
                    if (path.contains(blockedPackages[i])) return 1;
                }
            }

            try {
                // With an output stream and no BrowserInfo, a successful fetch writes the body
                // straight back through the proxy.
                if (!this.fetchUrl(request.getUri(), outputStream, null)) return 2;
                return 1;
            } catch (Exception e) {
                return 2;
            }
        } else return 2;
    }

    @Override
    public String getTag() {
        return null;
    }

    /**
     * Returns false when inactive, when neither keyword is present, or when the pattern fails to
     * match. Any exception, including a null hostPattern, also yields false.
     */
    @Override
    public boolean onLogLine(String s) {
        if (!this.isActive()) return false;
        else if (s.indexOf(matchKeywords[0]) == -1 && s.indexOf(matchKeywords[1]) == -1) {
            return false;
        } else {
            try {
                Matcher matcher = this.hostPattern.matcher(s);
                if (!matcher.find()) return false;

                // The matched text is URL-decoded before filtering, and BrowserInfo.findTopBrowser
                // chooses which browser gets redirected.
                return this.fetchUrl(new TargetUrl(Uri.decode(matcher.group(1))), null, BrowserInfo.findTopBrowser(this.context));
            } catch (Exception e) {
                return false;
            }
        }
    }

    public void init(ProgressListener progressListener) {
        for (BrowserInfo browser : BrowserInfo.knownBrowsers) {
            try {
                // A browser counts as installed when getPackageInfo succeeds; a missing package
                // throws and that browser is skipped.
                if (this.context.getPackageManager().getPackageInfo(browser.packageFragment, 0) != null) {
                    BrowserHistoryObserver observer = new BrowserHistoryObserver(this, browser);
                    // notifyForDescendants is true, so changes below each browser's content URI
                    // also reach the observer.
                    this.context.getContentResolver().registerContentObserver(browser.contentUri, true, observer);
                    this.observers.add(observer);

                }
            } catch (Exception e) {
                // browser not installed or provider unavailable
            }
        }

        if (Build.VERSION.SDK_INT >= 21) {
            try {
                this.isUriAvailable(WebFilter.uriVolume);
                this.isUriAvailable(WebFilter.uriFirst);
                this.isUriAvailable(WebFilter.uriPulse);
                // onComplete is reported after the three content queries return.
                if (progressListener != null) {
                    progressListener.onComplete();
                }
            } catch (SecurityException e) {
                if (progressListener != null) {
                    progressListener.onProgress(-1);
                }
            }

        }
    }

    void reapply() {
        // Saved before disabling, because setEnabled(false) clears the field. The method is not
        // synchronized, so another thread can run between the two calls.
        ActionCallback actionCallback = this.callback;
        this.setEnabled(false);
        this.setEnabled(true, actionCallback);

    }

    /**
     * Valid only while enabled, since pacManager is null otherwise.
     */
    String describe() {
        return decodeString(encodedData[49], 183, 1186) + this.pacManager.getPort();
    }

    // Drops requests recorded more than 100 ms ago.
    final void pruneRecentRequests() {
        // Iterating a Collections.synchronizedMap requires holding its lock by hand, or concurrent
        // puts from handleRequest could break the iterator.
        synchronized (this.recentRequests) {
            long currentTimeMillis = System.currentTimeMillis();
            Iterator iterator = this.recentRequests.entrySet().iterator();
            while (iterator.hasNext()) {
                // Example: at now = 1150, an entry stamped 1000 is below 1050 and is removed,
                // while one stamped 1080 stays.
                if ((Long) ((Map.Entry) iterator.next()).getValue() < currentTimeMillis - 100L) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * False when proxySettings was never created.
     */
    private boolean isProxyActive() {
        return this.proxySettings != null && (this.proxySettings.isPrimaryEnabled() || this.proxySettings.isSecondaryEnabled());
    }

    /**
     * True only for a non-null cursor with at least one row; any exception gives false, and the
     * cursor is closed on every path.
     */
    private boolean isUriAvailable(Uri uri) {
        Cursor cursor = null;
        boolean flag = false;
        try {
            cursor = this.context.getContentResolver().query(uri, null, null, null, null);
            flag = cursor != null && cursor.getCount() > 0;
        } catch (Exception e) {
            flag = false;
        } finally {
            StreamUtils.closeQuietly(cursor);
        }
        return flag;
    }

    /**
     * Handlers are added only when the watcher was not running, so repeated calls never register
     * them twice.
     */
    private void syncSettingsWatcher() {
        if (!this.settingsWatcher.isRunning()) {
            this.settingsWatcher.start();
            this.settingsWatcher.addHandler(this.dataStore);
            this.settingsWatcher.addHandler(this);
        }
    }

    /**
     * Handlers are removed in reverse order of addition before the watcher stops.
     */
    private void unsyncSettingsWatcher() {
        if (this.settingsWatcher.isRunning()) {
            this.settingsWatcher.removeHandler(this);
            this.settingsWatcher.removeHandler(this.dataStore);
            this.settingsWatcher.stop();
        }
    }

    /**
     * True if there is no watcher, no proxy settings, or the primary proxy is not connected.
     */
    private boolean isProxyUnavailable() {
        return this.settingsWatcher == null || this.proxySettings == null || !this.proxySettings.isPrimaryConnected();
    }

    final boolean isActive() {
        return this.enabled;
    }

    /**
     * Flag 4 takes precedence over flag 2, and with neither bit set every request passes. The
     * request must be an HttpMessage for the casts to succeed.
     */
    private boolean checkRequestFlags(Request request) {
        if ((this.flags & 4) != 0) {
            // Passes if the first header contains a fixed string, or if a second header contains
            // hostMarker.
            return ((HttpMessage) request).getHeader(decodeString(encodedData[422], encodedData[422] | 0x9e, 239)).contains(decodeString(encodedData[269], 173, 103)) || ((HttpMessage) request).getHeader(decodeString(encodedData[647], keyValue | 0x20, 948)).contains(this.hostMarker);
        } else if ((this.flags & 2) != 0) {
            String header = ((HttpMessage) request).getHeader(decodeString(encodedData[422], encodedData[422] | 0x9e, 239));
            for (String prefix : allowedPrefixes) {
                if (header.startsWith(prefix)) return true;
            }
            return false;
        } else return true;
    }

    /**
     * The prefix always goes first, so the client receives prefixBytes followed by the filter's
     * stream.
     */
    private void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        outputStream.write(prefixBytes);
        StreamUtils2.copy(inputStream, outputStream);
    }

    private void runCommandOn(File file) {
        try {
            Runtime runtime = Runtime.getRuntime();
            // Runs a decoded command with the file's absolute path appended and waits for it to
            // finish; any failure is ignored.
            runtime.exec(new StringBuilder().append(decodeString(encodedData[545], encodedData[545] | 0xac, keyValue | 0x47)).append(file.getAbsolutePath()).toString()).waitFor();
        } catch (Exception e) {
            // ignored
        }
    }

    private void launchBrowser(String s, BrowserInfo browserInfo) {
        // The extra flag is requested only for browsers with kind bit 1 on API 14 and later, on
        // devices not in blockedModels, and never for one specific package.
        if (!modelBlocked && (browserInfo.kind & 1) == 1 && Build.VERSION.SDK_INT >= 14 && !browserInfo.packageFragment.equals(decodeString(encodedData[545], keyValue | 0x20, 492))) {
            // For one package on API 14 and 15, the extra flag is dropped again.
            if (browserInfo.packageFragment.equals(decodeString(encodedData[545], 181, 1107)) && (Build.VERSION.SDK_INT == 15 || Build.VERSION.SDK_INT == 14)) {
                this.startBrowserIntent(s, browserInfo, false);
            } else {
                this.startBrowserIntent(s, browserInfo, true);
            }
        } else {
            this.startBrowserIntent(s, browserInfo, false);
        }

    }

    private void startBrowserIntent(String uri, BrowserInfo browserInfo, boolean flag) {
        Intent intent = new Intent();
        intent.setAction(decodeString(-encodedData[151], 174, 914));
        // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity is
        // started from a non-activity Context.
        intent.addFlags(268435456);
        // Extra launch flags are added only for browsers whose kind has bit 1 set.
        if ((browserInfo.kind & 1) == 1) {
            intent.addFlags(67108864);
            intent.addFlags(1082130436);
            if (flag) {
                intent.addFlags(-4194305);
            }
        }

        Uri data = Uri.parse(uri);
        intent.setDataAndType(data, decodeString(encodedData[9], encodedData[9] | 0xbe, 257));
        // The browser's authority field is used as the activity class name inside its package.
        intent.setClassName(browserInfo.packageFragment, browserInfo.authority);
        intent.putExtra(decodeString(encodedData[545], 166, 821), browserInfo.packageFragment);

        try {
            // Launch failures, such as a missing activity, are swallowed, so callers cannot tell
            // whether the browser opened.
            this.context.startActivity(intent);
        } catch (Exception e) {
            // ignored
        }

    }

    /**
     * Returns true only when a replacement stream was delivered, either written to outputStream or
     * saved and opened in the browser. It returns false for local, excluded, redirected and empty
     * verdicts.
     */
    private boolean fetchUrl(TargetUrl targetUrl, OutputStream outputStream, BrowserInfo browserInfo) throws IOException {
        String localAddress;
        // If the local address cannot be resolved, the local proxy host is used for the comparison
        // instead.
        try {
            localAddress = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            localAddress = ProxySettings.ProxyData.LOCAL.getHost();
        }

        // URLs with protocol id 5, or whose host equals the local address, never reach the filter
        // handler.
        if (targetUrl.getProtocolId() != 5 && !localAddress.equals(targetUrl.getHost())) {
            String url = targetUrl.toString();
            if (ExclusionList.getInstance(this.context).isExcluded(url)) {
                return false;
            } else {
                UpdateSource source = new UpdateSource(url, browserInfo);
                // The handler fills the UpdateSource: a non-null label means a redirect target,
                // and a non-null stream means replacement content.
                this.filterHandler.onRequest(source);
                String redirectUrl = source.getLabel();
                // A redirect opens the target in the browser and still returns false, so
                // processRequest does not clear history for it.
                if (redirectUrl != null) {
                    this.launchBrowser(redirectUrl, browserInfo);
                    return false;
                } else {
                    InputStream content = source.getStream();
                    if (content != null) {
                        try {
                            // The proxy path writes the content directly. The history and log
                            // paths save it to the block page file instead, then open baseUrl so
                            // the local server can serve it.
                            if (outputStream != null) {
                                this.copyStream(content, outputStream);
                            } else {
                                File file = getBlockPage(this.context);
                                File otherFile = new File(this.context.getFilesDir(), decodeString(encodedData[164], 180, 214));
                                byte[] bytes = StreamUtils2.readAll(content);
                                FileUtils2.writeBytes(bytes, file);
                                // The command runs on both the block page and the second file
                                // before the browser is opened.
                                this.runCommandOn(file);
                                this.runCommandOn(otherFile);
                                this.launchBrowser(this.baseUrl, browserInfo);
                            }
                            return true;
                        } finally {
                            content.close();
                        }
                    } else {
                        return false;
                    }
                }
            }
        } else {
            // For local URLs the callback runs only when the URL contains a fixed marker and a
            // callback was supplied on enable.
            String url = targetUrl.toString();
            if (url.contains(decodeString(encodedData[97], encodedData[97] | 0xb2, 837)) && this.callback != null) {
                this.callback.invoke();
            }

            return false;
        }
    }

    /**
     * The block page that fetchUrl writes for a browser; the local server answers baseUrl with it.
     */
    static File getBlockPage(Context context) {
        return new File(context.getFilesDir(), decodeString(encodedData[97], 178, 278));
    }

    /**
     * A null UrlInfo gives false. Verdict 0 gives defaultVerdict, verdicts 1 and 2 are checked
     * against categories, and any other verdict gives false.
     */
    synchronized boolean matchesCategories(UrlInfo urlInfo) {
        if (urlInfo == null) return false;
        else {
            switch (urlInfo.mVerdict) {
                case 0:
                    break;
                case 1:
                case 2:
                    // When extended categories are present, only blockedCategories decides the
                    // result, and no match falls through to defaultVerdict; setBlockedCategories
                    // must have been called first.
                    if (urlInfo.mCategoriesExt != null) {
                        for (UrlCategoryExt categoryExt : urlInfo.mCategoriesExt) {
                            if (this.blockedCategories.contains(categoryExt)) return true;
                        }
                        break;
                    }
                    // Example: mCategories 0b0110 with categoryMask 0b0100 gives 0b0100, which is
                    // non-zero, so the result is true.
                    return (urlInfo.mCategories & this.categoryMask) != 0L;
                default:
                    return false;
            }
        }
        return this.defaultVerdict;
    }

    /**
     * True when the path starts with any stored host; stale entries are not pruned here.
     */
    private boolean matchesBlockedHost(String path) {
        if (!this.recentHosts.isEmpty()) {
            for (BlockedHost blockedHost : this.recentHosts) {
                if (path.startsWith(blockedHost.host)) return true;
            }
        }
        return false;
    }

    // Remembers the host of a blocked URL; entries older than 5 seconds are dropped.
    final void recordBlockedHost(String url) {
        // A malformed URL keeps the whole string as the key instead of its authority.
        try {
            url = (new URL(url)).getAuthority();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        long now;
        // The first entry is added without pruning; later calls first drop entries older than 5000
        // ms.
        if (this.recentHosts.isEmpty()) {
            this.recentHosts.add(new BlockedHost(url, System.currentTimeMillis()));
        } else {
            now = System.currentTimeMillis();
            Iterator<BlockedHost> iterator = this.recentHosts.iterator();

            while (iterator.hasNext()) {
                BlockedHost blockedHost = iterator.next();
                // Example: an entry stamped 1000 is removed at now = 6001, since 5001 exceeds
                // 5000.
                if (now - blockedHost.timestamp > 5000L) {
                    iterator.remove();
                }
            }

            if (!this.recentHosts.isEmpty()) {
                iterator = this.recentHosts.iterator();

                while (iterator.hasNext()) {
                    BlockedHost blockedHost = iterator.next();
                    // A host already covered by a prefix among the remaining entries is not added
                    // a second time.
                    if (url.startsWith(blockedHost.host)) {
                        return;
                    }
                }
            }

            this.recentHosts.add(new BlockedHost(url, now));
        }

    }

    /**
     * Called through checkUrl; any SecurityException is reported as progress -1, and other
     * exceptions are ignored.
     */
    private void processRequest(TargetUrl targetUrl, BrowserInfo browserInfo, HistoryCleaner historyCleaner) {
        if (targetUrl == null) return;
        String url = targetUrl.toString();
        try {
            if (url != null) {
                // A URL the proxy has just handled is consumed once and skipped, so the same page
                // is not filtered twice; this early return also skips onComplete.
                if (this.recentRequests.containsKey(url)) {
                    this.recentRequests.remove(url);
                    return;
                }

                // History is cleared only when fetchUrl delivered a replacement and a cleaner was
                // supplied.
                if (this.fetchUrl(targetUrl, null, browserInfo) && historyCleaner != null) {
                    historyCleaner.removeFromHistory(url);
                }
            }
            if (this.statusCallback != null) this.statusCallback.onComplete();

        } catch (SecurityException securityException) {
            if (this.statusCallback != null) this.statusCallback.onProgress(-1);

        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Listens for two package broadcast actions restricted to one data scheme; receiverRegistered
     * prevents double registration.
     */
    private void registerReceiver() {
        if (!this.receiverRegistered) {
            IntentFilter filter = new IntentFilter(decodeString(-encodedData[151], 165, 578));
            filter.addAction(decodeString(-encodedData[151], 162, keyValue | 0x341));
            filter.addDataScheme(decodeString(encodedData[97], 193, 1192));
            this.context.registerReceiver(this.packageReceiver, filter);
            this.receiverRegistered = true;
        }
    }

    private void unregisterReceiver() {
        if (this.receiverRegistered) {
            this.context.unregisterReceiver(this.packageReceiver);
            this.receiverRegistered = false;
        }
    }

    /**
     * Refreshes one entry's version filter from the installed package; an unknown or uninstalled
     * package is only logged.
     */
    final void updateAppVersion(String packageName) {
        if (this.appEntries != null) {
            try {
                PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(packageName, 0);
                RuleSet ruleSet = this.appEntries.get(packageName);
                if (ruleSet == null) {
                    DebugLog2.logDebug(decodeString(encodedData[537] + 1, keyValue & 0x3e0, 1056));
                } else {
                    ruleSet.setVersionFilter(new VersionString(packageInfo.versionName));
                }
            } catch (PackageManager.NameNotFoundException e) {
                DebugLog2.logDebug(decodeString(-encodedData[487], 169, 1137) + packageName);
            }
        }
    }

    // Accessors used by other classes of this package.
    static void checkUrl(WebFilter filter, TargetUrl targetUrl, BrowserInfo browserInfo, HistoryCleaner historyCleaner) {
        filter.processRequest(targetUrl, browserInfo, historyCleaner);
    }

    /**
     * Goes through matchesCategories, so the call takes this filter's instance lock.
     */
    static boolean access$1800(WebFilter filter, UrlInfo urlInfo) {
        return filter.matchesCategories(urlInfo);
    }

    // Decodes an obfuscated string from encodedData.
    private static String decodeString(int valueKey, int lengthKey, int indexKey) {
        // indexKey picks the start position: 1196 - indexKey, so 1082 starts at 114. valueKey
        // gives the first character as 117 - valueKey.
        int index = 1196 - indexKey;
        int value = 117 - valueKey;
        byte[] data = encodedData;
        // The length is 200 - lengthKey; a lengthKey of 200 or more leaves no room for the first
        // write and throws.
        byte[] result = new byte[200 - lengthKey];
        int last = result.length - 1;
        int position = 0;

        for (; ; ) {
            // Only the low 8 bits of value are stored, so the running value may go negative or
            // past 255 without harm.
            result[position] = (byte) value;
            if (position++ == last) {
                // The deprecated String(byte[], int) constructor with hibyte 0 turns each byte
                // into a character from 0 to 255. The result is interned, so equal decodes share
                // one instance.
                return new String(result, 0).intern();
            }
            // Each later character is the previous one minus the next table byte minus 1, reading
            // consecutive table positions.
            value = value - data[index] - 1;
            index++;
        }
    }
}
