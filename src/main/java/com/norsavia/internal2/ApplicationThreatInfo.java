/*
 * Threat verdict for an installed application: it extends MalwareVerdict with the owning package
 * name, always reports itself as an application, and can check whether that package is an active
 * device administrator.
 */
package com.norsavia.internal2;

import android.content.Context;

import com.norsavia.antivirus.impl.VerdictDanger;
import com.norsavia.antivirus.impl.VerdictType;

public class ApplicationThreatInfo extends MalwareVerdict {

    private final String packageName;

    public ApplicationThreatInfo(String objectName, String virusName, String virusType,
                                 String packageName, boolean isAssociatedObject,
                                 VerdictType verdictType, VerdictDanger verdictDanger, int size) {
        super(objectName, virusName, virusType, isAssociatedObject, verdictType, verdictDanger, size);
        this.packageName = packageName;

    }

    /**
     * Convenience constructor for a threat that is not an associated object; it passes
     * isAssociatedObject as false.
     */
    public ApplicationThreatInfo(String objectName, String virusName, String virusType,
                                 String packageName,
                                 VerdictType verdictType, VerdictDanger verdictDanger, int size) {
        this(objectName, virusName, virusType, packageName, false, verdictType, verdictDanger, size);
    }

    @Override
    public boolean isApplication() {
        return true;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    /**
     * Checks if this threat is a device administrator threat.
     *
     * @param context Application context
     * @return true if it is a device administrator threat; otherwise false
     */
    @Override
    public boolean isDeviceAdminThreat(Context context) {
        // Device admin status is decided entirely by whether DeviceAdminHelper finds an active
        // admin entry for this package, that is, a non-null result.
        return DeviceAdminHelper.findActiveAdmin(context, packageName) != null;

    }
}
