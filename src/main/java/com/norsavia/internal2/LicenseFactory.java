package com.norsavia.internal2;

/**
 * Builds the licence record from the stored session.
 */
final class LicenseFactory {
    private LicenseFactory() {
    }

    static LicenseRecord create(SettingsAccessor settings) {
        return new LicenseSession(settings, new SessionStore().getTicketPair());
    }
}
