/*
 * Implements BaseLicense on top of a LicenseManager. onSetUp creates the manager and keeps the
 * application context, then onConfigure loads stored settings into it once; several queries call
 * ensureInitialized, which throws IllegalStateException until onConfigure has run. activate and
 * checkLicense run a key check on the calling thread and turn failure codes into SDK exceptions,
 * while refresh starts a background check. Validity combines the record's scan control, its expiry
 * time and the manager's PerUser timeout.
 */
package com.norsavia.internal2;

import android.content.Context;

import com.norsavia.license.SdkLicenseDateTimeException;
import com.norsavia.license.SdkLicenseException;
import com.norsavia.license.SdkLicenseNetworkException;
import com.norsavia.license.SdkLicenseViolationException;

/**
 * License implementation backed by the license manager's key checks.
 */
public final class SdkLicense2 extends BaseLicense {

    private LicenseManager licenseManager;

    private Context appContext;

    private SettingsAccessor preferences;

    /**
     * Set only by the first onConfigure call; it blocks re-initializing the manager and lets
     * ensureInitialized pass.
     */
    private boolean initialized;

    private static final byte[] encodedMessage = {4,66,-93,114,32,-3,5,12,8,-11,-66,76,13,-80,81,4,8,-81,76,8,-2,14,-8,-5,14,0,20,-18,2};

    private static int seed = 26;

    /**
     * Starts a background license check.
     * Does not invoke activate!
     */
    @Override
    public void refresh() {
        // startTask first joins any previous license thread, so this call can block until an
        // earlier check ends; the new task then runs without a callback.
        TrialCheckTask task = new TrialCheckTask(null, licenseManager);
        licenseManager.startTask(task, null);
    }

    /**
     * This method must allocate the license manager.
     */
    @Override
    public void onSetUp(Context ctx) {
        appContext = ctx.getApplicationContext();
        licenseManager = new LicenseManager();
    }

    /**
     * Initializes the license manager with the given settings on the first call;
     * later calls do nothing.
     */
    @Override
    public void onConfigure(SettingsAccessor preferences) {
        if (!initialized) {
            licenseManager.initialize(appContext, preferences);
            this.preferences = preferences;
            this.initialized = true;
        }
    }

    @Override
    public void activate(String email) throws SdkLicenseException {
        ProxySnapshot proxySnapshot = ProxySnapshot.readCurrent();
        // An empty or missing email leaves the label read from the current proxy settings
        // unchanged.
        if (!StringUtils.isEmpty(email)) {
            proxySnapshot.label = email;
        }

        checkLicense(proxySnapshot);
    }

    /**
     * Run a license check and throw an exception when it does not succeed.
     */
    public void checkLicense(ProxySnapshot proxySnapshot) throws SdkLicenseException {
        final LicenseCheckResult m = licenseManager.runLicenseCheck(proxySnapshot);

        // The switch runs whenever no valid record is held, even for code 0, which then falls to
        // the default violation with code 0.
        if (!licenseManager.hasValidLicense()) {
            if (m != null) {
                final int code = m.getCode();
                final String message = m.getMessage();

                switch (code) {
                    case 3:
                        throw new SdkLicenseNetworkException(message);
                    case 629:
                        throw new SdkLicenseDateTimeException(message);
                    default:
                        throw new SdkLicenseViolationException(message, code);
                }
            } else {
                throw new SdkLicenseViolationException();
            }
        }

        // A valid record from an earlier check does not hide a failed run: code 3, for example,
        // then throws a plain violation carrying code 3, not the network exception.
        if (m != null && m.isSuccess()) {
            SdkCore.getInstance().applyConfig(preferences);
        } else {
            throw m == null
                    ? new SdkLicenseViolationException()
                    : new SdkLicenseViolationException(m.getMessage(), m.getCode());
        }
    }

    /**
     * Expiration date in seconds.
     */
    @Override
    public synchronized long getLicenseKeyExpireDate() {
        // Integer division truncates, so 1,999 ms gives 1 s; without a valid license the result is
        // 0.
        return getExpireMillis() / 1000L;
    }

    /**
     * @return Expiration timestamp in milliseconds, or 0 if the license manager has no valid license.
     * @throws IllegalStateException if the license is not configured yet.
     */
    public synchronized long getExpireMillis() {
        ensureInitialized();

        if (!licenseManager.hasValidLicense()) {
            return 0L;
        }

        return licenseManager.getLicenseRecord().getExpireMillis();
    }

    @Override
    public void sendClientUserID(String clientUserID) throws SdkLicenseException {
        ensureInitialized();

        licenseManager.registerUserId(clientUserID);
    }

    @Override
    public boolean isClientUserIDRequired() {
        ensureInitialized();

        if (hasValidLicense() && !isLicenseExpired()) {
            return licenseManager.isUserIdRequired();
        }

        return false;
    }

    @Override
    public boolean isValid() {
        ensureInitialized();

        // isActive is true once the manager's PerUser user-ID timeout has passed, so that case
        // makes the license invalid even before its expiry date.
        return hasValidLicense() && !isLicenseExpired() && !isActive();
    }

    public boolean hasValidLicense() {
        LicenseInfo p = licenseManager.getLicenseRecord();
        // This reads the current record's scan control rather than the manager's validity flag,
        // and it does not require onConfigure to have run.
        return p != null && p.getScanControl().isEnabled();
    }

    @Override
    public boolean isLicenseExpired() {
        final long currentTimeMillis = System.currentTimeMillis();
        final long expireDateMillis = getExpireMillis();
        // getExpireMillis returns 0 without a valid license, so any current time counts as
        // expired.
        return currentTimeMillis > expireDateMillis;
    }

    @Override
    public boolean isActive() {
        return licenseManager.isLicenseExpired();
    }

    @Override
    public String getLicenseKey() {
        return licenseManager.getLicenseRecord().getLicenseNumber();
    }

    private void ensureInitialized() {
        if (!initialized) {
            throw new IllegalStateException(decodeMessage(encodedMessage[25],encodedMessage[25],encodedMessage[25]).intern());
        }
    }

    /**
     * Builds 3 * length + 26 bytes starting from 76 - 4 * value. Each later byte is the previous
     * one plus the next table entry minus 3, reading from 2 * index + 4 onward, and bytes map to
     * chars with a zero high byte.
     */
    private static String decodeMessage(int index, int length, int value) {
        index = 2 * index;
        index += 4;
        byte[] table = encodedMessage;
        value = 76 - 4 * value;
        int position = -1;
        length = 3 * length;
        length += 26;
        byte[] out = new byte[length];
        length--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (table == null) {
            previous = value;
            delta = index;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                position++;
                out[position] = (byte) value;
                if (position == length) {
                    return new String(out, 0);
                }
                previous = value;
                delta = table[index];
                emit = false;
                continue;
            }
            index++;
            value = previous + delta - 3;
            emit = true;
        }
    }
}
