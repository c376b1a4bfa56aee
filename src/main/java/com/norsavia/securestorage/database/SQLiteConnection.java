package com.norsavia.securestorage.database;

import java.util.regex.Pattern;

/**
 * Helpers of a database connection.
 */
public final class SQLiteConnection {
    private static final Pattern LINE_BREAKS = Pattern.compile("\\s*\\n+\\s*");

    private SQLiteConnection() {
    }

    /** Puts SQL on one line for display: each line break and its surrounding blanks become one space. */
    public static String escapeString(String sql) {
        return LINE_BREAKS.matcher(sql).replaceAll(" ");
    }
}
