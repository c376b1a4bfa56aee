/*
 * Keeps one process-wide list of Exclusion entries. The list is loaded from a file in an
 * app-private directory when getInstance first creates the instance, and save writes it back.
 * Changes stay in memory until save is called. Every public instance method synchronizes on the
 * instance, so reads, edits and persistence do not interleave.
 */
package com.dorrarex.components.urlfilter;

import android.content.Context;

import com.norsavia.internal2.ObjectFileStore;

import java.io.File;
import java.util.Vector;

public final class ExclusionList {
    private Context context;
    private Vector<ExclusionList$Exclusion> exclusions;

    public synchronized int size() {
        return this.exclusions.size();
    }

    public synchronized boolean add(final String exclusion) {
        // Uniqueness is judged by pattern match, not string equality. A URL that any stored
        // exclusion already matches is rejected with false and not added.
        final boolean isExclusionUnique = !isExcluded(exclusion);

        return isExclusionUnique && this.exclusions.add(new ExclusionList$Exclusion(exclusion));
    }

    public synchronized ExclusionList$Exclusion get(final int index) {
        return this.exclusions.elementAt(index);
    }

    public synchronized void removeAt(final int index) {
        this.exclusions.remove(index);
    }

    public synchronized void clear() {
        this.exclusions.removeAllElements();
    }

    public synchronized boolean isExcluded(final String url) {
        final int listElementCount = this.exclusions.size();

        for (int i = 0; i < listElementCount; ++i) {
            if (this.exclusions.elementAt(i).matches(url)) {
                return true;
            }
        }

        return false;
    }

    private static ExclusionList INSTANCE;

    /**
     * Locks the class, so only the first caller's Context is kept and later arguments are ignored.
     */
    synchronized static public ExclusionList getInstance(final Context ctx) {
        if (ExclusionList.INSTANCE == null) {
            ExclusionList.INSTANCE = new ExclusionList(ctx);
        }

        return ExclusionList.INSTANCE;
    }

    private ExclusionList(final Context ctx) {
        this.context = ctx;
        this.load();
    }

    @SuppressWarnings("unchecked")
    public synchronized void load() {
        exclusions = (Vector<ExclusionList$Exclusion>) ObjectFileStore.load(getStorageFile());
        // A null result from the store is replaced by an empty Vector, so the other methods never
        // see a null list.
        if (exclusions == null) {
            exclusions = new Vector<ExclusionList$Exclusion>();
        }
    }

    public synchronized void save() {
        ObjectFileStore.save(getStorageFile(), exclusions);
    }

    private File getStorageFile() {
        final File ctxFilesDir = context.getDir("", Context.MODE_PRIVATE);
        final byte seed = ExclusionList.encodedBytes[3];
        return new File(ctxFilesDir, decode(seed, seed, seed).intern());
    }

    /**
     * Output length is 10 - 4 * lengthSeed, so lengthSeed must be at most 2. The first byte is 4 *
     * valueSeed + 119. Each later byte is the previous one minus encodedBytes[i] minus 4, where i
     * starts at 4 * indexSeed + 5 and rises by one per byte. For example, seeds of 1 give six
     * bytes starting at 123, reading from index 9.
     */
    private static String decode(final int valueSeed, final int indexSeed, final int lengthSeed) {
        int index = 4 * indexSeed;
        index += 4;
        int value = 4 * valueSeed;
        value += 119;
        final byte[] source = encodedBytes;
        int last = 10 - 4 * lengthSeed;
        int position = 0;
        final byte[] result = new byte[last];
        last--;
        int previous = 0;
        int delta = 0;
        int state;
        if (source == null) {
            previous = value;
            delta = last;
            state = 0;
        } else {
            state = 1;
        }
        while (true) {
            if (state != 0) {
                result[position] = (byte) value;
                if (position == last) {
                    return new String(result, 0);
                }
                previous = value;
                position++;
                delta = source[index];
                state = 0;
                continue;
            }
            index++;
            value = previous + -delta - 4;
            state = 1;
        }
    }

    @SuppressWarnings("null")
    private static final byte[] encodedBytes = { 7, -22, -128, 0, 13, -3, -23, 17, -13, 58, -58, -1, -23 };

    private static int decodeOffset = 3;

}
