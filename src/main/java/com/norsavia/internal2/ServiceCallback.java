/*
 * Callback reporting readiness and receiving protocol and status strings.
 */
package com.norsavia.internal2;

public interface ServiceCallback {

    public boolean isReady();

    public void onEvent( String protocol, String status );
}
