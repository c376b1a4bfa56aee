package com.norsavia.antivirus;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Interface fields are implicitly public static final. These IDs arrive as monitorId in both
 * callbacks.
 */
@PublicAPI
public interface MonitoringListener {
    /** RTP monitor ID */
    static final int RTP_MONITOR_ID = 0;

    /** Packages monitor ID */
    static final int APPLICATION_MONITOR_ID = 1;

    /** Folder monitor ID */
    static final int FOLDER_MONITOR_ID = 2;

    void onMonitorStart(int monitorId);
    void onMonitorStop(int monitorId);
}
