package com.norsavia.internal2;

/**
 * Marker type of the {@link TransactionNode} constructor; callers pass null.
 */
public final class TransactionAccess {

    private TransactionAccess() {
    }
}
