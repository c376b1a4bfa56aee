package com.norsavia.internal2;

public final class ProxySnapshot implements Cloneable {
    public int level;
    public String label;
    public int count;

    public ProxySnapshot() {}

    /**
     * Argument order (label, count, level) differs from the field order.
     */
    public ProxySnapshot(String proxyLabel, int conns, int state) {
        label = proxyLabel;
        count = conns;
        level = state;
    }

    public static ProxySnapshot readCurrent() {
        int conns = LicenseUtils.getLicenseCount();
        int state = LicenseUtils.getLicenseStateCode();
        String label = LicenseUtils.getServerUrl();
        return new ProxySnapshot(label, conns, state);
    }

    public ProxySnapshot copy() {
        try {
            // Shallow copy; the only reference field is a String, so the copy shares nothing
            // mutable.
            return (ProxySnapshot) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen while the class implements Cloneable.
            throw new RuntimeException(e);
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Delegates to copy, which calls Object.clone, so the two methods do not recurse into each
        // other.
        return copy();
    }
}
