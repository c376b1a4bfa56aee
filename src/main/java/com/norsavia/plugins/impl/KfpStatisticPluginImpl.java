/*
 * Wraps a loaded SdkPlugin and its PluginModule descriptor as a public Plugin that forwards
 * statistic events to native methods. setData compares the key with decoded names and dispatches
 * on it. Most keys build a timestamped NotifyingTask that runs on a lazily created single-thread
 * executor, and one key delegates to the wrapped BaseSdkPlugin. Each task gets this object as its
 * listener, and onComplete resubmits the task to the same executor. The report methods and the
 * static send helpers turn Java values into native call arguments, and other classes use the
 * static helpers to reach the private natives.
 */
package com.norsavia.plugins.impl;

import android.content.Context;
import android.os.Bundle;

import com.dorrarex.components.certificatechecker.ExtendedVerdict;
import com.norsavia.NorsaVia;
import com.norsavia.internal2.CompletionListener;
import com.norsavia.internal2.DeviceInfoTask;
import com.norsavia.internal2.EmulatorCheckTask;
import com.norsavia.internal2.InstalledPackageInfo;
import com.norsavia.internal2.LocationTask;
import com.norsavia.internal2.NotifyingTask;
import com.norsavia.internal2.PluginModule;
import com.norsavia.internal2.SdkCore;
import com.norsavia.internal2.SimAccessorHolder;
import com.norsavia.internal2.SimNumbersTask;
import com.norsavia.internal2.StringStatTask;
import com.norsavia.plugins.BaseSdkPlugin;
import com.norsavia.plugins.KfpPluginParams;
import com.norsavia.plugins.Plugin;
import com.norsavia.plugins.SdkPlugin;

import java.util.List;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * KFP statistics plugin. Forwards statistic events to native code.
 */
public final class KfpStatisticPluginImpl
    implements
        CompletionListener,
        Plugin
{
	/**
	 * Delay between statistic flushes.
	 */
	private static final long flushIntervalMillis =
	        TimeUnit.SECONDS.toMillis(60);

    /**
     * LOG TAG
     */
    private static final String logTag = KfpStatisticPluginImpl.class
                    .getSimpleName();

    /**
     * Underlying loaded plugin.
     */
    private final SdkPlugin plugin;
    /**
     * Module descriptor that supplies the name and version this wrapper reports.
     */
    private final PluginModule descriptor;

    /**
     * Executor for target Runnables.
     */
    private volatile ExecutorService executor;

    /**
     * Timer for scheduling.
     */
    private volatile Timer timer;

    /**
     * Finds the KFP statistics plugin among the registered plugins.
     *
     * @return  KFP statistics plugin or null if not found.
     */
    public static KfpStatisticPluginImpl findInstance() {
        // Walks the plugin manager's public plugins in order and returns the first whose name
        // equals the decoded name. An empty list, or no match, returns null.
        for(Plugin plugin : NorsaVia.getPluginManager().getPlugins()) {
            // One table byte feeds all three decoder arguments, with the value for the offset
            // argument OR'd with 209.
            byte b = encodedBytes[29];
            if (plugin.getName().equals(decodeString(b, b, b | 209))) {
                return (KfpStatisticPluginImpl) plugin;
            }
        }

        return null;
    }

    KfpStatisticPluginImpl(SdkPlugin plug, PluginModule moduleDescr) {
        // SimAccessorHolder is initialized here only if it is not initialized already, so creating
        // a second wrapper reuses the existing state.
        if (!SimAccessorHolder.isInitialized())
        {
            Context context = SdkCore.getInstance().getContext();
            // Construction fails with a RuntimeException when SdkCore has no context yet, so
            // SdkCore must be set up before any wrapper is built.
            if (context == null) {
                throw new RuntimeException(decodeString(decodeKey & 0x34, encodedBytes[68], encodedBytes[8]));
            }

            SimAccessorHolder.init(context);
        }

        this.plugin = plug;
        this.descriptor = moduleDescr;
    }

    @Override
    public String getName()
    {
        // The name comes from the descriptor's module name, which is what findInstance compares
        // against.
        return descriptor.getModuleName();
    }

    @Override
    public String getVersion()
    {
        // Converts the descriptor's version object to its string form.
        return descriptor.getVersion().toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean setData(String key, Object object)
    {
        // Creates the executor and timer before any branch can call runTask. This happens even
        // when the key turns out to be unrecognized.
        ensureStarted();

        byte b = encodedBytes[49];
        byte b1 = encodedBytes[29];
        // Every branch compares decoded.equals(key), so a null key matches nothing and the method
        // returns false. This branch also needs a non-null object, which it sends as its toString
        // text.
        if (decodeString(b, b1, b1 | 111).equals(key) && object != null)
        {
            runTask(new StringStatTask(
                    this,
                    System.currentTimeMillis(),
                    object.toString()));
            return true;
        }
        else  if (decodeString(encodedBytes[46], encodedBytes[29], encodedBytes[2]).equals(key))
        {
            // The SIM numbers task ignores the object and takes only the current time.
            runTask(new SimNumbersTask(this, System.currentTimeMillis()));
            return true;
        }
        else if (decodeString(encodedBytes[21], encodedBytes[29], encodedBytes[29] | 85).equals(key))
        {
            // The location task likewise ignores the object and is stamped with the current time.
            runTask(new LocationTask(this, System.currentTimeMillis()));
            return true;
        }
        else if (decodeString(encodedBytes[81], encodedBytes[29], encodedBytes[29] | 180).equals(key) &&
                KfpPluginParams.checkMobAppActionsObject(object))
        {
            long event_time = System.currentTimeMillis();
            // Bundle.getString returns null for an absent key, so any of these three values may
            // reach DeviceInfoTask as null.
            String mobile_os_version = ((Bundle)object).getString(decodeString(encodedBytes[152], encodedBytes[49], -encodedBytes[35]));
            String mobile_device_name = ((Bundle)object).getString(decodeString(encodedBytes[6], encodedBytes[49], decodeKey & 0x3ae));
            String mobile_app_version = ((Bundle)object).getString(decodeString(encodedBytes[30], encodedBytes[49], encodedBytes[49] | 145));

            // One event time is captured before the reads, so all three device fields share the
            // same timestamp.
            runTask(new DeviceInfoTask(this, event_time, mobile_os_version, mobile_device_name, mobile_app_version));
            return true;
        }
        else if (decodeString(-encodedBytes[165], encodedBytes[29], encodedBytes[29] | 132).equals(key) &&
                KfpPluginParams.checkStatTargetObject(object) && plugin instanceof BaseSdkPlugin)
        {
            // This key produces no task: the result of the wrapped plugin's own setData is
            // returned directly. It applies only when the wrapped plugin is a BaseSdkPlugin and
            // checkStatTargetObject accepts the object.
            return ((BaseSdkPlugin)plugin).setData(key, object);
        }
        else if (decodeString(decodeKey & 0x1e, encodedBytes[29], encodedBytes[29] | 218).equals(key))
        {
            // The emulator check task also ignores the object.
            runTask(new EmulatorCheckTask(this, System.currentTimeMillis()));
            return true;
        }

        // An unknown key, or a known key whose object check fails, falls through to false.
        return false;
    }

    /**
     * How a threat was cured, with the code that the statistics carry.
     */
    public enum ThreatCuredType {
        /**
         * The only cure type is Deleted, which is sent to native code as code 0.
         */
        Deleted(0);

        /**
         * Explicit code that is passed on instead of the ordinal, so adding constants in a
         * different order does not change existing codes.
         */
        private final int code;

        ThreatCuredType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public boolean reportMalwareCured(long eventTime, String objectPath, int objectType, ThreatCuredType type) {
    	return sendMalwareCuredEvent(eventTime, objectPath, objectType, type.getCode());
    }

    public boolean reportHackDeviceDetect(boolean status) {
    	// The boolean is widened to a long status: true becomes 1 and false becomes 0.
    	return  sendHackDeviceDetectEvent(status ? 1 : 0);
    }

    public boolean reportApplicationsInfo(List<InstalledPackageInfo> apps) {
        // Flattens the apps into four consecutive strings each: package name, source dir,
        // installer and package stats. With 2 apps the array has 8 entries, and the second app
        // fills indexes 4 to 7. An empty list sends an empty array.
        String[] applications = new String[apps.size() * 4];
        for (int i = 0; i < apps.size(); ++i)
        {
            InstalledPackageInfo application = apps.get(i);
            applications[i * 4] = application.getPackageName();
            applications[i * 4 + 1] = application.getSourceDir();
            applications[i * 4 + 2] = application.getInstaller();
            applications[i * 4 + 3] = application.getPackageStats();
        }

    	return sendApplicationsInfo(applications);
    }

    public boolean reportDnsHijacked(String source, List<String> destinations) {
        // Only the first destination is reported; an empty list sends the empty string as the
        // response.
        String firstDestination = !destinations.isEmpty() ? destinations.get(0) : "";
        // Calling toString on a String returns the same string, and a null source throws
        // NullPointerException here.
        return sendDnsHijackedEvent(source.toString(), firstDestination);
    }

    public boolean reportInvalidCertificate(String destination,
            String message,
            ExtendedVerdict verdict,
            byte[][] rawCert) {

        // The verdict is sent as its enum ordinal, so reordering ExtendedVerdict constants changes
        // the integers native code receives.
        return sendInvalidCertificateDetectEvent(destination, message, verdict.ordinal(), rawCert);
    }

    public boolean reportOldInvalidCertificate(String destination,
            String message,
            ExtendedVerdict verdict,
            long hash) {

        // Same as reportInvalidCertificate, but it carries a long hash in place of the raw
        // certificate chain.
        return oldSendInvalidCertificateDetectEvent(destination, message, verdict.ordinal(), hash);
    }

    /**
     * Native call
     *
     * @param time
     *            event time in milis
     * @return Return true in case of native call success.
     */
    public native boolean sendBasesUpdatedEvent(long time);

    /**
     * The private natives are callable only from this class. Malware-cured, hack-device,
     * applications-info, DNS and certificate events go through the report methods; login, IMSI,
     * coordinates, app-action and emulator events go through the static helpers below.
     */
    private native boolean sendMalwareCuredEvent(long time, String objectPath, int objectType, int type);

    private native boolean sendUserLoginEvent(long time, String login);

    private native boolean sendImsiForDeviceEvent(long event_time, String[] arrayOfImsi);

    private native boolean sendSdkCoordinatesEvent(long event_time, String device_code, String mcc_code, String mnc_code, long baseStationId, long cid, long lac, long signalStrength);

    private native boolean sendMobApplicationActionEvent(long event_time, String package_name, String action, String result);

    private native boolean sendHackDeviceDetectEvent(long status);

    private native boolean sendApplicationsInfo(String[] apps);

    private native boolean sendDnsHijackedEvent(String request, String response);

    /**
     * Public native that other classes can call directly, with no wrapper in between.
     */
    public native boolean sendPhishingDetectEvent(String url, boolean incoming);

    private native boolean sendInvalidCertificateDetectEvent(String url, String message, int verdict, byte[][] rawCert);

    private native boolean oldSendInvalidCertificateDetectEvent(String url, String message, int verdict, long hash);

    private native boolean sendEmulDetectionMessage(long status, int reason, int status1);

    /**
     * Submit task to the executor.
     *
     * @param task
     *            Target task.
     */
    public void runTask(NotifyingTask task)
    {
        // Setting this object as the listener is what routes the task back into onComplete.
        task.setListener(this);
        // Needs the executor that ensureStarted creates. setData guarantees this by calling
        // ensureStarted before it dispatches.
        executor.execute(task.toRunnable());
    }

    /**
     * Executes the given task on the executor.
     */
    @Override
    public void onComplete(NotifyingTask task)
    {
        // Submits the task itself to the same single thread, so it runs after any work already
        // queued there.
        executor.execute(task);
    }

    /**
     * Lazily creates the executor and the timer.
     */
    private void ensureStarted()
    {
        // Double-checked creation guarded by the volatile fields. If either field is null, both
        // are replaced together inside the lock.
        if ((executor == null) || (timer == null))
        {
            synchronized (this)
            {
                if ((executor == null) || (timer == null))
                {
                    // A single worker thread runs the tasks one at a time in submission order.
                    executor = Executors.newSingleThreadExecutor();
                    // The timer is not scheduled in this class; getTimer and
                    // getFlushIntervalMillis hand it and the interval to other code.
                    timer = new Timer();
                }
            }
        }
    }

    public static long getFlushIntervalMillis() {
		// Sixty seconds converted to 60000 milliseconds.
		return flushIntervalMillis;
	}

    public static Timer getTimer(KfpStatisticPluginImpl subject) {
		// Returns null until the subject's first setData call has run ensureStarted.
		return subject.timer;
	}

    /**
     * Static bridges that let other classes invoke the subject's private native senders, passing
     * every argument unchanged.
     */
    public static boolean sendSdkCoordinates(KfpStatisticPluginImpl subject, long event_time, String device_code, String mcc_code, String mnc_code, long baseStationId, long cidID, long lac, long signalStrength) {
    	return subject.sendSdkCoordinatesEvent(event_time, device_code, mcc_code, mnc_code, baseStationId, cidID, lac, signalStrength);
    }

    public static boolean sendUserLogin(KfpStatisticPluginImpl subject, long event_time, String login) {
    	return subject.sendUserLoginEvent(event_time, login);
    }

    public static boolean sendMobApplicationAction(KfpStatisticPluginImpl subject, long event_time, String package_name, String action, String mobile_result) {
    	return subject.sendMobApplicationActionEvent(event_time, package_name, action, mobile_result);
    }

    public static boolean sendImsiForDevice(KfpStatisticPluginImpl subject, long event_time, String[] arrayOfImsi) {
    	return subject.sendImsiForDeviceEvent(event_time, arrayOfImsi);
    }

    public static boolean sendEmulDetection(KfpStatisticPluginImpl subject, long status, int reason, int status1) {
    	return subject.sendEmulDetectionMessage( status, reason, status1);
    }

    /**
     * Decodes a string from encodedBytes; each byte is derived from the previous one.
     */
    private static String decodeString(int lengthShift, int baseShift, int offsetShift) {
        // The first output byte is 107 - baseShift.
        int value = 107 - baseShift;
        int offset = offsetShift + 4;
        // Output length is lengthShift + 10, so lengthShift 0 yields 10 bytes and reads 9 table
        // entries.
        byte[] decodedBytes = new byte[lengthShift + 10];
        int last = decodedBytes.length - 1;
        for (int i = 0; ; i++) {
            decodedBytes[i] = (byte) value;
            if (i == last) {
                break;
            }
            // The pre-increment means reading starts at index offsetShift + 5 and not offsetShift
            // + 4. Each byte is the previous value plus the entry read.
            value = value + encodedBytes[++offset];
        }
        // Bytes map one-to-one to chars 0 to 255 because the high byte is 0. The result is
        // interned.
        return new String(decodedBytes, 0).intern();
    }

    /**
     * Shared source for every decodeString call in this class; individual entries also serve as
     * decoder arguments elsewhere in the class.
     */
    private static final byte[] encodedBytes = new byte[] {
                    103, 96, 66, 74, 27, 8, 3, -7, -1, -68, 84, -5, -79, 73, 5, -5, 11, -11, -8, 11,
                    -3, 17, -21, -69, 51, 22, 4, -44, 34, 0, 2, 14, 0, -4, 3, -56,
                    -26, 35, 44, -1, 6, -15, 19, -4, -84, 73, 10, -83, 69, 12, 4,
                    -20, 11, -76, 84, -5, -79, 78, 7, -9, 0, 2, 2, 17, -11, 6,
                    -1, -26, 37, -9, -11, -5, 10, -17, 17, -4, 9, -14, 2, 5, -15,
                    20, -14, 9, -10, -5, 10, 4, 6, -10, -5, 10, -17, 17, -4, 9,
                    -14, 2, 5, -15, 20, -14, 9, -10, -5, 4, 12, 0, 3, -14,
                    5, 5, -13, 19, -15, 14, -5, 10, -17, 17, -4, 9, -14, 2, 5,
                    -15, 20, -14, 15, -21, 22, -2, -14, 13, -19, 10, -5, -5, 10,
                    -17, 17, -4, 9, -14, 2, 5, -15, 2, 3, 0, -5, 20, 1, -19,
                    19, -21, 21, -19, 17, -11, -2, 15, 5, 1, 14, -16, 15,
                    -9, 7, 4, -11, 6, -1, 2, 2, 17, -11, 6, -1, -28, 19, 14, 2,
                    -9, 8, -5, 10, -17, 17, -4, 9, -14, 2, 5, -15, 20, -14, 9,
                    -10, -5, 14, 2, -13, -3, 2, 15, 0, -17, 2, 2, 17, -11, 6,
                    -1, -5, 10, -17, 17, -4, 9, -14, 2, 5, -5, 10, -17, 17, -4, 9, -14, 2, 5, -15, 20,
                    -14, 9, -10, -5, 6, 8, 8, -9, -11, 19, -5, 3, -19, 5, 1,
                    15, -15, -2, 17, -11, 6, -1 };

    /**
     * Mixed into decoder arguments through bitwise AND and OR.
     */
    private static int decodeKey = 248;
}
