/*
 * Wraps a native service locator as a process-wide singleton and forwards Java calls to native
 * methods through its integer handle. initialize must run first: it builds SystemSettings, then
 * the private constructor passes those settings, the current network state index and SdkCore proxy
 * data to native init. Later calls (settings refresh, proxy updates, config locking) all pass the
 * stored handle, and finalize releases it. Exception messages are produced by decode from the
 * ENCODED table.
 */
package com.evvania.ksn.locator;

import android.content.Context;

import com.norsavia.impl.NetworkStateNotifier;
import com.norsavia.impl.ProxyAuth;
import com.norsavia.internal2.NetworkChangeListener;
import com.norsavia.internal2.ProxyAuthData;
import com.norsavia.internal2.SdkCore;
import com.norsavia.internal2.StorageManager;

import java.io.IOException;

/**
 * Native object locator.
 * Helper for native services.
 */
public final class ServiceLocator implements NetworkChangeListener {
    /**
     * Written only inside synchronized initialize; volatile so getInstance can read it without
     * locking.
     */
    private static volatile ServiceLocator instance;
    /**
     * Nonzero native handle from init, passed to every native call.
     */
    private final int handle;
    /**
     * Zero means no config lock is held; tryLockConfigs sets it and unlockConfigs clears it.
     */
    private int lockHandle;
    private static final byte[] ENCODED = {105, -62, -29, 111, -17, -12, -3, 14, 7, -1, 26, -34, 13, 3, -18, 6, -2, 83,
            -86, 23, -17, 84, -77, 0, -4, 85, -72, -4, 6, -10, 12, 9, -10, 4, -16, 22, 2, -26, -7, -2, 8, 2, 69, -83, 6,
            80, -72, -4, 6, -10, 12, 9, -10, 4, -16, 22, 70, -50, -17, -12, -3, 14, 7, -1, 26, -34, 13, 3, -18, 6, -2};
    private static int stringSeed = 195;

    /**
     * Gets instance.
     *
     * @return the instance
     */
    public static ServiceLocator getInstance() {
        if (instance == null) {
            // Thrown for every call made before initialize has completed successfully.
            throw new IllegalStateException(decode(-ENCODED[9], ENCODED[23], -ENCODED[9]).intern());
        }
        return instance;
    }

    private ServiceLocator(SystemSettings system, Context context, String ccfn, int mode) {
        handle = init(system, NetworkStateNotifier.getNetworkState(context).getNativeIndex(),
                SdkCore.getInstance().getProxyAuthData2(), SdkCore.getInstance().getProxyAuth(), ccfn, mode);
        if (handle == 0) {
            throw new RuntimeException(decode(ENCODED[23], -ENCODED[9], ENCODED[23]).intern());
        }
        // Runs only after the zero check, so StorageManager always receives a usable handle
        // together with the native reset flag.
        StorageManager.getInstance().handleReset(handle, persistentStorageHasBeenReset(handle));
    }

    /**
     * Get instance handle.
     *
     * @return native handle
     */
    public int getHandle() {
        return handle;
    }

    /**
     * Initialize.
     *
     * @param context                   the context
     * @param dataDir                   the data dir
     * @param productType               the product type
     * @param productVersion            the product version
     * @param partnerNumber             the partner number
     * @param ccfn                      the ccfn
     * @param mode                      the mode
     * @param isKeepPersistentStuffInRw the is keep persistent stuff in rw
     * @param updateTarget              the update target
     */
    public static synchronized void initialize(Context context, String dataDir,
                                               String productType, String productVersion,
                                               int partnerNumber, String ccfn, int mode,
                                               boolean isKeepPersistentStuffInRw, long updateTarget) {
        // Once an instance exists, later calls do nothing and their arguments, including context,
        // are ignored.
        if (instance == null) {
            // Settings must exist first, because the constructor reads them through
            // SystemSettings.getInstance().
            SystemSettings.initialize(context, dataDir, productType, productVersion, partnerNumber,
                    updateTarget);
            instance = new ServiceLocator(SystemSettings.getInstance(), context, ccfn, mode);
        }
    }

    /**
     * Get system settings.
     *
     * @return the system settings
     */
    public SystemSettings getSystemSettings() {
        return SystemSettings.getInstance();
    }

    /**
     * Updates the native settings.
     *
     * @throws Exception the exception
     */
    public void refreshSettings() throws Exception {
        updateSettings(handle);
    }

    @Override
    public void updateProxy(String host, int port) {
        // Called as a NetworkChangeListener; host and port are passed to native code unchanged.
        updateProxySettings(handle, host, port);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // The finally block makes super.finalize run even if release throws.
            release(handle);
        } finally {
            super.finalize();
        }
    }

    /**
     * Lock configs
     *
     * @return true if locked successfully
     */
    public boolean tryLockConfigs() {
        try {
            // If the native lock throws IOException, lockHandle keeps its previous value and the
            // method returns false.
            lockHandle = lockKsnConfigs(handle);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Unlock configs
     *
     * @see ServiceLocator#tryLockConfigs()
     */
    public void unlockConfigs() {
        // The guard makes repeated unlocks no-ops. The native return value is ignored.
        if (lockHandle != 0) {
            unlockKsnConfigs(lockHandle);
            lockHandle = 0;
        }
    }

    private static native void updateProxySettings(int statServiceLocatorHandle, String proxyUrl, int realIpAssignmentPeriodIndex);

    private static native void updateSettings(int statServiceLocatorHandle);

    private static native int init(SystemSettings system, int networkStateIndex, ProxyAuthData resultProxyAuthData, ProxyAuth proxyAuth, String ccfn, int mode);

    private static native void release(int berServiceLocatorHandle);

    private static native int lockKsnConfigs(int berServiceLocatorHandle) throws IOException;

    private static native int unlockKsnConfigs(int berServiceLocatorHandle);

    private static native boolean persistentStorageHasBeenReset(int berServiceLocatorHandle);

    // Decodes a string from the encoded table.
    private static String decode(int seed, int length, int offset) {
        byte[] source = ENCODED;
        int index = 0;
        // The table read starts at 37 - 33 * offset, so offset selects which slice of ENCODED
        // feeds the output.
        int position = 37 - 33 * offset;
        // The output always has length + 34 bytes.
        length += 34;
        // The first output byte is the low 8 bits of 13 * seed + 70.
        int value = 13 * seed;
        value += 70;
        byte[] result = new byte[length];
        int previous = 0;
        int step = 0;
        int emit;
        if (source == null) {
            previous = position;
            step = length;
            emit = 0;
        } else {
            emit = 1;
        }
        while (true) {
            if (emit != 0) {
                result[index] = (byte) value;
                if (++index == length) {
                    // The deprecated String(byte[], int) constructor maps each byte to a char with
                    // a zero high byte.
                    return new String(result, 0);
                }
                previous = value;
                step = source[position];
                emit = 0;
                continue;
            }
            position++;
            // Each later byte is the previous byte minus the table entry plus 1. For example, a
            // previous value of 100 and an entry of 3 give 98.
            value = previous + -step + 1;
            emit = 1;
        }
    }
}
