package com.norsavia.internal2;

import com.norsavia.antivirus.multithread.ObjectInfo;

import java.lang.ref.WeakReference;

/**
 * A reusable holder handed out by ObjectPool. update overwrites every field, so a reference kept
 * after release may show another object's data.
 */
public final class ScanObjectInfo implements ObjectInfo {
    private String fileFullPath;
    private String objectName;
    private String packageName;
    private int threadId;
    private boolean isMalicious;
    /**
     * Held weakly so that pooled objects do not keep their pool alive. If the pool has been
     * collected, release does nothing.
     */
    private final WeakReference<ObjectPool> owner;

    public ScanObjectInfo(ObjectPool owner) {
        this.owner = new WeakReference<ObjectPool>(owner);
    }

    public void update(String fullPath, String objectName, String packageName, boolean isMalicious, int threadId) {
        this.fileFullPath = fullPath;
        this.objectName = objectName;
        // A null package is stored as an empty string, so getPackageName never returns null. Path
        // and name are stored exactly as given and may be null.
        this.packageName = packageName != null ? packageName : "";
        this.isMalicious = isMalicious;
        this.threadId = threadId;
    }

    public boolean isMalicious() {
        return isMalicious;
    }

    @Override
    public String getObjectName() {
        return objectName;
    }

    @Override
    public String getFileFullPath() {
        return fileFullPath;
    }

    @Override
    public int getThreadId() {
        return threadId;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public void release() {
        ObjectPool pool = this.owner.get();
        if (pool != null) {
            pool.release(this);
        }
    }

    @Override
    public String toString() {
        // The output lists threadId, file path, object name, package and the malicious flag in
        // that order, each after its decoded label.
        return new StringBuilder(decodeString(encodedBytes[17], encodedBytes[17] | 0x20, encodedBytes[28] - 1))
                .append(decodeString(decodeIndex & 0x3f, 57, encodedBytes[27])).append(threadId)
                .append(decodeString(encodedBytes[11], encodedBytes[17], encodedBytes[17] | 0x10))
                .append(decodeString(encodedBytes[28] - 1, encodedBytes[14] - 1, encodedBytes[28] - 1))
                .append(fileFullPath)
                .append(decodeString(encodedBytes[11], encodedBytes[17], encodedBytes[17] | 0x10))
                .append(decodeString(encodedBytes[32], 52, encodedBytes[17])).append(objectName)
                .append(decodeString(encodedBytes[11], encodedBytes[17], encodedBytes[17] | 0x10))
                .append(decodeString(-encodedBytes[26], 53, 24)).append(packageName)
                .append(decodeString(encodedBytes[11], encodedBytes[17], encodedBytes[17] | 0x10))
                .append(decodeString(encodedBytes[19], 58, 36)).append(isMalicious)
                .append(decodeString(encodedBytes[17], encodedBytes[17] | 0x22, encodedBytes[27])).toString();
    }

    // Each output byte is the previous one minus the next table delta plus two.
    private static String decodeString(int length, int value, int offset) {
        byte[] table = encodedBytes;
        length++;
        int outIndex = 0;
        int tableIndex = 39 - offset;
        value += 59;
        byte[] buffer = new byte[length];
        length--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (table == null) {
            previous = length;
            delta = tableIndex;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                tableIndex++;
                buffer[outIndex] = (byte) value;
                if (outIndex++ == length) {
                    return new String(buffer, 0).intern();
                }
                previous = value;
                delta = table[tableIndex];
                emit = false;
                continue;
            }
            value = previous + -delta + 2;
            emit = true;
        }
    }

    private static int decodeIndex = 138;
    private static final byte[] encodedBytes = new byte[]{46, -55, 112, -126, 19, -13, 22, -19, 4, -1, 4, 1, 17, 3,
            44, 28, 17, 0, -6, 12, -4, 4, 45, 28, 29, 14, -8, 15, 6, -1, 70, -71, 7, 44, 28, -1, -1, 9, 45, 28, 15, -6,
            7, 4, -15, 60, 28};
}
