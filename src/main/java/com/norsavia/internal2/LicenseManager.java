package com.norsavia.internal2;

import android.content.Context;

import com.norsavia.AlarmReceiver;
import com.norsavia.license.LicensingScheme;
import com.norsavia.license.SdkLicenseException;
import com.norsavia.shared.InternetConnectionReceiver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * License state controller (used by BaseLicense).
 * <p>
 * The manager runs key checks on a worker thread and handles the results.
 * Observers are notified when a new license record is received,
 * and the next key check is scheduled from the result code.
 */
public class LicenseManager implements LicenseEventListener {

    private static final String tag = LicenseManager.class.getSimpleName();

    /**
     * Field synchronization lock.
     */
    private final Object stateLock = new Object();

    /**
     * Serializes rescheduling, so cancelling, unregistering and registering again are never
     * interleaved between callers.
     */
    private final Object checkLock = new Object();

    /**
     * Guards the observers list.
     */
    private final Object callbackLock = new Object();
    /**
     * A list of weak references, so registered observers are not kept alive.
     */
    private final List<WeakReference<LicenseObserver>> observers = new ArrayList<>();
    /**
     * A single thread for license validation
     */
    volatile LicenseThread licenseThread;
    /**
     * Key data.
     */
    private LicenseRecord licenseRecord;
    /**
     * Context used for alarms and network connectivity.
     */
    private Context context;
    /**
     * Access object to the stored license settings.
     */
    private SettingsAccessor preferences;
    /**
     * Tracks whether the last received key data was valid.
     */
    private boolean licenseValid;
    /**
     * Object controlling user ID validation.
     */
    private final LicenseVerifier userIdRegistry = new LicenseVerifier();

    /**
     * Receiver for connecting/disconnecting from the network.
     */
    private InternetConnectionReceiver connectionReceiver;
    /**
     * Connectivity callback.
     */
    private final ConnectivityListener networkCallback = new LicenseStateHandler(this);

    /**
     * Schedule the next key check based on the current key and the result code:
     * — 3: wait for network connectivity;
     * — 8, 602: check again in 12 hours;
     * — otherwise: check again after the validity period.
     */
    private void rescheduleAlarm(int errorCode) {
        // The record is read under stateLock, and the checks below run without holding it.
        final LicenseRecord licensePeek;

        synchronized (stateLock) {
            licensePeek = licenseRecord;
        }

        synchronized (checkLock) {
            // A reschedule happens only when the record enables scanning and flag A is set.
            // Otherwise, any existing alarm and receiver are left as they are.
            if (licensePeek != null && licensePeek.getScanControl().isEnabled() && preferences.isFlagA()) {
                // The pending check and the network receiver are cleared first, so each call
                // leaves at most one pending trigger.
                AlarmReceiver.cancelSpecificAlarm(context, AlarmReceiver.getLicenseCheckIntent(context));

                if (connectionReceiver != null) {
                    connectionReceiver.unregister();
                }

                switch (errorCode) {
                    // No network: wait for connectivity.
                    case 3:
                        // The receiver is created once and reused across later waits for the
                        // network.
                        if (connectionReceiver == null) {
                            connectionReceiver = new InternetConnectionReceiver(context, networkCallback);
                        }

                        connectionReceiver.register();
                        break;
                    case 8:
                    case 602:
                        // 12 hours is 43,200,000 ms.
                        final long NEXT_CHECK_DELAY = 12L * 60L * 60L * 1000L;
                        long currentTime = System.currentTimeMillis() + NEXT_CHECK_DELAY;

                        AlarmReceiver.scheduleBroadcast(context,
                                currentTime,
                                AlarmReceiver.getLicenseCheckIntent(context));
                        break;
                    default:
                        final long validityPeriod = TimeUnit.HOURS.toMillis(LicenseUtils.getValidityHours());
                        // The delay is measured from the stored timestamp, not from now. If that
                        // timestamp is older than the validity period, the scheduled time is
                        // already past.
                        final long currentTime2 = preferences.getLongB() + validityPeriod;

                        AlarmReceiver.scheduleBroadcast(context,
                                currentTime2,
                                AlarmReceiver.getLicenseCheckIntent(context));
                        break;
                }
            }
        }
    }

    /**
     * Initialize the LicenseManager with the stored settings.
     */
    public void initialize(Context context, SettingsAccessor preferences) {
        this.context = context;

        this.preferences = preferences;
        // The record is replaced unconditionally. licenseValid is only raised to true here, never
        // cleared.
        this.licenseRecord = LicenseFactory.create(preferences);
        if (licenseRecord.isValid()) {
            this.licenseValid = true;
        }
        notifyObservers();

        // The stored count B serves as the result code for the first schedule.
        rescheduleAlarm(preferences.getCountB());
    }

    /**
     * Notify the current task that it was cancelled.
     */
    private void cancelTask() {
        LicenseThread task = licenseThread;
        if (task != null) {
            task.notifyCancelled();
        }
    }

    /**
     * Notify about the result for the current task.
     */
    private void notifyTask(LicenseCheckResult m) {
        LicenseThread task = licenseThread;
        if (task != null) {
            task.notifyResult(m);
        }
    }

    @Override
    public void onCancel() {
        cancelTask();
    }

    @Override
    public void onResult(LicenseCheckResult m) {
        final boolean hasRecord = m.isSuccess();

        // Only a result that is both successful (code 0) and trusted replaces the record. Any
        // other result keeps the previous record and validity.
        if (hasRecord) {
            synchronized (stateLock) {
                final boolean online = m.isTrusted();

                if (online) {
                    this.licenseRecord = m.getRecord();
                    this.licenseValid = licenseRecord.isValid();
                    // Called while holding stateLock, so the lock order is stateLock then
                    // callbackLock.
                    notifyObservers();
                }
            }
        }

        // The code is stored and rescheduled for every result, including failures.
        preferences.setCountC(m.getCode());
        preferences.reset();

        rescheduleAlarm(m.getCode());

        // The task is notified last, so a caller waiting in runLicenseCheck sees the result only
        // after the preferences and alarms are updated.
        notifyTask(m);
    }

    public void notifyObservers() {
        synchronized (callbackLock) {
            final int observerCount = observers.size();
            if (observerCount != 0) {
                ScanControl scanControl = licenseRecord.getScanControl();
                Iterator<WeakReference<LicenseObserver>> i = observers.iterator();
                while (i.hasNext()) {
                    LicenseObserver observer = i.next().get();
                    if (observer != null) {
                        observer.onLicenseChanged(scanControl);
                    } else {
                        // Observers that have been garbage-collected are pruned during iteration.
                        i.remove();
                    }
                }
            }
        }
    }

    public LicenseInfo getLicenseRecord() {
        // Null until initialize has run.
        return licenseRecord;
    }

    /**
     * Send the user ID for verification (PerUser scheme only).
     */
    public void registerUserId(String ucid) throws SdkLicenseException {
        final LicensingScheme currentScheme = LicenseUtils.getLicensingScheme();
        if (currentScheme == LicensingScheme.PerUser) {
            userIdRegistry.verifyLicense(ucid);
        }
    }

    public boolean isUserIdRequired() {
        // Return false for all schemes except PerUser
        final LicensingScheme currentScheme = LicenseUtils.getLicensingScheme();
        if (currentScheme == LicensingScheme.PerUser) {
            return !preferences.isFlagB();
        }

        return false;
    }

    public boolean isLicenseExpired() {
        final LicensingScheme currentScheme = LicenseUtils.getLicensingScheme();
        if (currentScheme == LicensingScheme.PerUser) {
            if (!preferences.isFlagB()) {
                final long currentTimeMillis = System.currentTimeMillis();
                final long expireTimeoutMillis = LicenseUtils.getExpireTimeoutMillis();
                // Expired once now passes stored long A plus the timeout. With a 24-hour timeout,
                // that is long A + 86,400,000.
                return currentTimeMillis > preferences.getLongA() + expireTimeoutMillis;
            }

            return false;
        }

        return false;
    }

    private static void joinThread(Thread thread) {
        try {
            if (thread != null) {
                thread.join();
            }
        } catch (InterruptedException e) {
            // Interruption is rethrown as an unchecked exception, so callers of startTask and
            // runLicenseCheck see IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Run the specified task on the shared thread, after the previous one has finished.
     */
    synchronized LicenseThread startTask(BaseTask task, LicenseCallback callback) {
        {
            Thread last = licenseThread;
            // The caller blocks until the previous task's thread ends. Because that thread clears
            // licenseThread before it ends, it cannot clear the new one assigned below.
            joinThread(last);
        }

        task.attach(this);

        LicenseThread thread = new LicenseThread(this, task, callback);
        // Assigned before start, so the thread's own clearing of the field always comes after this
        // write.
        licenseThread = thread;
        thread.start();

        return thread;
    }

    /**
     * Return the key validity status.
     *
     * @return true if the key was valid when key data was last received.
     */
    public boolean hasValidLicense() {
        return licenseValid;
    }

    @Override
    public SettingsAccessor getSettings() {
        return preferences;
    }

    /**
     * Run a key check and wait for it to finish.
     *
     * @return the result delivered to the task, or null if none was delivered.
     */
    public LicenseCheckResult runLicenseCheck(ProxySnapshot proxySnapshot) {
        final KeyActivationTask task = new KeyActivationTask(
                this,
                this,
                context,
                proxySnapshot
        );

        LicenseThread thread = startTask(task, null);
        joinThread(thread);

        // Thread.join makes the result written by the worker visible here. The result is null if
        // the task delivered none.
        return thread.result;
    }
}
