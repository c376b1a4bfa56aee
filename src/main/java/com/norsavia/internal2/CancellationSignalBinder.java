/*
 * Adapts a local CancellationSignal to the ICancellationSignal binder interface, so a cancel()
 * arriving through the stub cancels the public signal field.
 */
package com.norsavia.internal2;

import android.os.RemoteException;

import com.norsavia.securestorage.database.CancellationSignal;
import com.norsavia.securestorage.database.ICancellationSignal;

public final class CancellationSignalBinder extends ICancellationSignal.Stub {
	
	public final CancellationSignal signal = new CancellationSignal();
	
	private CancellationSignalBinder(){}
	
	@Override
	public void cancel() throws RemoteException {
		signal.cancel();
	}

	public CancellationSignalBinder(AccessMarker marker){
		this();
	}
}
