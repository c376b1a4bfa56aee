/*
 * Exposes a LicenseValidator through the LicenseRecord accessors and records the activation state
 * in settings during construction. When the validator is enabled and flag A is unset, it sets the
 * flag and stamps long A with the current time once. A disabled validator clears the flag. The
 * getters delegate to the validator and its ScanInfo.
 */
package com.norsavia.internal2;

public class LicenseSession extends LicenseRecord {
    private SettingsAccessor storage;

    public LicenseSession(SettingsAccessor settings, ConfigLoader activationContext) {
        this.storage = settings;
        // Builds a new validator from the context; the other constructor reuses one that has
        // already been checked, as handleResponse does.
        this.validator = new LicenseValidator(settings, activationContext);
        this.recordActivation();
    }

    public LicenseSession(SettingsAccessor settings, LicenseValidator status) {
        this.storage = settings;
        this.validator = status;
        this.recordActivation();
    }

    private void recordActivation() {
        if (this.validator.isEnabled()) {
            // The timestamp is written only on the first enabled construction; later ones keep it
            // while the flag stays set.
            if (!this.storage.isFlagA()) {
                this.storage.setFlagA(true);
                this.storage.setLongA(System.currentTimeMillis());
                this.storage.reset();
            }
        } else {
            // Clearing the flag lets the next enabled session stamp a fresh time.
            this.storage.setFlagA(false);
            this.storage.reset();
        }

    }

    @Override
    public String getKey() {
        return this.validator.getInfo().getName();
    }

    @Override
    public long getExpiration() {
        return this.validator.getInfo().getSize();
    }

    @Override
    public ScanControl getValidity() {
        return this.validator;
    }

    @Override
    public boolean isValid() {
        return this.validator.isActive();
    }
}
