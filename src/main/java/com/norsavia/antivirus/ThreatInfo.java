/*
 * Read-only view of a detected threat: names, file path, app package, device-admin status and
 * whether the cloud check failed; quarantine, removal and uninstall callbacks use it.
 */
package com.norsavia.antivirus;

import android.content.Context;

import com.dorrarex.components.utils.annotations.PublicAPI;

@PublicAPI
public interface ThreatInfo {
    String getVirusName();
    String getObjectName();
    String getFileFullPath();
    boolean isApplication();
    String getPackageName();
    boolean isDeviceAdminThreat(Context context);
    boolean isCloudCheckFailed();
}
