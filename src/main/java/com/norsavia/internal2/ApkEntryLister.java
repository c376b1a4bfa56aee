/*
 * Lists the distinct leading name parts of the APK zip entries that lie under a given prefix. The
 * Context overload takes the app's own APK path from ApplicationInfo.sourceDir and passes it to
 * the path overload. That overload builds a full prefix from decodeString output plus the caller's
 * prefix and scans every entry. For each matching entry it keeps the text up to the first
 * separator string. The archive is closed through DeviceIdUtils.closeQuietly whether or not the
 * scan throws.
 */
package com.norsavia.internal2;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ApkEntryLister {

    public static List<String> listEntries(Context ctx, String prefix) throws IOException {
        final ApplicationInfo app = ctx.getApplicationInfo();
        final String apkPath = app.sourceDir;
        return listEntries(apkPath, prefix);
    }

    public static List<String> listEntries(String apkPath, String prefix) throws IOException {
        final Set<String> names = new LinkedHashSet<>();
        ZipFile file = null;
        try {
            file = new ZipFile(apkPath);
            // The full prefix is a decodeString result followed by the caller's prefix, then
            // forced to end with the same separator string used below to split names. So prefix
            // "x" and prefix "x" plus separator match the same entries.
            String path = decodeString(seed & 5, seed & 5, seed & 5).intern() + prefix;
            if (!path.endsWith(decodeString(0, 0, 0).intern())) {
                path = path + decodeString(0, 0, 0).intern();
            }
            for (ZipEntry e : Collections.list(file.entries())) {
                final String name = e.getName();

                // Skips names that lack the full prefix, and also an entry equal to the prefix
                // itself, whose empty remainder would otherwise be added.
                if (name.length() <= path.length() || !name.startsWith(path)) {
                    continue;
                }

                final String localName = name.substring(path.length());
                // Keeps only the text before the first separator. With prefix P, separator S and
                // entries P+"a", P+"a"+S+"b" and P+"c", the result is [a, c]: the LinkedHashSet
                // drops the repeated a and keeps zip order.
                final int idx = localName.indexOf(decodeString(0, 0, 0).intern());
                if (idx == -1) {
                    names.add(localName);
                } else {
                    names.add(localName.substring(0, idx));
                }
            }
        } finally {
            DeviceIdUtils.closeQuietly(file);
        }

        // Copies the set into a fresh ArrayList, so the caller gets a mutable list in first-seen
        // order; an archive with no matches yields an empty list.
        final List<String> results = new ArrayList<>(names);
        return results;
    }
    /**
     * Byte table read by decodeString; seed supplies the values that the call sites mask into its
     * arguments.
     */
    private static final byte[] table;
    private static int seed;
    static
    {
        seed = 187;
        table = new byte[]{35, -49, 46, -33, -43, -25, -11, -40, -24, 43};
    }

    // Decodes an obfuscated string from the table.
    private static String decodeString(int lengthFactor, int charFactor, int tableFactor) {
        // The start index moves back six places per tableFactor, and the output length is six per
        // lengthFactor plus one. The first char is 50 times charFactor plus 47.
        int tableIndex = 10 - 6 * tableFactor;
        int length = 6 * lengthFactor;
        length++;
        byte[] data = table;
        int pos = 0;
        int value = 50 * charFactor;
        value += 47;
        byte[] chars = new byte[length];
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (data == null) {
            previous = tableIndex;
            delta = value;
            emit = false;
        } else {
            emit = true;
        }
        // Alternates two steps. An emit step stores the current value and reads the next table
        // byte. The following step subtracts that byte and 25 from the previous value. Bytes
        // become chars through the high-byte String constructor with high byte 0, so each char is
        // in 0 to 255.
        while (true) {
            if (emit) {
                chars[pos] = (byte) value;
                if (++pos == length) {
                    return new String(chars, 0);
                }
                previous = value;
                delta = data[tableIndex];
                emit = false;
                continue;
            }
            tableIndex++;
            value = previous + -delta - 25;
            emit = true;
        }
    }
}
