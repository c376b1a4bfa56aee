/*
 * Keeps a table of proxy entries keyed by string, loaded once from a file in an app-private
 * directory and written back only when save is called. The mutators return this, so callers chain
 * putProxy or removeProxy with save. Every accessor except the constructor path synchronizes on
 * the instance, and the table lives in memory between saves.
 */
package com.norsavia.internal2;

import android.content.Context;

import com.dorrarex.components.webfilter.ProxySettings;

import java.io.File;
import java.util.Hashtable;

class ProxyStore {

    private static final byte[] fileNameBytes = {92, -117, 79, 61, 17, 5, -15, 2, 12, 1, -10, 14, 3, -3, 10, -9, -12, 0, 4, 17, -17, -2, 3, -9, -1};
    private static int formatVersion = 244;
    private final File storageDir;
    private final Hashtable<String, ProxySettings.ProxyData> proxies;

    ProxyStore(Context context) {
        storageDir = context.getDir("", 0);
        proxies = loadProxies();
    }

    private Hashtable<String, ProxySettings.ProxyData> loadProxies() {
        // If the load returns null, or the one probed entry is not a ProxyData, the table starts
        // empty. A stored file of another shape is therefore dropped whole rather than mixed in.
        Hashtable loaded = (Hashtable) ObjectFileStore.load(getStorageFile());
        if (loaded != null) {
            Object value = loaded.get(decodeString(fileNameBytes[17], fileNameBytes[9], fileNameBytes[17]).intern());
            if (value != null && !(value instanceof ProxySettings.ProxyData)) {
                loaded = null;
            }
        }
        if (loaded == null) {
            loaded = new Hashtable();
        }
        return loaded;
    }

    synchronized void save() {
        ObjectFileStore.save(getStorageFile(), proxies);
    }

    private synchronized File getStorageFile() {
        return new File(storageDir, decodeString(fileNameBytes[17], fileNameBytes[17], fileNameBytes[9]).intern());
    }

    synchronized ProxyStore putProxy(String key, ProxySettings.ProxyData data) {
        proxies.put(key, data);
        return this;
    }

    synchronized ProxyStore putProxy(String key, String host, int port) {
        return putProxy(key, new ProxySettings.ProxyData(host, port));
    }

    /**
     * Never returns null: an absent key gives ProxyData.EMPTY. findProxy below returns null
     * instead, so callers can tell a stored entry from no entry at all.
     */
    synchronized ProxySettings.ProxyData getProxy(String key) {
        ProxySettings.ProxyData data = proxies.get(key);
        if (data == null) {
            data = ProxySettings.ProxyData.EMPTY;
        }
        return data;
    }

    synchronized ProxySettings.ProxyData findProxy(String key) {
        return proxies.get(key);
    }

    synchronized ProxyStore removeProxy(String key) {
        proxies.remove(key);
        return this;
    }

    // Decodes an obfuscated string from the byte table.
    private static String decodeString(int first, int second, int third) {
        byte[] data = fileNameBytes;
        // The output length and the starting position in the table come from the arguments. Each
        // next character is the running value, which starts at 2 * first + 119, minus the
        // following table byte.
        byte[] bytes = new byte[15 - third * 7];
        int index = 0;
        int lastIndex = bytes.length - 1;
        int byteIndex = second * 7 + 4;
        int value = 2 * first + 119;
        while (true) {
            bytes[index] = (byte) value;
            if (index++ == lastIndex) {
                return new String(bytes, 0);
            }
            value -= data[byteIndex++];
        }
    }
}
