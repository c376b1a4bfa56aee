package com.norsavia.securestorage.database;

import android.os.Binder;
import android.os.RemoteException;

/**
 * Cancels an operation from another process.
 */
public interface ICancellationSignal {
    void cancel() throws RemoteException;

    /** Binder side of the signal. */
    abstract class Stub extends Binder implements ICancellationSignal {
    }
}
