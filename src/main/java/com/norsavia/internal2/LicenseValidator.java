/*
 * Evaluates a ConfigLoader once, in the constructor, and exposes the result as isEnabled (valid),
 * isActive (ready) and getInfo (state). Only a non-null context whose count is 0 goes through the
 * date checks. Those checks compare the current time in a time zone built from the table against
 * deadlines taken from the context. Any other context leaves valid and ready false and builds the
 * status from count, or from 997 when the context is null.
 */
package com.norsavia.internal2;

import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class LicenseValidator implements ScanControl {
    private final SettingsAccessor storage;
    private ScanInfo state;
    private boolean expired;
    private boolean valid;
    private boolean ready;
    private boolean trialLicense;
    /**
     * Stays -1 unless the trial branch runs.
     */
    private int graceDays = -1;
    private int activationCount = 0;
    private boolean demoMode;
    private long deadline;
    private static final byte[] encodedTable = new byte[]{25, -87, 101, -87, 0, 1};
    private static int retryLimit = 16;

    public LicenseValidator(SettingsAccessor table, ConfigLoader activationContext) {
        this.storage = table;
        this.checkLicense(activationContext);
    }

    @Override
    public boolean isEnabled() {
        return this.valid;
    }

    @Override
    public boolean isActive() {
        return this.ready;
    }

    @Override
    public ScanInfo getInfo() {
        return this.state;
    }

    private void checkLicense(ConfigLoader activationContext) {
        // This branch is the only path that sets ready to true.
        if (activationContext != null && activationContext.count == 0) {
            this.demoMode = activationContext.getHeader().statusCode == 1;
            long graceMillis = 0L;
            String tz = buildTimeZoneId(encodedTable[4], -encodedTable[5], encodedTable[4]).intern();
            GregorianCalendar clock = new GregorianCalendar(TimeZone.getTimeZone(tz));
            GregorianCalendar timer = new GregorianCalendar(TimeZone.getTimeZone(tz));
            timer.setTimeInMillis(activationContext.getBody().expiryDate);
            // When the current time is before body.expiryDate, expired is set and the shared
            // context's count becomes 1024. A later validator built from that same context then
            // takes the else branch with status 1024.
            if (clock.getTimeInMillis() < timer.getTimeInMillis()) {
                this.expired = true;
                activationContext.count = 1024;
            }

            LicenseDetails details = activationContext.getBody().details;
            // Product ids 6 and 7 take the trial path with the grace-period deadline.
            this.trialLicense = details.productId == 6 || details.productId == 7;
            ScheduleSettings timeSettings;
            if (this.trialLicense) {
                timeSettings = details.timeSettings;
                if (timeSettings != null) {
                    // repeatCount is a number of days. For example, 3 adds 259,200,000 ms to the
                    // deadline.
                    graceMillis = TimeUnit.DAYS.toMillis(timeSettings.repeatCount);
                    // delaySeconds chooses the deadline base: 0 uses header updateDate, anything
                    // else uses body endDate.
                    this.graceDays = timeSettings.delaySeconds;
                    this.activationCount = timeSettings.maxRetries;
                } else {
                    // Without time settings, graceMillis stays 0 and the deadline is header
                    // updateDate itself.
                    this.graceDays = 0;
                }

                if (this.graceDays == 0) {
                    this.deadline = activationContext.getHeader().updateDate + graceMillis;
                } else {
                    this.deadline = activationContext.getBody().endDate + graceMillis;
                }

                this.valid = clock.getTimeInMillis() < this.deadline;
                if (!this.valid) {
                    // Level 2 keeps a trial valid after its deadline.
                    this.valid = 2 == activationContext.getBody().level;
                }
            } else {
                this.deadline = activationContext.getBody().endDate;
                // Non-trial licenses end at endDate unless body trialDays equals 2.
                this.valid = clock.getTimeInMillis() < this.deadline || 2 == activationContext.getBody().trialDays;
            }

            // Demo mode (header statusCode 1) overrides the date checks and always leaves valid
            // false.
            this.valid = this.valid && !this.demoMode;
            this.state = new LicenseStatus(activationContext);
            // ready is true even when valid ended up false.
            this.ready = true;
        } else {
            this.expired = true;
            if (activationContext != null) {
                this.state = new LicenseStatus(activationContext.count);
            } else {
                this.state = new LicenseStatus(997);
            }

        }
    }

    // Decodes a string from the encoded table.
    private static String buildTimeZoneId(int lengthSeed, int index, int startSeed) {
        int position = 0;
        byte[] table = encodedTable;
        // The result has 3 - 2 * lengthSeed bytes; the start byte is 71 - 4 * startSeed.
        int length = 3 - 2 * lengthSeed;
        index += 4;
        int value = 71 - 4 * startSeed;
        byte[] decoded = new byte[length];
        int previous = 0;
        int delta = 0;
        int emit;
        if (table == null) {
            previous = value;
            delta = length;
            emit = 0;
        } else {
            emit = 1;
        }

        while (true) {
            if (emit != 0) {
                index++;
                decoded[position] = (byte) value;
                if (++position == length) {
                    return new String(decoded, 0);
                }
                previous = value;
                delta = table[index];
                emit = 0;
                continue;
            }
            // Each next byte is the previous one plus the table entry plus 6, reading from
            // table[index + 5] onward.
            value = previous + delta + 6;
            emit = 1;
        }
    }

}
