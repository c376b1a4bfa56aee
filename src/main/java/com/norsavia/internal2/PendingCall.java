package com.norsavia.internal2;

/**
 * A callRemote waiting on lock until the reply's invocation arrives or the call is completed.
 */
final class PendingCall {
    final Object lock;
    volatile boolean completed;
    RemoteInvocation invocation;

    PendingCall(Object lock, RemoteInvocation invocation) {
        this.lock = lock;
        this.invocation = invocation;
    }
}
