package com.norsavia.internal2;

import com.norsavia.securestorage.database.SQLiteTransactionListener;

/**
 * A node in a singly linked chain through next. All fields are public and set by the caller.
 */
public final class TransactionNode {
    public SQLiteTransactionListener listener;
    public boolean exclusive;
    public TransactionNode next;
    public boolean successful;
    public int count;

    private TransactionNode() {
    }

    /**
     * The access argument is not stored.
     */
    public TransactionNode(TransactionAccess access) {
        this();
    }
}
