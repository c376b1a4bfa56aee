/*
 * Points the device's system-settings proxy and the proxy of the current Wi-Fi configuration at
 * proxyData, and later puts back the values it displaced. start registers a settings observer,
 * reads the settings proxy, and on SDK 14 or later rewrites the current Wi-Fi configuration
 * through reflection on its hidden proxy fields, reconnecting when something changed. Each
 * displaced proxy is saved in the store, keyed by SSID or by a decoded settings key, so that
 * restore can reapply it per network. The receivers and the observer are held in fields that are
 * nulled when unregistered.
 */
package com.norsavia.internal2;

import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.dorrarex.components.webfilter.ProxySettings;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class WifiProxyManager extends ProxyConfig {

    private static final byte[] encodedStrings = {25, -48, 41, -15, 12, 0, -4, -32, 34, -3, 9, 1, 54, -60, 7, 83, -84, -6, 2, 5, 29, 34, 17, -11, 6, -1, -34, 29, 10, 1, -15, 9, -9, 13, 13, -10, 14, -3, -6, -5, -54, 64, -9, 15, -70, 73, -14, -3, 3, -59, 37, 1, -19, 19, -15, 26, -28, 5, -7, 13, -7, -2, 10, -5, 12, -1, 0, -9, -2, 17, -11, 13, -13, 11, 5, -37, 39, 4, 1, -14, -3, 3, -10, 9, 12, 0, -4, -17, 17, -1, 3, 2, -13, 12, -8, -40, -27, 85, -14, -3, 3, -10, 9, 12, 0, -4, -17, 17, 2, -3, 9, 1, -87, -21, 11, 9, -16, -3, 5, -3, -27, 34, -3, 1, -11, 13, 2, -11, -4, 14, -29, 31, 3, 2, 37, -11, 12, 3, 0, -13, -2, 17, -84, 87, -14, -3, 3, -73, 78, -9, 15, 3, -8, 3, -7, -49, -26, 12, -1, 0, -9, -2, 17, -37, 44, 0, -4, -32, 34, -3, 9, 1, -13, 12, -8, 34, -3, 9, 1, -38, 18, 15, 0, -11, 5, -7, 12, -57, -26, 85, -5, -12, -3, 19, -15, -14, 18, -3, 3, -25, 34, -3, 9, 1, -38, 18, 15, 0, -11, 5, -7, 12, -50, 47, -7, -56, 3, -12, 1, -9, 69, 9, -10, -36, 39, -45, 44, -1, -8, 3, -2, 14, -3, -17, 19, -11, 6, -1, -14, -3, 3, -10, 9, 12, 0, -4, -17, 17, 2, -3, 9, 1, 13, -10, 14, -3, -6, -5, -54, 64, -9, 15, -70, 53, 12, -1, 0, -64, 21, 12, -1, 0, -9, -2, 17, -11, 13, -13, 11, 5, 6, -28, 5, -7, 13, -7, -2, 2, -3, 9, 1, -38, 18, 15, 0, -11, 5, -7, 12, -14, -3, 3};
    private static int seed = 112;
    private ConnectivityReceiver wifiStateReceiver;
    private NetworkConnectionReceiver networkReceiver;
    private ContentObserver settingsObserver;
    /**
     * Set when the settings query finds a row or when the state receiver is registered, and
     * cleared on failures in applyWifiProxy. syncProxySettings does nothing while it is false.
     */
    private boolean proxyEnabled;

    public static boolean isWifiConnected(NetworkInfo networkInfo) {
        return networkInfo != null && networkInfo.isConnectedOrConnecting() && networkInfo.getType() == 1;
    }

    /**
     * Matches the current connection to a saved configuration by SSID only, and the first match
     * wins. Returns null when there is no connection info, no saved list or no match.
     */
    private static WifiConfiguration findConfiguredWifi(WifiManager wifiManager) {
        WifiConfiguration result = null;
        WifiInfo wi = wifiManager.getConnectionInfo();
        if (wi == null) {
            return result;
        }
        List<WifiConfiguration> wifiConfigList = wifiManager.getConfiguredNetworks();
        if (wifiConfigList == null) {
            return result;
        }
        for (WifiConfiguration wifiConfiguration : wifiConfigList) {
            if (ssidMatches(wifiConfiguration.SSID, wi.getSSID())) {
                result = wifiConfiguration;
                break;
            }
        }
        return result;
    }

    /**
     * Both SSIDs have every match of one decoded pattern removed before the comparison, so values
     * differing only in those characters compare equal. A null configured SSID never matches.
     */
    private static boolean ssidMatches(String configSSID, String candidateSSID) {
        if (configSSID != null) {
            configSSID = configSSID.replaceAll(decodeString(encodedStrings[77], encodedStrings[14], -encodedStrings[95]), "");
        }
        if (candidateSSID != null) {
            candidateSSID = candidateSSID.replaceAll(decodeString(encodedStrings[77], encodedStrings[14], -encodedStrings[95]), "");
        }
        return configSSID != null && configSSID.equals(candidateSSID);
    }

    public WifiProxyManager(Context context, String host, int port) {
        super(context, host, port);
    }

    public boolean isProxyEnabled() {
        return proxyEnabled;
    }

    /**
     * The order matters. Any pending network receiver is dropped first, and the observer is
     * registered only once. The settings proxy is read before applyWifiProxy so that proxyEnabled
     * and proxyAddress already reflect it. active is set even below SDK 14, where Wi-Fi is left
     * untouched.
     */
    public void start() {
        unregisterNetworkReceiver();
        if (settingsObserver == null) {
            settingsObserver = new SettingsObserver(this);
            context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);
        }
        loadProxyFromSettings(context.getContentResolver());
        if (Build.VERSION.SDK_INT >= 14) {
            applyWifiProxy();
        }
        active = true;
    }

    private void loadProxyFromSettings(ContentResolver resolver) {
        Cursor c = null;
        try {
            // Any row matching the decoded selection counts as a proxy being present in settings.
            // Any exception, including a null cursor failing at moveToFirst, is logged, and the
            // stored entry below is still consulted.
            c = resolver.query(Settings.System.CONTENT_URI, new String[]{decodeString(-encodedStrings[49], -encodedStrings[187], encodedStrings[213] - 1), decodeString(encodedStrings[45] + 1, 167, -encodedStrings[225]), decodeString(encodedStrings[15] - 1, seed - 4, encodedStrings[164])}, decodeString(encodedStrings[45] + 1, encodedStrings[143], -encodedStrings[96]), null, null);
            if (c.moveToFirst()) {
                proxyEnabled = true;
                ProxySettings.ProxyData updated = syncProxySettings(resolver, proxyData);
                // The displaced settings proxy is remembered only if it is non-empty and is not
                // LOCAL's host. This keeps a leftover local value from overwriting the real
                // original.
                if (!(updated.isEmpty() || updated.getHost().equals(ProxySettings.ProxyData.LOCAL.getHost()))) {
                    store.putProxy(decodeString(encodedStrings[15], 233, encodedStrings[8]), updated.getHost(), updated.getPort()).save();
                }
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        } finally {
            StreamUtils.closeQuietly(c);
        }
        // Whatever is stored under that key, whether written now or on an earlier run, becomes
        // proxyAddress. An empty entry leaves proxyAddress as it was.
        ProxySettings.ProxyData stored = store.getProxy(decodeString(encodedStrings[15], 233, encodedStrings[8]));
        if (!stored.isEmpty()) {
            proxyAddress = new InetSocketAddress(stored.getHost(), stored.getPort());
        }
    }

    // Reads the proxy from the system settings and writes the expected one back if they differ.
    ProxySettings.ProxyData syncProxySettings(ContentResolver resolver, ProxySettings.ProxyData expectedProxy) {
        // Returns the values found before any write, or EMPTY when no host is set. A missing or
        // non-numeric port makes parseInt throw into the empty catch, leaving actualProxy null, so
        // nothing is written. Example: settings hold host h with port 8080 and expectedProxy is
        // LOCAL; both keys are overwritten with LOCAL's values and h:8080 is returned. restore
        // passes the stored original instead, which turns this same code into the undo.
        ProxySettings.ProxyData actualProxy = null;
        if (proxyEnabled) {
            try {
                String host = Settings.System.getString(resolver, decodeString(encodedStrings[15], 233, encodedStrings[8]));
                if (host != null) {
                    actualProxy = new ProxySettings.ProxyData(host, Integer.parseInt(Settings.System.getString(resolver, decodeString(encodedStrings[15], encodedStrings[45] + 1, encodedStrings[8] + 1))));
                }
            } catch (Exception e) {
            }
            if (actualProxy != null && !actualProxy.equals(expectedProxy)) {
                Settings.System.putString(resolver, decodeString(encodedStrings[15], 233, encodedStrings[8]), expectedProxy.getHost());
                Settings.System.putString(resolver, decodeString(encodedStrings[15], encodedStrings[45] + 1, encodedStrings[8] + 1), String.valueOf(expectedProxy.getPort()));
            }
        }
        return actualProxy == null ? ProxySettings.ProxyData.EMPTY : actualProxy;
    }

    /**
     * Registers the state receiver before anything else, which also sets proxyEnabled. If no saved
     * configuration matches the current connection while some network is active, proxyEnabled is
     * cleared again. Any reflection failure clears proxyEnabled and unregisters the receiver.
     * saveConfiguration runs on every path, including the early return, but the debug line at the
     * end is skipped by that return.
     */
    final synchronized void applyWifiProxy() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(decodeString(encodedStrings[15], 294, -encodedStrings[225]));
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(decodeString(encodedStrings[41] - 1, -encodedStrings[49], encodedStrings[50]))).getActiveNetworkInfo();
        WifiConfiguration conf = findConfiguredWifi(wifiManager);
        try {
            registerWifiStateReceiver();
            if (conf == null) {
                if (networkInfo != null) {
                    proxyEnabled = false;
                }
                return;
            }
            boolean needReconnect = applyProxyToConfig(conf, proxyData);
            if (needReconnect) {
                // A -1 from updateNetwork is only logged with the configuration, and the reconnect
                // below still runs.
                if (wifiManager.updateNetwork(conf) == -1) {
                    Log.e(getClass().getSimpleName().toString(), decodeString(encodedStrings[50], 129, encodedStrings[0]) + conf.toString());
                }
                // Reconnects only while isWifiConnected holds. reconnectWifi unregisters the state
                // receiver first, so the receiver is registered again right afterwards.
                if (isWifiConnected(networkInfo)) {
                    reconnectWifi(wifiManager, conf);
                    registerWifiStateReceiver();
                }
            }
        } catch (Exception e) {
            proxyEnabled = false;
            unregisterWifiStateReceiver();
            e.printStackTrace();
        } finally {
            wifiManager.saveConfiguration();
        }
        DebugLog.debug(decodeString(encodedStrings[164], 170, encodedStrings[5]));
    }

    /**
     * Does nothing while the field is non-null. Registering also sets proxyEnabled, which lets
     * syncProxySettings act even when the settings query found no row.
     */
    private void registerWifiStateReceiver() {
        if (wifiStateReceiver == null) {
            IntentFilter localIntentFilter = new IntentFilter();
            localIntentFilter.addAction(decodeString(61, seed | 0x87, encodedStrings[33]));
            wifiStateReceiver = new ConnectivityReceiver(this);
            context.registerReceiver(wifiStateReceiver, localIntentFilter);
            proxyEnabled = true;
        }
    }

    // Sets the proxy on the Wi-Fi configuration through its hidden fields; returns whether anything changed.
    private boolean applyProxyToConfig(WifiConfiguration conf, ProxySettings.ProxyData newProxy) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException, InstantiationException, InvocationTargetException, ClassNotFoundException {
        // Finds, by SDK level, three things: the object holding the proxy-settings enum field, the
        // object holding the proxy field, and that proxy field itself. Up to 19, the enum is on
        // the configuration and the proxy is one field hop away. Above 19, the enum is on an
        // object read from a configuration field; only at exactly 20 is the proxy one more hop
        // from that object.
        Field proxyFieldRef;
        Object proxySettingsOwner;
        Field proxySettings;
        Object linkPropertiesRef;
        if (Build.VERSION.SDK_INT <= 19) {
            proxySettingsOwner = conf;
            proxySettings = WifiConfiguration.class.getDeclaredField(decodeString(76, 282, -encodedStrings[223]));
            linkPropertiesRef = getFieldValue(proxySettingsOwner.getClass(), decodeString(encodedStrings[45] - 1, seed, encodedStrings[8] + 1), proxySettingsOwner);
            proxyFieldRef = linkPropertiesRef.getClass().getDeclaredField(decodeString(encodedStrings[45], 158, encodedStrings[76]));
        } else {
            Field f = WifiConfiguration.class.getDeclaredField(decodeString(encodedStrings[45], 218, encodedStrings[8] - 1));
            f.setAccessible(true);
            proxySettingsOwner = f.get(conf);
            proxySettings = proxySettingsOwner.getClass().getDeclaredField(decodeString(76, 282, -encodedStrings[223]));
            if (Build.VERSION.SDK_INT == 20) {
                linkPropertiesRef = getFieldValue(proxySettingsOwner.getClass(), decodeString(encodedStrings[45] - 1, seed, encodedStrings[8] + 1), proxySettingsOwner);
                proxyFieldRef = linkPropertiesRef.getClass().getDeclaredField(decodeString(encodedStrings[45], 158, encodedStrings[76]));
            } else {
                linkPropertiesRef = proxySettingsOwner;
                proxyFieldRef = linkPropertiesRef.getClass().getDeclaredField(decodeString(encodedStrings[220] - 1, encodedStrings[25], -encodedStrings[95]));
            }
        }
        boolean changed = false;
        proxySettings.setAccessible(true);
        // j selects the enum constant by ordinal: 0 for an empty host and 1 otherwise. The order
        // in which the enum is declared therefore decides which mode gets written.
        int j = TextUtils.isEmpty(newProxy.getHost()) ? 0 : 1;
        Object currentProxySettings = proxySettings.get(proxySettingsOwner);
        Object newProxySettings = proxySettings.getType().getEnumConstants()[j];
        Object currentProxy = getFieldValue(proxyFieldRef, linkPropertiesRef);
        // changed becomes true only when a value really differs. An already matching configuration
        // returns false, so callers skip updateNetwork and the reconnect.
        if (!newProxySettings.equals(currentProxySettings)) {
            proxySettings.set(proxySettingsOwner, newProxySettings);
            changed = true;
        }
        // For an empty target host, the proxy object is cleared and the stored entry for the SSID
        // is removed. This is how reapplying consumes an empty entry saved earlier.
        if (j == 0) {
            proxyFieldRef.set(linkPropertiesRef, null);
            store.removeProxy(conf.SSID).save();
        } else if (currentProxy == null) {
            Constructor proxyConstructor = proxyFieldRef.getType().getConstructor(new Class[]{String.class, Integer.TYPE, String.class});
            proxyFieldRef.set(linkPropertiesRef, proxyConstructor.newInstance(new Object[]{newProxy.getHost(), Integer.valueOf(newProxy.getPort()), ""}));
            store.putProxy(conf.SSID, "", 0).save();
            changed = true;
        } else {
            Field proxyHostRef = currentProxy.getClass().getDeclaredField(decodeString(encodedStrings[45], -encodedStrings[44], encodedStrings[164]));
            Field proxyPortRef = currentProxy.getClass().getDeclaredField(decodeString(encodedStrings[45], encodedStrings[45] | 52, encodedStrings[164]));
            proxyHostRef.setAccessible(true);
            proxyPortRef.setAccessible(true);
            String currentProxyHost = (String) getFieldValue(proxyHostRef, currentProxy);
            int currentProxyPort = ((Integer) getFieldValue(proxyPortRef, currentProxy)).intValue();
            if (!currentProxyHost.equals(newProxy.getHost()) || currentProxyPort != newProxy.getPort()) {
                proxyHostRef.set(currentProxy, newProxy.getHost());
                proxyPortRef.set(currentProxy, Integer.valueOf(newProxy.getPort()));
                changed = true;
            }
            // The host and port read before overwriting are kept per SSID and become proxyAddress,
            // unless the host was already LOCAL's. Example: the configuration had proxy.x:3128 and
            // newProxy is LOCAL; the fields are overwritten, changed is true, and proxy.x:3128 is
            // saved under the SSID.
            if (!currentProxyHost.equals(ProxySettings.ProxyData.LOCAL.getHost())) {
                store.putProxy(conf.SSID, currentProxyHost, currentProxyPort).save();
                proxyAddress = new InetSocketAddress(currentProxyHost, currentProxyPort);
            }
        }
        return changed;
    }

    /**
     * Disconnects first. On SDK 17 or later it looks up a decoded WifiManager method that takes a
     * configuration and a nested listener type, and calls it with a null listener. Any Throwable
     * there, or a lower SDK, falls back to reconnect.
     */
    private void reconnectWifi(WifiManager wm, WifiConfiguration wc) {
        unregisterWifiStateReceiver();
        wm.disconnect();
        boolean isModified = false;
        if (Build.VERSION.SDK_INT >= 17) {
            try {
                Method forcedConnect = WifiManager.class.getMethod(decodeString(encodedStrings[41] - 1, 152, encodedStrings[2] + 1), new Class[]{WifiConfiguration.class, Class.forName(WifiManager.class.getName() + decodeString(encodedStrings[5], encodedStrings[43], encodedStrings[8]))});
                forcedConnect.invoke(wm, new Object[]{wc, null});
                isModified = true;
            } catch (Throwable th) {
            }
        }
        if (!isModified) {
            wm.reconnect();
        }
    }

    public void stop() {
        restore(true);
    }

    /**
     * The observer is removed first, so the following settings write is not answered by a sync
     * back to proxyData. That write restores the stored original, but only while proxyEnabled is
     * true. With Wi-Fi on, the stored proxies are reapplied at once. With Wi-Fi off and
     * enableWifiIfDisabled set, Wi-Fi is switched on and polled up to five times, one second
     * apart, until getWifiState returns 3; the proxies are then reapplied, and Wi-Fi is switched
     * off again only if this call turned it on. Otherwise a network receiver defers the reapply.
     */
    public synchronized void restore(boolean enableWifiIfDisabled) {
        if (settingsObserver != null) {
            context.getContentResolver().unregisterContentObserver(settingsObserver);
            settingsObserver = null;
        }
        syncProxySettings(context.getContentResolver(), store.getProxy(decodeString(encodedStrings[15], 233, encodedStrings[8])));
        if (Build.VERSION.SDK_INT >= 14) {
            unregisterWifiStateReceiver();
            WifiManager wifiManager = (WifiManager) context.getSystemService(decodeString(encodedStrings[15], 294, -encodedStrings[225]));
            if (wifiManager.isWifiEnabled()) {
                reapplyProxyToWifi();
            } else if (enableWifiIfDisabled) {
                try {
                    boolean wifiEnabledOnlyForProxy = wifiManager.setWifiEnabled(true);
                    if (wifiEnabledOnlyForProxy) {
                        int i = 0;
                        while (i++ < 5 && wifiManager.getWifiState() != 3) {
                            try {
                                TimeUnit.SECONDS.sleep(1);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    reapplyProxyToWifi();
                    if (wifiEnabledOnlyForProxy) {
                        wifiManager.setWifiEnabled(false);
                    }
                } catch (SecurityException e2) {
                    e2.printStackTrace();
                }
            } else {
                registerNetworkReceiver();
            }
        }
    }

    private void unregisterWifiStateReceiver() {
        if (wifiStateReceiver != null) {
            context.unregisterReceiver(wifiStateReceiver);
            wifiStateReceiver = null;
        }
    }

    /**
     * Called from start and from NetworkConnectionReceiver. Nulling the field makes a second call
     * do nothing.
     */
    final void unregisterNetworkReceiver() {
        if (networkReceiver != null) {
            context.unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    private void registerNetworkReceiver() {
        networkReceiver = new NetworkConnectionReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(decodeString(61, encodedStrings[20], encodedStrings[20] & 118));
        context.registerReceiver(networkReceiver, filter);
    }

    /**
     * Applies the store entry to every saved configuration that has one, and pushes each changed
     * configuration with updateNetwork. A failure on one network is printed and the loop goes on.
     * Only the first changed configuration that matches the current connection is reconnected,
     * after saveConfiguration, so each call reconnects at most once.
     */
    final void reapplyProxyToWifi() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(decodeString(encodedStrings[15], 294, -encodedStrings[225]));
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        WifiConfiguration primaryWifiConf = null;
        List<WifiConfiguration> wifiConfList = wifiManager.getConfiguredNetworks();
        if (wifiConfList != null) {
            for (WifiConfiguration conf : wifiConfList) {
                try {
                    ProxySettings.ProxyData networkProxy = store.findProxy(conf.SSID);
                    if (networkProxy != null) {
                        if (applyProxyToConfig(conf, networkProxy)) {
                            wifiManager.updateNetwork(conf);
                            if (primaryWifiConf == null && wifiInfo != null && ssidMatches(conf.SSID, wifiInfo.getSSID())) {
                                primaryWifiConf = conf;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            wifiManager.saveConfiguration();
        }
        if (primaryWifiConf != null) {
            reconnectWifi(wifiManager, primaryWifiConf);
        }
    }

    /**
     * Makes the field accessible on every call before reading it. The overload below resolves the
     * name with getDeclaredField, so only fields declared on that exact class are found, not
     * inherited ones.
     */
    private Object getFieldValue(Field field, Object target) throws IllegalArgumentException, IllegalAccessException {
        field.setAccessible(true);
        return field.get(target);
    }

    private Object getFieldValue(Class<?> clazz, String fieldName, Object target) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException {
        return getFieldValue(clazz.getDeclaredField(fieldName), target);
    }

    // Decodes an obfuscated string from the byte table.
    private static String decodeString(int first, int second, int third) {
        // The output length is 49 minus third, and the table is read from index second + 5 onward.
        // Each character adds the next table byte to a running value that starts at first + 36.
        // The result is interned, so repeated calls with the same arguments share one instance.
        byte[] data = encodedStrings;
        byte[] bytes = new byte[49 - third];
        int index = 0;
        int byteIndex = second + 4;
        int value = first + 36;
        while (true) {
            byteIndex++;
            bytes[index++] = (byte) value;
            if (index == bytes.length) {
                return new String(bytes, 0).intern();
            }
            value += data[byteIndex];
        }
    }
}
