/*
 * Starts a native engine on a new thread and blocks the caller until the engine reports that it
 * has started. start launches an EngineStarterTask, which calls back through the static invoke
 * methods and getManifestEntries, and signals completion with notifyEngineStarted; onEngineStarted
 * raises the same signal. Both routes set engineStarted under lock and wake the thread waiting in
 * start. The flag is never cleared, so after the first start later calls still launch a task but
 * return without waiting for it.
 */
package com.norsavia.antivirus.impl;

import android.content.Context;

import com.dorrarex.components.utils.AndroidManifestImpl;
import com.dorrarex.components.utils.annotations.NotObfuscated;
import com.norsavia.internal2.EngineStarterTask;

import java.io.IOException;

@NotObfuscated
public class EngineStarter {

    /**
     * Monitor for the handoff of engineStarted between the starter thread and the caller of start.
     */
    private final Object lock = new Object();

    private volatile boolean engineStarted;

    // Packed data read by decode(int, int, int)
    private static final byte[] encodedStrings = {54, -108, 3, -112};

    public void start(String appFolder,
                      String urlsFile,
                      int isServiceApp) {
        // The task receives urlsFile before appFolder, the reverse of this method's parameter
        // order.
        new Thread(new EngineStarterTask(this, urlsFile, appFolder, isServiceApp)).start();

        synchronized (lock) {
            // The loop covers spurious wakeups and a task that signals before this thread begins
            // waiting. Interrupts are ignored, so start returns only once the flag is set.
            while (!engineStarted) {
                try {
                    lock.wait();
                } catch (InterruptedException ignored) {}
            }
        }
    }

    @NotObfuscated
    private void onEngineStarted() {
        signalStarted();
    }

    private void signalStarted() {
        synchronized (lock) {
            engineStarted = true;
            // Wakes one thread blocked in start.
            lock.notify();
        }
    }

    /**
     * Reads entry names from the app's own package archive and joins them with a one-character
     * separator, then removes the trailing separator. For example, entries a and b become a,
     * separator, b. A null result or an IOException gives an empty string.
     */
    private static String readManifestEntries(Context context) {
        StringBuilder entries = new StringBuilder();
        try {
            String[] entryNames =
                    AndroidManifestImpl.readPortsFromArchive(context, context.getPackageResourcePath());
            if (entryNames != null) {
                for (String entryName : entryNames)
                    entries.append(entryName).append(decode(0, 0, 0).intern());
                if (entries.length() > 0)
                    entries.setLength(entries.length() - 1);
            }
        } catch (IOException ignored) {}
        return entries.toString();
    }

    /**
     * Native entry point; Java code reaches it only through invokeStartEngine.
     */
    private native int startEngine(String appFolder,
                                   String urlsFile,
                                   String entryNames,
                                   String manifestEntries,
                                   int isServiceApp,
                                   long startTime,
                                   long timeoutMillis,
                                   String path,
                                   int versionStr,
                                   boolean firstOption,
                                   boolean secondOption,
                                   boolean thirdOption,
                                   String date,
                                   String extraName,
                                   String extraValue);

    private native void passHealthcareParams(String productId,
                                             String engineFlags,
                                             String deviceModel,
                                             String osVersion,
                                             String path,
                                             String locale,
                                             String versionStr,
                                             String extraData,
                                             String installationId,
                                             String manifestEntries,
                                             String region,
                                             String vendor,
                                             String buildType,
                                             String channel);

    // Accessors used by the starter task
    public static void invokePassHealthcareParams(EngineStarter starter,
                                                  String productId,
                                                  String engineFlags,
                                                  String deviceModel,
                                                  String osVersion,
                                                  String path,
                                                  String locale,
                                                  String versionStr,
                                                  String extraData,
                                                  String installationId,
                                                  String manifestEntries,
                                                  String region,
                                                  String vendor,
                                                  String buildType,
                                                  String channel) {
        starter.passHealthcareParams(productId, engineFlags, deviceModel, osVersion, path, locale, versionStr,
                extraData, installationId, manifestEntries, region, vendor, buildType, channel);
    }

    public static String getManifestEntries(Context context) {
        return readManifestEntries(context);
    }

    public static int invokeStartEngine(EngineStarter starter,
                                        String appFolder,
                                        String urlsFile,
                                        String entryNames,
                                        String manifestEntries,
                                        int isServiceApp,
                                        long startTime,
                                        long timeoutMillis,
                                        String path,
                                        int versionStr,
                                        boolean firstOption,
                                        boolean secondOption,
                                        boolean thirdOption,
                                        String date,
                                        String extraName,
                                        String extraValue) {
        return starter.startEngine(appFolder, urlsFile, entryNames, manifestEntries, isServiceApp, startTime,
                timeoutMillis, path, versionStr, firstOption, secondOption, thirdOption, date, extraName,
                extraValue);
    }

    public static void notifyEngineStarted(EngineStarter starter) {
        starter.signalStarted();
    }

    /**
     * Builds a string of 1 - 2 * lengthSeed bytes. The first byte is derived from valueSeed, and
     * each later byte adds the next table byte, starting at index 4 - 3 * offsetSeed. With all
     * seeds 0 one byte is produced and the table is never read.
     */
    private static String decode(int valueSeed,
                                 int offsetSeed,
                                 int lengthSeed) {
        byte[] data = encodedStrings;
        int value = 44 - 2 * valueSeed;
        int index = 4 - 3 * offsetSeed;
        int length = 1 - 2 * lengthSeed;
        byte[] result = new byte[length];
        int count = 0;
        while (true) {
            result[count] = (byte) value;
            if (++count == length)
                return new String(result, 0);
            value = value + data[index++];
        }
    }
}
