/*
 * Holds up to three prepared strings and reports one of them. It returns the fallback when there
 * is no primary, otherwise the primary, or the secondary once setUseSecondary has been called.
 */
package com.norsavia.internal2;

public final class EncryptionResult {
    private final String primary;
    private final String secondary;
    private final String fallback;
    private boolean useSecondary;

    EncryptionResult(String primary, String secondary, String fallback) {
        this.primary = primary;
        this.secondary = secondary;
        this.fallback = fallback;
    }

    public String getMessage() {
        if (this.primary != null) {
            if (!this.useSecondary) {
                return this.primary;
            }
            return this.secondary;
        }
        return this.fallback;
    }

    /**
     * One-way switch with no reset, and it has no effect on getMessage while primary is null.
     */
    public void setUseSecondary() {
        this.useSecondary = true;
    }

    public boolean hasPrimary() {
        if (this.primary != null) {
            return true;
        }
        return false;
    }
}
