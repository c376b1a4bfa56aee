/*
 * Watches which Wi-Fi network the device is connected to and, when it leaves one, records that
 * connection's duration and security details as a pending event that is sent through a native
 * call. Callers poll checkWifiState, which compares the current network with lastConfiguration. On
 * a change or on Wi-Fi being disabled it queues a record built from the previous network's SSID,
 * BSSID and scan capabilities. It then tries to flush the queue, starting a WifiStatsDelayThread
 * when no connected network is available. handleStateIntent sets the transition flag that the next
 * record carries, and the queue is shared under this object's monitor.
 */
package com.norsavia.wifi.impl;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dorrarex.components.utils.annotations.NotObfuscated;
import com.norsavia.internal2.ConfigAccess;
import com.norsavia.internal2.KeywordMatcher;
import com.norsavia.internal2.LicenseManager2;
import com.norsavia.internal2.WifiStatsDelayThread;
import com.norsavia.shared.SdkUtils;
import com.evvania.ksn.locator.ServiceLocator;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

@NotObfuscated
public class WifiStatisticsManager {
    /**
     * Records waiting to be sent: addEvent appends them and flushPendingEvents removes them, and
     * both hold this object's monitor.
     */
    private final List<ConfigAccess> pendingEvents;
    private final SdkUtils.DeviceType deviceType;
    private WifiConfiguration currentConfiguration;
    /**
     * Network seen at the previous check; null means there is no open connection to report.
     */
    private volatile WifiConfiguration lastConfiguration;
    /**
     * Set when a SecurityException occurs while reading connection info; from then on
     * checkWifiState returns at once, and no shown code clears it.
     */
    private volatile boolean securityDenied;
    /**
     * Set by handleStateIntent and copied into the next record that reportLastConnection builds.
     */
    private boolean wifiTransitioning;
    private String bssid;
    private String ssid;
    /**
     * Capabilities string of the scan result whose BSSID matches the current BSSID, or empty when
     * none matches.
     */
    private String capabilities = "";
    /**
     * Time in elapsedRealtime when tracking of the current connection began; it is the base for
     * the reported duration.
     */
    private long lastCheckTime;

    private static final byte[] stringTable = {
            35,
            -7,
            78,
            5,
            54,
            -60,
            7,
            83,
            -84,
            -6,
            2,
            5,
            12,
            -1,
            0,
            -9,
            -2,
            17,
            -11,
            13,
            -13,
            11,
            5,
            1,
            -19,
            19,
            1,
            -2,
            -57,
            24,
            -24,
            59,
            -14,
            -3,
            3
    };

    private static int stringKey = 180;


    // Decodes a string from the encoded table
    private static String decodeString(int index, final int key, int cipher) {
        cipher += 4;
        index += 40;
        final byte[] table = stringTable;
        int counter = 0;
        int pos = 32 - key;
        byte[] buffer = new byte[cipher];
        cipher--;
        int prev = 0;
        int token = 0;
        boolean predicate;
        if (table == null) {
            prev = index;
            token = pos;
            predicate = false;
        } else {
            predicate = true;
        }
        while (true) {
            if (predicate) {
                buffer[counter] = (byte) index;
                if (counter == cipher) {
                    return new String(buffer, 0).intern();
                }
                prev = index;
                counter++;
                token = table[pos];
                predicate = false;
                continue;
            }
            pos++;
            index = prev + token;
            predicate = true;
        }
    }

    /**
     * Takes a snapshot of the current connection so that the first checkWifiState call compares
     * against it and does not report it as a change.
     */
    public WifiStatisticsManager(Context context) {
        deviceType = SdkUtils.getDeviceType(context);
        pendingEvents = new ArrayList<ConfigAccess>();
        updateConnectionInfo(context);
        lastConfiguration = currentConfiguration;
        lastCheckTime = SystemClock.elapsedRealtime();
    }

    /**
     * Needs a non-null config because its allowedKeyManagement is read; reportLastConnection, the
     * only caller, passes lastConfiguration only after checking it for null.
     */
    private void addEvent(String ssid, String bssid, String capabilities,
                          WifiConfiguration config, int duration, boolean wifiTransition) {
        final ConfigAccess access = new ConfigAccess(null);
        // One matcher over the capabilities string feeds the security, status, cipher and network
        // classifiers below.
        final KeywordMatcher matcher = new KeywordMatcher(capabilities);
        ConfigAccess.setTitle(access, normalizeSsid(ssid));
        if (bssid == null) {
            bssid = "";
        } else {
            bssid = bssid.replaceAll(decodeString(51, stringKey & 0xf, stringTable[23]), "");
        }
        ConfigAccess.setSummary(access, bssid);
        ConfigAccess.setEnabled(access, wifiTransition);
        ConfigAccess.setVisible(access, false);
        ConfigAccess.setWidth(access, duration);
        ConfigAccess.setDeviceType(access, this.deviceType);
        ConfigAccess.setHeight(access, getSecurityType(config, matcher));
        ConfigAccess.setLimit(access, getStatusFlags(matcher));
        ConfigAccess.setOffset(access, getKeyManagementMask(config.allowedKeyManagement));
        ConfigAccess.setDelay(access, getCipherType(matcher));
        ConfigAccess.setTimeout(access, getNetworkType(matcher));
        // Holds the same monitor as flushPendingEvents, so a record is never added while the queue
        // is being iterated.
        synchronized (this) {
            pendingEvents.add(access);
        }
    }

    /**
     * Clears the configuration and capabilities first, so a SecurityException leaves them empty;
     * ssid and bssid keep their old values if findCurrentConfiguration throws.
     */
    private void updateConnectionInfo(Context context) {
        this.currentConfiguration = null;
        this.capabilities = "";
        WifiManager wifiManager = (WifiManager) context.getSystemService(decodeString(stringTable[2] + 1, stringTable[14], stringTable[14]));
        try {
            this.currentConfiguration = findCurrentConfiguration(context);
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            List<ScanResult> results = wifiManager.getScanResults();
            if (connectionInfo != null) {
                this.bssid = connectionInfo.getBSSID();
                this.ssid = connectionInfo.getSSID();
            } else {
                this.ssid = null;
                this.bssid = null;
            }
            if (results != null) {
                for (ScanResult result : results) {
                    // The first scan result with the same BSSID wins; a null bssid matches only a
                    // result with a null BSSID.
                    if (TextUtils.equals(result.BSSID, bssid)) {
                        capabilities = result.capabilities;
                        break;
                    }
                }

            }
        } catch (SecurityException ignored) {
            securityDenied = true;
        }
    }

    private WifiConfiguration findCurrentConfiguration(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(decodeString(stringTable[2] + 1, stringTable[14], stringTable[14]));
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks != null) {
            for (WifiConfiguration config : configuredNetworks) {
                // Status 0 is WifiConfiguration.Status.CURRENT; the first such network is taken.
                if (config.status == 0) {
                    return config;
                }
            }
        }
        return null;
    }

    /**
     * Sends and removes queued records in order, checking connectivity again before each one;
     * returns false at the first check without a connected active network, leaving the rest
     * queued. Returns true when the queue empties, or when context or the ConnectivityManager is
     * null.
     */
    private synchronized boolean flushPendingEvents(Context context) {
        if (context != null) {
            final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(decodeString(stringTable[31], stringKey & 0x5f, stringTable[6] + 1));
            if (connectivityManager != null) {
                for (final Iterator<ConfigAccess> iterator = pendingEvents.iterator(); iterator.hasNext(); ) {
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    if ((networkInfo != null) && (networkInfo.isConnected())) {
                        final ConfigAccess access = iterator.next();
                        sendEvent(access);
                        iterator.remove();
                    } else {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private void reportLastConnection() {
        if (lastConfiguration != null) {
            // Whole minutes, truncated: for example, 150000 ms elapsed gives 2.
            int duration = (int) ((SystemClock.elapsedRealtime() - lastCheckTime) / (TimeUnit.MINUTES.toMillis(1)));
            // ssid, bssid and capabilities still describe the network being left, because
            // checkWifiState refreshes them only after this report.
            addEvent(ssid, bssid, capabilities, lastConfiguration, duration, wifiTransitioning);
        }
    }

    public void checkWifiState(Context context) {
        if (!LicenseManager2.getInstance().isEnabled() || securityDenied) {
            return;
        }
        if (context == null) {
            return;
        }
        final WifiManager wifiManager = (WifiManager) context.getSystemService(decodeString(stringTable[2] + 1, stringTable[14], stringTable[14]));
        if (wifiManager != null) {
            final int wifistate = wifiManager.getWifiState();
            // 3 and 2 are WIFI_STATE_ENABLED and WIFI_STATE_ENABLING.
            if ((wifistate == 3) || (wifistate == 2)) {
                WifiConfiguration config = findCurrentConfiguration(context);
                final String newSsid = (config == null) ? "" : config.SSID;
                final String lastSsid = (lastConfiguration == null) ? "" : lastConfiguration.SSID;
                // A missing configuration counts as SSID "", so a first connection after none has
                // an empty lastSsid and produces no report.
                if (!lastSsid.equals(newSsid)) {
                    if (!lastSsid.isEmpty()) {
                        reportLastConnection();
                    }
                    updateConnectionInfo(context);
                    lastCheckTime = SystemClock.elapsedRealtime();
                }
                // Runs on every enabled pass; when the SSID is unchanged, currentConfiguration is
                // still the one found at the last refresh.
                lastConfiguration = currentConfiguration;
            } else if (((wifistate == 1) || (wifistate == 0)) && (lastConfiguration != null)) {
                reportLastConnection();
                lastConfiguration = null;
                currentConfiguration = null;
            }
        }
        // Runs on every call that passes the early checks, even when nothing was queued this time;
        // when it fails, a delay thread is started with this manager and context.
        if (!flushPendingEvents(context)) {
            WifiStatsDelayThread delayThread = new WifiStatsDelayThread(this, context);
            delayThread.start();
        }
    }

    public void handleStateIntent(final Intent intent) {
        // A missing extra gives -1, which counts as not transitioning.
        final int state = intent.getIntExtra(decodeString(75, -stringTable[15], stringTable[10]), -1);
        wifiTransitioning = (state == 2) || (state == 5);
    }

    private void sendEvent(ConfigAccess access) {
        // Arguments must keep the native send parameter order; the device type travels as its enum
        // ordinal.
        send(ConfigAccess.getTitle(access),
                ConfigAccess.getSummary(access),
                ConfigAccess.isEnabled(access),
                ConfigAccess.isVisible(access),
                ConfigAccess.getWidth(access),
                ConfigAccess.getDeviceType(access).ordinal(),
                ConfigAccess.getHeight(access),
                ConfigAccess.getLimit(access),
                ConfigAccess.getOffset(access),
                ConfigAccess.getDelay(access),
                ConfigAccess.getTimeout(access),
                ServiceLocator.getInstance().getHandle());
    }

    private native boolean send(String ssid,
                                String bssid,
                                boolean wifiTransition,
                                boolean numNetworks,
                                int duration,
                                int deviceType,
                                int securityType,
                                int statusFlags,
                                int keyMgmtMask,
                                int cipherType,
                                int networkType,
                                int pid);

    /**
     * Checks run in order of precedence: containsSecond, or containsFourth together with
     * containsFirst, gives 4 before the containsFourth-only case can give 1. 128 comes only from
     * the configuration's key management, and 2 is the fallback.
     */
    private static int getSecurityType(WifiConfiguration config, KeywordMatcher matcher) {
        if ((matcher.containsSecond) || (matcher.containsFourth && matcher.containsFirst)) {
            return 4;
        }
        if ((matcher.containsFourth) || (matcher.containsThird))
            return 1;
        if (isSecured(config)) {
            return 128;
        }
        return 2;
    }

    static boolean isSecured(WifiConfiguration config) {
        int mask = getKeyManagementMask(config.allowedKeyManagement);
        // NONE alone gives mask 2, which counts as unsecured unless the first WEP key is set.
        return ((mask & 0x1) != 0) || ((mask & 0x4) != 0) || ((mask & 0x8) != 0) || (config.wepKeys[0] != null);
    }

    /**
     * Maps KeyMgmt bits to flags: IEEE8021X (3) gives 1, NONE (0) gives 2, WPA_EAP (2) gives 4 and
     * WPA_PSK (1) gives 8. A null or empty set gives 128; for example, WPA_PSK alone gives 8.
     */
    private static int getKeyManagementMask(BitSet keys) {
        int mask = 0;
        if (keys != null) {
            if (keys.get(3))
                mask |= 1;
            if (keys.get(0))
                mask |= 2;
            if (keys.get(2))
                mask |= 4;
            if (keys.get(1)) {
                mask |= 8;
            }
        }
        if (mask == 0) {
            mask = 128;
        }
        return mask;
    }

    private static int getNetworkType(KeywordMatcher matcher) {
        if (matcher.containsFifth) {
            return 1;
        }
        if (matcher.containsFourth) {
            return 2;
        }
        return 128;
    }

    /**
     * Without containsFourth the result is 2. Otherwise containsSixth adds 1 and containsSeventh
     * adds 4, so both give 5, and neither gives 128.
     */
    private static int getCipherType(KeywordMatcher matcher) {
        if (!matcher.containsFourth) {
            return 2;
        }
        int mask = 0;
        if (matcher.containsSixth)
            mask |= 1;
        if (matcher.containsSeventh)
            mask |= 4;
        if (mask == 0) {
            mask = 128;
        }
        return mask;
    }

    /**
     * containsSecond sets both 4 and 8; for example, with containsSixth as well the result is 13,
     * and with no flags it is 128.
     */
    private static int getStatusFlags(KeywordMatcher matcher) {
        int mask = 0;
        if (matcher.containsSixth)
            mask |= 1;
        if (matcher.containsSeventh)
            mask |= 2;
        if (matcher.containsSecond)
            mask |= 1 << 3 | 1 << 2;
        if (mask == 0) {
            mask = 128;
        }
        return mask;
    }

    /**
     * A null SSID becomes ""; otherwise every match of the table-built pattern is removed.
     */
    private static String normalizeSsid(String ssid) {
        if (ssid == null) {
            return "";
        }
        return ssid.replaceAll(decodeString(stringTable[14], stringTable[14]|28, stringTable[3]), "");
    }

    /**
     * Static entry point that gives callers outside this class access to the private synchronized
     * flush.
     */
    public static boolean flushPendingEventsOf(WifiStatisticsManager manager, Context context) {
        return manager.flushPendingEvents(context);
    }

}
