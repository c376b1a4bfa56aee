package com.norsavia.internal2;

/**
 * One rule: a keyword searched for in page content, with version and SDK bounds. Fields never
 * change after construction. SDK bounds are longs compared against the int SDK level.
 */
public final class VersionedRule {
    public final String keyword;
    public final long maxSdk;
    public final long minSdk;
    public final VersionString maxVersion;
    public final VersionString minVersion;

    public VersionedRule(final String keyword, final VersionString minVersion, final VersionString maxVersion,
                          final long minSdk, final long maxSdk) {
        this.minVersion = minVersion;
        this.maxVersion = maxVersion;
        this.minSdk = minSdk;
        this.maxSdk = maxSdk;
        this.keyword = keyword;
    }
}
