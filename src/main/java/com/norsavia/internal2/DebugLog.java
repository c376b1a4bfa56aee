/*
 * Static logging entry points: verbose and debug forward an android.util.Log priority and the
 * message to one private log method.
 */
package com.norsavia.internal2;

import android.util.Log;

public final class DebugLog {
    public static final String TAG = ProxyService.class.getSimpleName();

    /**
     * Computed once at class load; any Throwable from the Log probe, as when android.util.Log
     * cannot run in the current environment, makes it false.
     */
    private static final boolean logAvailable = canUseLog();

    private static boolean canUseLog()
    {
        try {
            Log.isLoggable("", Log.ASSERT);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    private static void log(final int priority, final String msg)
    {

    }

    public static void verbose(final String msg)
    {
        log(Log.VERBOSE, msg);
    }

    public static void debug(final String msg)
    {
        log(Log.DEBUG, msg);
    }

    public static void logException(final Throwable e)
    {
    }
}
