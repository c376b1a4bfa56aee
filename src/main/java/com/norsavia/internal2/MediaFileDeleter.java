/*
 * Deletes a file directly and, when that fails on API 11 or later, falls back to the media content
 * provider. queryMediaUri finds the file's MediaStore.Files entry by its absolute path, or inserts
 * one when none exists. deleteViaMediaStore then updates and deletes that entry through the
 * ContentResolver. Column names, the selection and the volume name are built by decodeString from
 * the encodedNames table. Any failure in the fallback ends as false or null rather than an
 * exception.
 */
package com.norsavia.internal2;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;

public final class MediaFileDeleter {

    public static boolean deleteFile(Context context, File file) {
        boolean res = file.delete();
        // The provider route is tried only when File.delete returned false.
        if (!res && getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
            res = deleteViaMediaStore(context, file);
        }
        return res;
    }

    private static boolean deleteViaMediaStore(Context context, File file) {
        Uri uri = queryMediaUri(context, file.getAbsolutePath());
        // Without a found or newly inserted entry there is nothing to remove through the provider.
        if (uri == null) {
            return false;
        }

        try {
            ContentResolver mContentResolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(decodeString(0, 7, encodedNames[29]), 4);
            // The value is written before the delete on the same URI. The results of both calls
            // are ignored, and success is judged afterwards.
            mContentResolver.update(uri, values, null, null);
            mContentResolver.delete(uri, null, null);
            // Success means the file is gone from disk, not a row count from the provider.
            return !file.exists();
        } catch (Throwable e) {
            return false;
        }
    }

    @SuppressLint({"NewApi", "NewApi"})
    private static Uri queryMediaUri(Context context, String filename) {
        Cursor cursor = null;
        Uri uri = null;

        try {
            ContentResolver mContentResolver = context.getContentResolver();
            if (mContentResolver == null) {
                return null;
            }
            final byte volumeKey = encodedNames[15];
            Uri localContentUri = MediaStore.Files.getContentUri(decodeString(volumeKey, volumeKey + 1, 18));
            String[] projection = new String[] {
                    decodeString(encodedNames[11] - 1, 0, encodedNames[15]),
                    decodeString(encodedNames[12] - 1, encodedNames[12] - 6,
                            encodedNames[12] - 6) };
            String selection = decodeString(0, 0, 11);
            String[] selectionArgs = new String[] { filename };
            // The same decoded name serves as the first projection column and as the sort order.
            // The selection takes the path as its only argument.
            String orderBy = decodeString(encodedNames[11] - 1, 0, encodedNames[15]);
            cursor = mContentResolver.query(localContentUri, projection,
                    selection, selectionArgs, orderBy);

            if (cursor == null) {
                return null;
            }

            try {
                // With one or more rows, only the first row is checked, and its path must equal
                // the requested path exactly. With no rows, a new entry holding the path is
                // inserted so that a URI exists to delete.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int pathColumn = cursor.getColumnIndex(decodeString(encodedNames[12] - 1,
                            encodedNames[12] - 6, encodedNames[12] - 6));
                    int idColumn = cursor.getColumnIndex(decodeString(encodedNames[11] - 1, 0, encodedNames[15]));
                    if (TextUtils.equals(cursor.getString(pathColumn), filename)) {
                        long tempId = cursor.getLong(idColumn);
                        final byte idVolumeKey = encodedNames[15];
                        uri = MediaStore.Files.getContentUri(decodeString(idVolumeKey, idVolumeKey + 1, 18), tempId);
                    }
                } else {
                    ContentValues values = new ContentValues();
                    values.put(decodeString(encodedNames[12] - 1, encodedNames[12] - 6,
                            encodedNames[12] - 6), filename);
                    uri = mContentResolver.insert(localContentUri, values);
                }
            } catch (Throwable e) {
                // A failure while reading the cursor or inserting yields null, which
                // deleteViaMediaStore turns into false.
                uri = null;
            }
        } catch (Throwable e) {
            uri = null;
        } finally {
            // The finally block closes the cursor on every exit from the try, including the early
            // returns.
            if (cursor != null) {
                cursor.close();
            }
        }
        return uri;
    }

    private static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    // Decodes a string from the byte table.
    private static String decodeString(int lengthKey, int valueKey, int offsetKey) {
        final byte[] data = encodedNames;
        // The keys set the output length, the start position in encodedNames and the first
        // character. Each later character adds the next table byte minus 17, and the result is
        // interned.
        final int length = 10 - lengthKey;
        int index = 30 - offsetKey;
        int value = 2 * valueKey + 95;
        final byte[] chars = new byte[length];

        int pos = 0;
        while (true) {
            chars[pos] = (byte) value;
            index++;
            if (pos == length - 1) {
                return new String(chars, 0).intern();
            }
            pos++;
            value = value + data[index] - 17;
        }
    }

    private static int seed = 112;

    private static final byte[] encodedNames =
        new byte[] { 73, 96, -70, 95, 9, 16, 22, 9, 15, 38, 22, 8, 6, 36, 13, 2, 30, 13, 4, 28, 22, 14, 36,
            -2, -48, 46, -12, 48, -14, 27, 12, 22, 14, 36, -2 };

}
