/*
 * Immutable pair of a monitored directory path and its flags, as returned by
 * Antivirus.getMonitoredDirectories.
 */
package com.norsavia.antivirus;

import com.dorrarex.components.utils.annotations.PublicAPI;

@PublicAPI
public final class MonitorItem {

    private final String path;
    private final int flags;

    public MonitorItem(String path, int flags) {
        this.path = path;
        this.flags = flags;
    }

    public String getPath() {
        return path;
    }

    public int getFlags() {
        return flags;
    }
}
