/*
 * Keeps one process-wide pair of proxy endpoints for a web filter: a primary one held by a
 * WifiProxyManager and a secondary one held by a SystemProxyConfig, both built from the Context
 * given when the instance is first created. Callers must create the instance through initialize or
 * the argument-taking getInstance before the no-argument getInstance works. Setters push new host
 * and port values into either object, and start and stop calls are passed on to them. The active
 * port or address comes from the primary when Wi-Fi is enabled and from the secondary otherwise.
 * ProxyData is a small serializable host-and-port value whose host compares without regard to
 * case.
 */
package com.dorrarex.components.webfilter;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.norsavia.internal2.ProxyConfig;
import com.norsavia.internal2.SystemProxyConfig;
import com.norsavia.internal2.WifiProxyManager;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.Locale;

public final class ProxySettings {

    /**
     * Built from the first host and port pair passed at initialization and consulted whenever
     * Wi-Fi is reported enabled.
     */
    private WifiProxyManager primaryProxy;
    /**
     * Built from the second host and port pair; supplies the active port and address whenever
     * Wi-Fi is not enabled.
     */
    private SystemProxyConfig secondaryProxy;

    // singleton stuff
    private static volatile ProxySettings instance;
    /**
     * Kept so that each getActivePort and getActiveAddress call can look up the Wi-Fi system
     * service again.
     */
    private Context context;

    private ProxySettings() {}

    // region: initializations
    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * A null host and port 0 are passed for both endpoints.
     */
    public static void initialize(Context context) {
        initialize(context, null, 0);
    }

    /**
     * The same host and port are given to both the primary and the secondary endpoint.
     */
    public static void initialize(Context context, String host, int port) {
        initialize(context, host, port, host, port);
    }

    public static void initialize(Context context,
                                  String primaryHost, int primaryPort,
                                  String secondaryHost, int secondaryPort) {
        // A second call throws instead of replacing the singleton, so the arguments of the first
        // call stay in effect.
        if (instance != null)
            throw new IllegalStateException(decodeString(decodeTable[57],
                    -decodeTable[14], -decodeTable[15]).intern());
        instance = new ProxySettings(context,
                primaryHost, primaryPort,
                secondaryHost, secondaryPort);
    }

    public static ProxySettings getInstance() {
        // Throws rather than creating the instance, since no Context is available here to build
        // one.
        if (instance == null) {
            byte seed = decodeTable[57];
            throw new IllegalStateException(decodeString(seed, seed, -decodeTable[22]).intern());
        }
        return instance;
    }

    public static ProxySettings getInstance(Context context) {
        return getInstance(context, null, 0, null, 0);
    }

    public static ProxySettings getInstance(Context context,
                                            String primaryHost, int primaryPort,
                                            String secondaryHost, int secondaryPort) {
        // Double-checked locking over the volatile field: the class lock is taken only while no
        // instance exists, and the recheck inside it stops two racing callers from both reaching
        // initialize, which would throw for the second. Once the instance exists, the arguments of
        // later calls are ignored.
        if (!isInitialized()) {
            synchronized (ProxySettings.class) {
                if (!isInitialized()) {
                    initialize(context, primaryHost, primaryPort, secondaryHost, secondaryPort);
                }
            }
        }
        return getInstance();
    }
    // endregion

    // region: constructors
    private ProxySettings(Context context,
                          String wifiHost, int wifiPort,
                          String gprsHost, int gprsPort) {
        this.context = context;
        primaryProxy = new WifiProxyManager(context, wifiHost, wifiPort);
        secondaryProxy = new SystemProxyConfig(context, gprsHost, gprsPort);
    }
    // endregion

    public boolean isPrimaryConnected() {
        return primaryProxy.isProxyEnabled();
    }

    public void setProxy(String wifiHost, int wifiPort, String gprsHost, int gprsPort) {
        ((ProxyConfig) primaryProxy).setProxy(wifiHost, wifiPort);
        ((ProxyConfig) secondaryProxy).setProxy(gprsHost, gprsPort);
    }

    /**
     * Each single-part setter reads the other part back from the same object and passes both to
     * setProxy, so only the named host or port changes.
     */
    public void setPrimaryHost(String host) {
        ((ProxyConfig) primaryProxy).setProxy(host, primaryProxy.getPort());
    }

    public void setPrimaryPort(int port) {
        ((ProxyConfig) primaryProxy).setProxy(primaryProxy.getHost(), port);
    }

    public void setSecondaryHost(String host) {
        ((ProxyConfig) secondaryProxy).setProxy(host, secondaryProxy.getPort());
    }

    public void setSecondaryPort(int port) {
        ((ProxyConfig) secondaryProxy).setProxy(secondaryProxy.getHost(), port);
    }

    public int getActivePort() {
        WifiManager wm = (WifiManager) context.getSystemService(decodeString(-decodeTable[14],
                decodeTable[20], decodeTable[57]).intern());
        // Wi-Fi enabled selects the primary port; any other Wi-Fi state selects the secondary
        // port.
        return wm.isWifiEnabled() ? primaryProxy.getPort() : secondaryProxy.getPort();
    }

    public boolean isPrimaryEnabled() {
        return primaryProxy.isActive();
    }

    public boolean isSecondaryEnabled() {
        return secondaryProxy.isActive();
    }

    /**
     * Each reset method calls start and each apply method calls stop on the matching object; only
     * applySecondary holds this instance's monitor while doing so.
     */
    public void resetSecondary() {
        secondaryProxy.start();
    }

    public synchronized void applySecondary() {
        secondaryProxy.stop();
    }

    public void resetPrimary() {
        primaryProxy.start();
    }

    public void applyPrimary() {
        primaryProxy.stop();
    }

    public InetSocketAddress getActiveAddress() {
        WifiManager wm = (WifiManager) context.getSystemService(decodeString(-decodeTable[14],
                decodeTable[20], decodeTable[57]).intern());
        // Uses the same Wi-Fi test as getActivePort to choose between the two addresses.
        return wm.isWifiEnabled() ? primaryProxy.getAddress() : secondaryProxy.getAddress();
    }

    private static final byte[] decodeTable = {6, -29, -128, -10, -42, -5, -17, -9, 30, -26, -23, -8,
            3, -13, -1, -20, 75, -73, -19, -14, 5, -4, -11, -29, 81, -81, -13, -3, -19, 7, -7,
            -42, -5, -17, -9, 30, -26, -23, -8, 3, -13, -1, -20, 75, -73, -19, -14, 5, -4, -11,
            -29, 81, -81, -13, -3, -19, 3, 0, -19, -5, -25, 13, -7, 59, 6, -5, -11};

    private static int flags = 119;

    // Rebuilds an encoded string: each character is derived from the previous one and a table entry.
    private static String decodeString(int seed, int lengthKey, int indexKey) {
        byte[] table = decodeTable;
        // The output holds 34 - 6 * lengthKey bytes (lengthKey 3 gives 16). The first byte is 39 *
        // seed + 80 truncated to a byte, and table reads begin one past index 63 - 3 * indexKey.
        int lastIndex = 34 - 6 * lengthKey;
        int value = 39 * seed;
        value += 80;
        int position = 0;
        int tableIndex = 63 - 3 * indexKey;
        byte[] out = new byte[lastIndex];
        lastIndex--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (table == null) {
            previous = lastIndex;
            delta = tableIndex;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                out[position] = (byte) value;
                if (position == lastIndex) {
                    // The two-argument String constructor uses 0 as the high byte, so each stored
                    // byte becomes one char from 0 to 255, taken from its unsigned value.
                    return new String(out, 0);
                }
                position++;
                previous = value;
                tableIndex++;
                // Each following byte is the previous value minus this entry minus 8. The entries
                // from index 64 - 3 * indexKey onward are read in order, one for each output byte
                // after the first.
                delta = table[tableIndex];
                emit = false;
                continue;
            }
            value = previous + -delta - 8;
            emit = true;
        }
    }

    /**
     * Immutable host and port value; a null host is stored as an empty string, and that is the
     * case isEmpty reports.
     */
    public static class ProxyData implements Serializable {

        private static final long serialVersionUID = -4740245175154544174L;

        private static final byte[] decodeTable = {34, -127, 35, 3, 7, -7, 4, 0, 4, 0, 5};

        private static int offset = 45;

        // Rebuilds an encoded string: each character is derived from the previous one and a table entry.
        private static String decodeString(int indexKey, int lengthKey, int seed) {
            int position = 0;
            byte[] table = decodeTable;
            // Table reads begin at 4 * indexKey + 3. The output holds 9 - 3 * lengthKey bytes
            // (lengthKey 1 gives 6), and the first byte is 3 * seed + 49.
            int tableIndex = 4 * indexKey;
            tableIndex += 3;
            int value = 3 * seed;
            value += 49;
            int lastIndex = 9 - 3 * lengthKey;
            byte[] out = new byte[lastIndex];
            lastIndex--;
            int previous = 0;
            int delta = 0;
            boolean emit;
            if (table == null) {
                previous = value;
                delta = lastIndex;
                emit = false;
            } else {
                emit = true;
            }
            while (true) {
                if (emit) {
                    out[position] = (byte) value;
                    if (position == lastIndex) {
                        return new String(out, 0);
                    }
                    previous = value;
                    position++;
                    // Unlike the outer decoder, the entry is read at the current index before the
                    // index advances. Each following byte is the previous value plus the entry
                    // minus 2.
                    delta = table[tableIndex];
                    emit = false;
                    continue;
                }
                tableIndex++;
                value = previous + delta - 2;
                emit = true;
            }
        }

        private final String mHost;
        private final int mPort;

        public static final ProxyData LOCAL;
        public static final ProxyData EMPTY;

        static {
            // All three decoder arguments come from the same table entry. The resulting host goes
            // with port 3128 for LOCAL, while EMPTY has an empty host and port 0, so its isEmpty
            // returns true.
            byte key = decodeTable[7];
            String localHost = decodeString(key, key, key).intern();
            LOCAL = new ProxyData(localHost, 3128);
            EMPTY = new ProxyData("", 0);
        }

        public ProxyData(String host, int port) {
            mHost = (host != null) ? host : "";
            mPort = port;
        }

        public String getHost() {
            return mHost;
        }

        public int getPort() {
            return mPort;
        }

        public boolean isEmpty() {
            return mHost.length() == 0;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof ProxyData) {
                ProxyData data = (ProxyData) o;
                // Hosts compare without regard to case; ports must match exactly.
                return mHost.equalsIgnoreCase(data.mHost) && mPort == data.mPort;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // The hashed string is the host lowercased in the default locale followed by the port
            // digits; for example, host "Proxy" with port 8080 gives "proxy8080".
            String s = mHost.toLowerCase(Locale.getDefault()) + mPort;
            return s.hashCode();
        }
    }
}
