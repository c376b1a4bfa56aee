package com.norsavia.internal2;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dorrarex.components.utils.HashUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.zip.ZipFile;

/**
 * Derives a device identifier from several hardware and system sources, plus helpers for streams
 * and wake locks. Strings passed to system calls are stored encoded in scrambledTable and rebuilt
 * by decodeString.
 */
public final class DeviceIdUtils {
    private static String cachedDeviceId;

    private static final byte[] scrambledTable = {113, -123, -53, -24, 1, 7, -11, -1, 9, -11, -1, 9, -11, -1, 9, -11,
            -1, 9, -11, -1, -12, -12, 12, -63, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -9, 6, -2, -10,
            12, -11, 13, -4, -7, -6, -6, 9, -6, -2, 7, -19, 12, 67, 5, -7, -69, 51, 8, -12, 17, -1, -69, 62, -10, 14,
            -70, 71, -12, -12, 12, -63, -2, 49, 2, -1, 13, -14, 13, -1, -3, 14, 12, -11, 13, -4, -7, -6, -55, 64, 3,
            -70, 36, 37, -7, 0, -16, 7, -30, 33, -4, 0, -12, 12, 1, -12, -5, 13, -10, -16, -4, -66, 68, -15, 12, -10,
            -9, 10, 1, 0, -15, -4, 2};

    private static int cacheDepth = 65;

    /**
     * Sources are tried in a fixed order: IMEI, build serial, secure setting, then Wi-Fi MAC. An
     * IMEI equal to the decoded placeholder counts as missing, and the same placeholder is
     * returned when every source comes back empty.
     */
    public static final String getDeviceIdentifier(Context context) {
        String deviceId = null;
        // Only the IMEI lookup has its SecurityException caught. The later sources are not
        // wrapped.
        try {
            deviceId = getImei(context);
        } catch (SecurityException e) {
        }

        if (StringUtils.isEmpty(deviceId) || deviceId.equals(decodeString(98, scrambledTable[67], scrambledTable[69]))) {
            deviceId = getSerialNumber();

            if (StringUtils.isEmpty(deviceId)) {
                deviceId = getSecureSetting(context);

                if (StringUtils.isEmpty(deviceId)) {
                    deviceId = getWifiMacAddress(context);

                    if (!StringUtils.isEmpty(deviceId)) {
                        // Only the Wi-Fi MAC has the decoded substring stripped from it. The other
                        // sources are returned unchanged.
                        byte key = scrambledTable[97];
                        deviceId = deviceId.replace(decodeString(118, key, key | 0x3d), "");
                    }
                }
            }
        }

        if (StringUtils.isEmpty(deviceId)) {
            deviceId = decodeString(98, scrambledTable[67], scrambledTable[69]);
        }

        return deviceId;
    }

    /**
     * The hash is computed once and then reused for the life of the process. It is upper-case hex,
     * two characters per digest byte.
     */
    public static final String getCachedDeviceId(Context context) {
        if (cachedDeviceId == null) {
            final String deviceId = getDeviceIdentifier(context);
            byte start = scrambledTable[22];
            byte length = scrambledTable[76];
            final byte deviceIdHash[] = HashUtils.digestString(deviceId, decodeString(start, length, length | 0x28));
            cachedDeviceId = StringUtils.toHex(deviceIdHash);
        }
        return cachedDeviceId;
    }

    public static final String getImei(Context context) {
        TelephonyManager phoneMgr = (TelephonyManager)context.getSystemService(decodeString(84, -scrambledTable[45], scrambledTable[5]));
        return phoneMgr.getDeviceId();
    }

    private static String getMacFromInterface(NetworkInterface ni) throws IOException {
        byte[] byteAddress = ni.getHardwareAddress();
        if (byteAddress == null || byteAddress.length == 0) {
            return null;
        }
        return StringUtils.toHexWithSeparator(byteAddress, ':');
    }

    /**
     * Any exception from the interface lookup is swallowed and leaves the result null.
     */
    private static String getMacAddress() {
        String mac = null;

        try {
            NetworkInterface namedInterface = NetworkInterface.getByName(decodeString(102, -scrambledTable[45], scrambledTable[97]));
            if (namedInterface != null) {
                mac = getMacFromInterface(namedInterface);
            }
        } catch (Exception ignored) {
        }

        if (mac != null) {
            try {
                for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();) {
                    NetworkInterface networkInterface = interfaces.nextElement();
                    if (networkInterface.getName().equalsIgnoreCase(decodeString(102, -scrambledTable[45], scrambledTable[97]))) {
                        return getMacFromInterface(networkInterface);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return mac;
    }

    /**
     * Returns the first line of a file at a decoded path, or null on any error. The reader is
     * closed on every path.
     */
    private static String readFirstLine()
    {
        BufferedReader br = null;
        try{
            br = new BufferedReader(new InputStreamReader(new FileInputStream(decodeString(scrambledTable[55], 27, scrambledTable[69] + 1)), Charset.defaultCharset()));
            return br.readLine();
        } catch (Exception ex) {
            return null;
        } finally {
            StreamUtils.closeQuietly(br);
        }
    }

    /**
     * A MAC equal to the decoded placeholder triggers the fallbacks: first the file line, then the
     * network interface, and finally the placeholder itself.
     */
    public static final String getWifiMacAddress(Context context) {
        String macAddress = null;

        WifiManager wm = (WifiManager) context.getSystemService(decodeString(scrambledTable[97], scrambledTable[92], scrambledTable[97]));
        WifiInfo wmInfo = wm.getConnectionInfo();
        if(wmInfo != null){
            macAddress = wmInfo.getMacAddress();
        }
        if (StringUtils.equalsNullable((CharSequence) macAddress, (CharSequence) decodeString(118, -scrambledTable[98], scrambledTable[69])))
        {
            macAddress = readFirstLine();
            if (StringUtils.isEmpty(macAddress)){
                macAddress = getMacAddress();
            }
            if (StringUtils.isEmpty(macAddress)){
                macAddress = decodeString(118, -scrambledTable[98], scrambledTable[69]);
            }
        }

        return macAddress;
    }

    /**
     * Build.SERIAL exists from API 9. Older releases are read through reflection on a decoded
     * class and method name.
     */
    public static final String getSerialNumber() {
        if (Build.VERSION.SDK_INT >= 9) {
            return getBuildSerial();
        } else {
            return getSerialByReflection();
        }
    }

    public static final String getSecureSetting(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), decodeString(80, scrambledTable[8], 22));
    }

    private static final String getBuildSerial() {
        return Build.SERIAL;
    }

    /**
     * Any reflection failure yields null, so the caller moves on to the next source.
     */
    private static final String getSerialByReflection() {
        String serial = null;
        try {
            Class<?> c = Class.forName(decodeString(scrambledTable[95] + 1, 26, 26 - 4));
            Method method = c.getMethod(decodeString(40, scrambledTable[76], -scrambledTable[98]), String.class);
            byte key = scrambledTable[119];
            serial = (String) method.invoke(c, decodeString(key, key, scrambledTable[56]));
        } catch (Exception ignored) {
        }
        return serial;
    }

    /**
     * Returns false only when close throws. A null argument counts as success.
     */
    public static boolean closeQuietly(Closeable is) {
        try {
            if (is != null) {
                is.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean closeQuietly(ZipFile zipFile)
    {
        try {
            if (zipFile != null) {
                zipFile.close();
            }
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies in 2048-byte chunks until end of stream. Neither stream is flushed or closed here.
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        final byte[] buffer = new byte[2048];
        for (int count=0; -1 != (count = is.read(buffer));) {
            os.write(buffer, 0, count);
        }
    }

    /**
     * Returns null if acquire throws, so the caller must handle a missing lock.
     */
    public static PowerManager.WakeLock acquireWakeLock(Context context, String lockName) {
        PowerManager powerManager = (PowerManager) context.getSystemService(decodeString(scrambledTable[69], -scrambledTable[45], scrambledTable[5]));
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, lockName);
        try{
            wakeLock.acquire();
        }
        catch (Exception e){
            wakeLock = null;
            e.printStackTrace();
        }
        return wakeLock;
    }
    /**
     * Null is accepted and reported as success. A lock that is not held is left alone.
     */
    public static boolean releaseWakeLock(PowerManager.WakeLock wakeLock) {
        if (wakeLock == null) {
            return true;
        }
        try{
            if (wakeLock.isHeld()){
                wakeLock.release();
            }
            return true;
        }
        catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    // Rebuilds an obfuscated string: each character is the previous one plus a table delta plus one.
    private static String decodeString(int start, int lastIndex, int seed)
    {
        // The first byte is 119 - seed, e.g. seed 19 gives 100. Each later byte is the previous
        // one plus table[tableIndex] plus one, starting at index 122 - start. lastIndex + 1 bytes
        // are produced.
        int current = 119 - seed;
        ++lastIndex;
        int outIndex = 0;

        byte[] table = scrambledTable;
        int tableIndex = 122 - start;
        byte[] out = new byte[lastIndex];
        --lastIndex;
        int previous = 0;
        int delta = 0;
        boolean emit;

        if (table == null) {
            previous = tableIndex;
            delta = current;
            emit = false;
        } else {
            emit = true;
        }

        while(true) {
            if(emit) {
                out[outIndex] = ((byte)current);

                if(outIndex == lastIndex) {
                    // The hibyte-0 String constructor maps each byte to a char in 0-255 with no
                    // charset decoding.
                    return new String(out, 0).intern();
                }

                previous = current;
                ++outIndex;
                delta = table[tableIndex];
                emit = false;
                continue;
            }

            ++tableIndex;
            current = previous + delta + 1;
            emit = true;
        }
    }
}
