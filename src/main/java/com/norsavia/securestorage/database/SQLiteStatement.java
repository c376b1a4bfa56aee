package com.norsavia.securestorage.database;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * A compiled statement of a {@link SQLiteDatabase}.
 */
@PublicAPI
public final class SQLiteStatement {
    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public void bindAllArgsAsStrings(String[] bindArgs) {
        statement.bindAllArgsAsStrings(bindArgs);
    }

    public long simpleQueryForLong() {
        return statement.simpleQueryForLong();
    }

    public void close() {
        statement.close();
    }
}
