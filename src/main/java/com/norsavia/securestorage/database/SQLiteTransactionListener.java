package com.norsavia.securestorage.database;

/**
 * Listener of a transaction's begin, commit and rollback.
 */
public interface SQLiteTransactionListener {
}
