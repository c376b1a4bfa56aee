/*
 * Writes this config's proxy host and port into a system proxy record read through a content
 * provider URI, when the app holds a permission checked at construction. start registers an
 * observer that re-applies the config on every record change, reconciles once, and sets active.
 * stop unregisters the observer, writes back the proxy saved in ProxyStore, and clears active.
 * When the record held a different, non-empty proxy, that proxy is saved under a fixed store key
 * so it can be restored, and it becomes proxyAddress.
 */
package com.norsavia.internal2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.dorrarex.components.webfilter.ProxySettings.ProxyData;

import java.net.InetSocketAddress;

public final class SystemProxyConfig extends ProxyConfig
{
    private static final Uri PROXY_URI;
    /**
     * Fixed at construction. Without it, start does nothing and syncProxyRecord only reads.
     */
    boolean hasPermission;
    private ContentObserver observer;

    private static final byte[] stringTable = {3, 120, 103, 73, -1, -5, -4, -14, -1, -8, 13, -11, -8, 56, 9, -2, -71,
            13, -9, 5, -13, 6, -9, -1, -13, 72, -54, 0, -19, -2, 7, 2, -15, -3, 66, -67, -4, 11, -3, -1, -15, 15, -17,
            0, -12, 3, -4, 1, -11, -3, -17, 0, -14, -1, -8, 13, -11, -8, 56, 9, -2, -71, 13, -9, 5, -13, 6, -9, -1, -13,
            72, -54, 0, -19, -2, 7, 2, -15, -3, 66, -15, 8, -16, 1, 4, 3, 52, -68, 9, -15, 3, 2, -12, -2, 8, -8, -1, 62,
            -43, 3, 7, -13, 13, -28, 28, -17, 0, -19, 10, 12, -17, -2, 9, -7, 5, -14};
    private static int cipherKey = 217;

    static
    {
        PROXY_URI = Uri.parse(bytes2String(stringTable[84], stringTable[0], stringTable[27]));
    }

    public SystemProxyConfig(Context context, final String proxyHost, final int proxyPort)
    {
        super(context, proxyHost, proxyPort);

        hasPermission = context.checkCallingOrSelfPermission(bytes2String(stringTable[31], 76,
                stringTable[47])) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The observer is created and registered once, but each call reconciles again.
     */
    public void start()
    {
        if( hasPermission )
        {
            if(observer == null) {
                observer = new ProxySettingsObserver(this);
                context.getContentResolver().registerContentObserver(PROXY_URI, true, observer);
            }
            syncWithSystemProxy(context.getContentResolver());
            active = true;
        }
    }

    public synchronized void stop()
    {
        if(observer != null)
        {
            this.context.getContentResolver().unregisterContentObserver(observer);
        }

        if ( hasPermission )
        {
            syncProxyRecord(this.context.getContentResolver(), store.getProxy(bytes2String(stringTable[31],
                    stringTable[31] | 0x2c, 35)));
        }
        this.active = false;
    }

    private void syncWithSystemProxy( ContentResolver resolver )
    {
        try
        {
            ProxyData proxyData = resolveProxyData();
            ProxyData proxySettings = syncProxyRecord(resolver, proxyData);
            if ( !proxySettings.isEmpty() && !proxySettings.equals(proxyData) )
            {
                this.proxyAddress = new InetSocketAddress(proxySettings.getHost(), proxySettings.getPort());

                store
                        .putProxy(bytes2String(stringTable[31],
                                stringTable[31] | 0x2c, 35), proxySettings)
                        .save();
            }
        }
        catch ( Exception e )
        {
            DebugLog.logException(e);
        }

        // Runs even if the step above threw, so a proxy saved on an earlier run still sets
        // proxyAddress.
        ProxyData storedProxySettings = store.getProxy(bytes2String(stringTable[31],
                stringTable[31] | 0x2c, 35));
        if ( !storedProxySettings.isEmpty() )
        {
            this.proxyAddress = new InetSocketAddress(storedProxySettings.getHost(), storedProxySettings.getPort());
        }
    }

    /**
     * Reads the first row, copying every column as a string, and parses it. If we hold the
     * permission and it differs from proxyData, the host and port are overwritten, and all copied
     * columns are updated on the table URI and on the row URI built from the row id. Returns the
     * previous value, or EMPTY when the cursor is null or has no rows.
     */
    ProxyData syncProxyRecord( ContentResolver resolver, final ProxyData proxyData )
    {
        ProxyData result = ProxyData.EMPTY;
        Cursor query = resolver.query(PROXY_URI, null, null, null, null);
        try
        {
            if (query != null && query.moveToFirst())
            {
                ContentValues values = new ContentValues();
                for (int i = 0; i < query.getColumnCount(); i++) {
                    values.put(query.getColumnName(i), query.getString(i));
                }

                result = parseProxyValues(values);
                if (hasPermission && !proxyData.equals(result))
                {
                    values.put(bytes2String(-stringTable[42], 42, 33), proxyData.getHost());
                    values.put(bytes2String(-stringTable[42], stringTable[27], stringTable[27] | 0x22),
                            proxyData.getPort());
                    resolver.update(PROXY_URI, values, null, null);

                    long rowId = query.getLong(query.getColumnIndex(bytes2String(stringTable[27],
                            stringTable[27] | 0x28,
                            (stringTable[27] | 0x28) - 5)));
                    resolver.update(Uri.parse(bytes2String(stringTable[84], 48, stringTable[14])+rowId), values,
                            null, null);
                }
            }
        }
        finally
        {
            StreamUtils.closeQuietly(query);
        }

        return result;
    }

    /**
     * A missing host column gives EMPTY. Any exception while reading, such as a port that cannot
     * be converted, also gives EMPTY.
     */
    private ProxyData parseProxyValues(ContentValues values)
    {
        try
        {
            String host = values.getAsString(bytes2String(-stringTable[42], 42, 33));

            if (host != null)
            {
                return new ProxyData(host, values.getAsInteger(bytes2String(-stringTable[42],
                        stringTable[27], stringTable[27] | 0x22)));
            }
        } catch (Exception ignored)
        {
        }

        return ProxyData.EMPTY;
    }

    // Decodes an obfuscated string from stringTable.
    private static String bytes2String(int seed, int offset, int lengthBase) {
        int pos = 0;
        offset += 4;
        // Output byte 0 is seed+95, and the length is 38-lengthBase. Each next byte is the
        // previous byte minus table[offset+4+k] minus 2.
        int value = seed + 95;
        int last = 38 - lengthBase;
        byte[] table = stringTable;
        byte[] out = new byte[last];
        last--;
        int previous = 0;
        int step = 0;
        boolean emit;
        if (table == null) {
            previous = last;
            step = offset;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                out[pos] = (byte) value;
                // Compares with the index before incrementing, so the byte at index last is stored
                // before returning.
                if (pos++ == last) {
                    return new String(out, 0).intern();
                }
                previous = value;
                step = table[offset];
                emit = false;
                continue;
            }
            offset++;
            value = previous + -step - 2;
            emit = true;
        }
    }
}
