/*
 * On a change to the observed proxy settings not caused by itself, it writes the owner's current
 * proxy back, but only when the owner holds the permission.
 */
package com.norsavia.internal2;

import android.database.ContentObserver;

final class ProxySettingsObserver
    extends ContentObserver
{
    final SystemProxyConfig owner;

    ProxySettingsObserver( SystemProxyConfig proxyConfig )
    {
        // With a null Handler, onChange is called directly on the binder thread.
        super(null);

        owner = proxyConfig;
    }

    @Override
    public void onChange( boolean selfChange )
    {
        if(!selfChange && owner.hasPermission )
        {
            owner.syncProxyRecord(owner.context.getContentResolver(), owner.resolveProxyData());
        }
    }
}
