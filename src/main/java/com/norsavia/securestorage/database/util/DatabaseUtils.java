/*
 * Static helpers for a SQLite-style layer: sort a Java value or an SQL string into small integer
 * codes, copy cursor rows into a CursorWindow, run a single-value query, pick a window start and
 * find a named column. The string-matching methods build their comparison text from decodeString,
 * which rebuilds each string from stringTable at call time, so the table and the argument triples
 * at each call site must stay in step. cursorFillWindow moves the cursor while filling but puts it
 * back before returning, and longForQuery closes the statement it compiles even when the query
 * throws.
 */
package com.norsavia.securestorage.database.util;

import com.dorrarex.components.utils.annotations.PublicAPI;
import com.norsavia.securestorage.database.AbstractCursor;
import com.norsavia.securestorage.database.CursorWindow;
import com.norsavia.securestorage.database.SQLiteDatabase;
import com.norsavia.securestorage.database.SQLiteStatement;

import java.util.Locale;

@PublicAPI
public final class DatabaseUtils {
    /**
     * getSqlStatementType returns these values as bare literals rather than through the constants,
     * so a change to any value here must be mirrored there.
     */
    public static final int STATEMENT_SELECT = 1;
    public static final int STATEMENT_UPDATE = 2;
    public static final int STATEMENT_ATTACH = 3;
    public static final int STATEMENT_BEGIN = 4;
    public static final int STATEMENT_COMMIT = 5;
    public static final int STATEMENT_ABORT = 6;
    public static final int STATEMENT_PRAGMA = 7;
    public static final int STATEMENT_DDL = 8;
    public static final int STATEMENT_UNPREPARED = 9;
    public static final int STATEMENT_OTHER = 99;
    private static final byte[] stringTable = new byte[] {110, 60, 52, -112, 13, -4, -4, -4, -6, -13, 11, -3, 9, -6, 4, 4, 1, -18, 2, 1, 8, -11, 0, 6, 0, 14, 12, -14, 18, -1, 10, 7, -15, 6, -14, 10, 14, -14};
    private static int tableSeed = 139;

    private DatabaseUtils() {
    }

    /**
     * Codes are null 0, byte[] 4, Float or Double 2, Long, Integer, Short or Byte 1, and anything
     * else, including String, Boolean or Character, 3. For example a Short gives 1 and the String
     * "5" gives 3.
     */
    public static int getTypeOfObject(Object obj) {
        if (obj == null) {
            return 0;
        } else if (obj instanceof byte[]) {
            return 4;
        } else {
            return !(obj instanceof Float) && !(obj instanceof Double) ? (!(obj instanceof Long) && !(obj instanceof Integer) && !(obj instanceof Short) && !(obj instanceof Byte) ? 3 : 1) : 2;
        }
    }

    /**
     * Copies rows starting at position into window until the cursor runs out or the window refuses
     * a row. A position outside 0..getCount()-1 leaves both cursor and window untouched. The
     * window is cleared and rebased so its row numbers match cursor positions: position 20 stores
     * the first copied row as row 20.
     */
    public static void cursorFillWindow(AbstractCursor cursor, int position, CursorWindow window) {
        if (position >= 0 && position < cursor.getCount()) {
            int oldPos = cursor.getPosition();
            int numColumns = cursor.getColumnCount();
            window.clear();
            window.setStartPosition(position);
            window.setNumColumns(numColumns);
            if (cursor.moveToPosition(position)) {
                rowLoop:
                do {
                    // A full window ends the copy, and rows already written stay.
                    if (!window.allocRow()) {
                        break;
                    }

                    for(int i = 0; i < numColumns; ++i) {
                        // Type codes follow getTypeOfObject, and any code other than 0, 1, 2 or 4
                        // is stored as a string.
                        int type = cursor.getType(i);
                        boolean success;
                        switch (type) {
                            case 0:
                                success = window.putNull(position, i);
                                break;
                            case 1:
                                success = window.putLong(cursor.getLong(i), position, i);
                                break;
                            case 2:
                                success = window.putDouble(cursor.getDouble(i), position, i);
                                break;
                            case 4:
                                byte[] value = cursor.getBlob(i);
                                // A null blob, like a null string below, is stored as a null cell
                                // so that no column of the row is left unset.
                                if (value != null) {
                                    success = window.putBlob(value, position, i);
                                } else {
                                    success = window.putNull(position, i);
                                }
                                break;
                            default:
                                String str = cursor.getString(i);
                                if (str != null) {
                                    success = window.putString(str, position, i);
                                } else {
                                    success = window.putNull(position, i);
                                }
                                break;
                        }

                        // A cell that does not fit drops the whole partly written row, so the
                        // window holds only complete rows.
                        if (!success) {
                            window.freeLastRow();
                            break rowLoop;
                        }
                    }

                    ++position;
                } while(cursor.moveToNext());
            }

            // Restores the caller's position whether the loop ended because the cursor ran out or
            // because the window was full.
            cursor.moveToPosition(oldPos);
        }
    }

    /**
     * Binds selectionArgs as strings, runs the statement for its single long result and closes it
     * in finally, so an exception from the query does not leave it open.
     */
    public static long longForQuery(SQLiteDatabase db, String query, String[] selectionArgs) {
        SQLiteStatement prog = db.compileStatement(query);

        long result;
        try {
            result = longForQuery(prog, selectionArgs);
        } finally {
            prog.close();
        }

        return result;
    }

    /**
     * Does not close prog, so a caller can reuse one compiled statement across calls.
     */
    public static long longForQuery(SQLiteStatement prog, String[] selectionArgs) {
        prog.bindAllArgsAsStrings(selectionArgs);
        return prog.simpleQueryForLong();
    }

    /**
     * Only the first three non-whitespace characters decide the type, upper-cased in Locale.US so
     * the result does not depend on the device locale, and text shorter than three characters
     * after trimming returns 99. Each branch compares against a prefix rebuilt by decodeString.
     * Codes 2, 5, 8 and 9 are each reached by more than one prefix, and an unmatched prefix also
     * returns 99. A null sql throws NullPointerException at trim.
     */
    public static int getSqlStatementType(String sql) {
        sql = sql.trim();
        if (sql.length() < 3) {
            return 99;
        } else {
            String prefixSql = sql.substring(0, 3).toUpperCase(Locale.US);
            if (prefixSql.equals(decodeString(stringTable[28], stringTable[22], stringTable[22] | 27))) {
                return 1;
            } else if (!prefixSql.equals(decodeString(stringTable[20], stringTable[22], stringTable[12])) && !prefixSql.equals(decodeString(20, stringTable[22], -stringTable[11]))) {
                if (!prefixSql.equals(decodeString(stringTable[28] - 1, stringTable[22], stringTable[22] | 29)) && !prefixSql.equals(decodeString(-stringTable[11], stringTable[22], stringTable[22] | 17))) {
                    if (prefixSql.equals(decodeString(stringTable[22], stringTable[22], stringTable[22] | 23))) {
                        return 3;
                    } else if (prefixSql.equals(decodeString(stringTable[18], stringTable[22], stringTable[22] + 5))) {
                        return 5;
                    } else if (prefixSql.equals(decodeString(stringTable[14], stringTable[22], -stringTable[32]))) {
                        return 5;
                    } else if (prefixSql.equals(decodeString(stringTable[28] - 1, stringTable[22], stringTable[16]))) {
                        return 6;
                    } else if (prefixSql.equals(decodeString(stringTable[16], stringTable[22], stringTable[4]))) {
                        return 4;
                    } else if (prefixSql.equals(decodeString(-stringTable[32], stringTable[22], stringTable[10]))) {
                        return 7;
                    } else if (!prefixSql.equals(decodeString(stringTable[18], stringTable[22], stringTable[22] | 31)) && !prefixSql.equals(decodeString(-stringTable[11], stringTable[22], stringTable[29]))) {
                        if (!prefixSql.equals(decodeString(stringTable[22], stringTable[22], stringTable[22] | 25)) && !prefixSql.equals(decodeString(stringTable[22], stringTable[22], stringTable[22] | 21)) && !prefixSql.equals(decodeString(-stringTable[11], stringTable[22], stringTable[22] | 19))) {
                            return 99;
                        } else {
                            return 9;
                        }
                    } else {
                        return 8;
                    }
                } else {
                    return 2;
                }
            } else {
                return 2;
            }
        }
    }

    /**
     * Backs the start up by a third of the window so rows before the cursor are also loaded.
     * Position 100 with window 30 gives 100 - 10 = 90, while position 5 gives max(-5, 0) = 0.
     * maxWindow / 3 is integer division, so a window of 2 gives no back-off.
     */
    public static int cursorPickFillWindowStartPosition(int cursorPosition, int maxWindow) {
        return Math.max(cursorPosition - maxWindow / 3, 0);
    }

    /**
     * Returns the first index whose name equals the decoded column name, or -1 when none does. An
     * empty array gives -1, and a null entry throws NullPointerException before later entries are
     * checked.
     */
    public static int findRowIdColumnIndex(String[] columnNames) {
        int length = columnNames.length;

        for(int i = 0; i < length; ++i) {
            if (columnNames[i].equals(decodeString(30, stringTable[22], stringTable[31]))) {
                return i;
            }
        }

        return -1;
    }

    // Each character is the previous one plus the next table delta plus one.
    private static String decodeString(int off, int pnt, int wrds) {
        // The length is 3 - 2 * pnt and the first character is off + 65. Deltas are read from
        // stringTable starting at index wrds + 5, since wrds gets 4 added here and one more before
        // the first read. The two-argument String constructor sets each character's high byte to
        // 0, so only the low eight bits of each sum count. The result is interned, so repeated
        // calls return the same instance.
        int count = 0;
        byte[] bts = stringTable;
        wrds += 4;
        pnt = 3 - 2 * pnt;
        off += 65;
        byte[] res = new byte[pnt];
        int fst = 0;
        int idx = 0;
        boolean one = true;
        while(true) {
            if(one) {
                res[count++] = (byte) off;
                wrds++;
                if(count == pnt) {
                    return new String(res, 0).intern();
                }

                fst = off;
                idx = bts[wrds];
                one = false;
            }else {
                int disp = fst + idx + 1;
                off = disp;
                one = true;
            }
        }
    }
}
