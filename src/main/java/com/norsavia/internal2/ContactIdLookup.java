package com.norsavia.internal2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;

import java.util.HashSet;
import java.util.Set;

/**
 * Finds contact ids for a phone number, trying its trailing digits first and the full number only
 * when the digits match nothing.
 */
class ContactIdLookup extends ContactLookupBase {
    private static final byte[] stringTable = {91, 86, -66, 19, 25, 12, 19, -6, 15, 30, -8, 23, 8, 16, 13, 9, 23, 8, 10, 32, -6, -35, 18, 23, 10, 9, 2, 37, -13, 28, 0, 25, 5, 23, 8, 16, 13, 9, 23, 8, -38, 15};
    private static int stringKey = 162;

    ContactIdLookup() {
    }

    // Decodes an obfuscated string from the table.
    private static String decodeString(int size, int offset, int charOffset) {
        offset += 95;
        int index = 0;
        charOffset += 3;
        int tableIndex = 35 - size;
        byte[] d = stringTable;
        // The result has exactly charOffset bytes, counted after the +3 above; the loop returns as
        // soon as the last one is written.
        byte[] out = new byte[charOffset];
        int previous = 0;
        int delta = 0;
        boolean write;
        if (d == null) {
            previous = offset;
            delta = charOffset;
            write = false;
        } else {
            write = true;
        }
        while (true) {
            if (write) {
                out[index] = (byte) offset;
                if (++index == charOffset) {
                    // The high-byte constructor with 0 maps each byte to a char in the range 0 to
                    // 255; intern returns the shared instance for equal strings.
                    return new String(out, 0).intern();
                }
                previous = offset;
                delta = d[tableIndex];
                write = false;
                continue;
            }
            // Each next byte is the previous byte plus the current table entry minus 13; table
            // reads begin at index 35 - size.
            offset = previous + delta - 13;
            tableIndex++;
            write = true;
        }
    }

    @Override
    public Set<Long> lookupContactIds(Context context, String phoneNumber) {
        String lastPhoneDigits = DeviceHelper.extractLastDigits(phoneNumber);
        // A null or empty digit string skips both queries and yields an empty set.
        if (lastPhoneDigits != null) {
            if (lastPhoneDigits.length() != 0) {
                Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, lastPhoneDigits);
                Set foundContacts = readContactIds(context.getContentResolver().query(uri, new String[]{decodeString(stringTable[14], stringTable[32], stringTable[15]), decodeString(stringTable[11] - 1, stringTable[14], stringTable[14] >>> 2)}, null, null, null), context);
                // A match on the trailing digits wins; the full number is queried only when that
                // match gives no ids.
                if (!foundContacts.isEmpty()) {
                    return foundContacts;
                }
                return readContactIds(context.getContentResolver().query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, phoneNumber), new String[]{decodeString(stringTable[14], stringTable[32], stringTable[15]), decodeString(stringTable[11] - 1, stringTable[14], stringTable[14] >>> 2)}, null, null, null), context);
            }
        }
        return new HashSet();
    }

    private Set<Long> readContactIds(Cursor cursor, Context context) {
        Set<Long> ids = new HashSet();
        try {
            if (cursor.moveToFirst()) {
                do {
                    // Column 1 of the lookup row becomes the selection argument of the data query.
                    String contactId = cursor.getString(1);
                    int lastColumnSize = stringTable[19] - 1;
                    Cursor contactCursor = context.getContentResolver().query(Data.CONTENT_URI, new String[]{decodeString(stringTable[26], stringTable[30], stringTable[30]), decodeString(stringTable[22] - 1, stringTable[32], stringTable[26]), decodeString(lastColumnSize, lastColumnSize & 4, (lastColumnSize & 4) + 3)}, decodeString(stringTable[30], stringTable[14], stringTable[32]), new String[]{contactId}, null);
                    try {
                        if (contactCursor.moveToFirst()) {
                            do {
                                // Column 2 is read as an int and widened to long; repeated ids
                                // collapse in the set.
                                ids.add((long) contactCursor.getInt(2));
                            } while (contactCursor.moveToNext());
                        }
                    } finally {
                        contactCursor.close();
                    }
                } while (cursor.moveToNext());
            }
        } catch (NullPointerException e) {
            // A missing cursor ends the lookup with the ids collected so far.
            return ids;
        } finally {
            // The outer cursor is closed on every exit, including the early return from the
            // NullPointerException handler.
            if (cursor != null) {
                cursor.close();
            }
        }
        return ids;
    }
}
