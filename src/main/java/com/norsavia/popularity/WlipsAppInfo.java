/*
 * Keeps, for each recorded package, two 16-byte digests and a bit set of system flags, and stores
 * a list of these records in a SettingsAccessor as one Java-serialized byte array.
 * getAddedPackages deserializes that array; addPackage reads it, appends one record and passes the
 * whole list to savePackages, which serializes it back. Both paths that write through the settings
 * end with settings.reset(). Each record externalizes itself as a version int followed by its
 * fields, and reading accepts version 1 alone.
 */
package com.norsavia.popularity;

import com.norsavia.internal2.StreamUtils;
import com.norsavia.internal2.SettingsAccessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class WlipsAppInfo implements Externalizable {
    /**
     * Final, so deserialization cannot swap the array; readExternal fills the 16-byte buffer that
     * the no-arg constructor allocated.
     */
    private final byte[] mApkMd5;
    private final byte[] mDexMd5;
    /**
     * Bit set built from the Flags constants and tested with a bitwise AND by the two is-methods.
     */
    private int mFlags;
    private static final byte[] cipherBytes = {119,-62,-58,3,-38,-9,20,-12,2,4,67,-66,-18,-1,16,-25,88,-84,9,-18,20,-26,-6,-3,4,-1,0,-4
            ,-3,14,0,67,-56,-22,2,-8,-4,49,-48,-1,38,-38,7,-10,78,-87,16,-14,-2,9,-7,0,51,25};

    private static int cipherKey = 185;
    public byte[] getApkMd5() {
        return mApkMd5;
    }

    public byte[] getDexMd5() {
        return mDexMd5;
    }

    public boolean isSystemApp() {
        return (mFlags & Flags.SYSTEM) != 0;
    }

    public boolean isUpdatedSystemApp() {
        return (mFlags & Flags.UPDATED_SYSTEM) != 0;
    }

    /**
     * Externalizable restores an object through this public no-arg constructor and then calls
     * readExternal on it.
     */
    public WlipsAppInfo() {
        mApkMd5 = new byte[16];
        mDexMd5 = new byte[16];
    }

    public WlipsAppInfo(byte[] apkMd5, byte[] dexMd5, boolean isSystem, boolean isUpdatedSystem) {
        // Both digests must be exactly 16 bytes, or a RuntimeException is thrown with a message
        // built by decodeString. Accepted arrays are stored as given, not copied, so later changes
        // by the caller show through the getters.
        if (apkMd5.length != 16 || dexMd5.length != 16) {
            int seed = -cipherBytes[13];
            throw new RuntimeException(decodeString(seed, seed, seed).intern());
        }
        mApkMd5 = apkMd5;
        mDexMd5 = dexMd5;

        // With both booleans true, mFlags becomes 1 | 2 = 3.
        if (isSystem) {
            mFlags |= Flags.SYSTEM;
        }
        if (isUpdatedSystem) {
            mFlags |= Flags.UPDATED_SYSTEM;
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Any version other than 1 throws, with the rejected version number appended to the
        // message.
        int version = in.readInt();
        switch (version) {
            case 1:
                in.read(mApkMd5);
                in.read(mDexMd5);
                mFlags = in.readInt();
                break;
            default:
                byte seed = cipherBytes[26];
                throw new RuntimeException(decodeString(seed, seed, seed).intern() + version);
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The order of writes must match readExternal: version 1, apk digest, dex digest, then
        // flags.
        out.writeInt(1);
        out.write(mApkMd5);
        out.write(mDexMd5);
        out.writeInt(mFlags);
    }

    public static List<WlipsAppInfo> getAddedPackages(SettingsAccessor settings) {

        ArrayList<WlipsAppInfo> addedPackages = new ArrayList<>();
        // A G count of zero or less clears the stored bytes, sets the H count to 1, resets, and
        // returns an empty list without reading anything.
        if (settings.getCountG() <= 0) {
            settings.setDataA(null);
            settings.setCountH(1);
            settings.reset();
            return addedPackages;
        }
        // An absent blob or a failed read yields an empty list, since addAll runs only after
        // readObject returns.
        try {
            byte[] bytes;
            bytes = settings.getDataA();
            if (bytes != null) {
                ObjectInputStream inputStream = new ObjectInputStream(new ByteArrayInputStream(bytes));
                ArrayList<WlipsAppInfo> readPackages = (ArrayList<WlipsAppInfo>) inputStream.readObject();
                addedPackages.addAll(readPackages);
            }
        } catch (IOException | ClassNotFoundException ignored) {
        }
        return addedPackages;
    }

    public static void addPackage(SettingsAccessor settings, byte[] apkMd5, byte[] dexMd5, boolean isSystem, boolean isUpdatedSystem) {
        // Works on a fresh copy of the stored list, so the saved result is the old records
        // followed by this one.
        ArrayList<WlipsAppInfo> addedPackages = new ArrayList<>(getAddedPackages(settings));
        addedPackages.add(new WlipsAppInfo(apkMd5, dexMd5, isSystem, isUpdatedSystem));
        savePackages(settings, addedPackages);
    }

    private static void savePackages(SettingsAccessor settings, ArrayList<WlipsAppInfo> packages) {
        // Sets the H count to 1 unless the G count already equals 1.
        if (settings.getCountG() != 1) {
            settings.setCountH(1);
        }
        ByteArrayOutputStream byteOutputStream = null;
        ObjectOutputStream oos = null;
        try {
            byteOutputStream = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(byteOutputStream);
            oos.writeObject(packages);
            settings.setDataA(byteOutputStream.toByteArray());
        } catch (IOException ignored) {
        } finally {
            StreamUtils.closeQuietly(oos);
            StreamUtils.closeQuietly(byteOutputStream);

            // Runs in finally, so reset happens even when serialization fails and no new bytes
            // were stored.
            settings.reset();
        }
    }

    private static class Flags {
        static final int SYSTEM = 1 << 0;
        static final int UPDATED_SYSTEM = 1 << 1;
    }

    // Decodes an obfuscated string from cipherBytes.
    static private String decodeString(int valueSeed, int positionSeed, int lengthSeed)
    {
        // The output length is 34 - 16 * lengthSeed, and the first byte is 85 - 12 * valueSeed.
        // Each later byte is the previous byte minus the table entry minus 1. Table reads start at
        // 21 - 17 * positionSeed and move forward one entry per byte.
        int index = 0;
        int last = 34 - 16 * lengthSeed;
        byte[] cipher = cipherBytes;
        int value = 85 - 12 * valueSeed;
        int position = 20 - 17 * positionSeed;
        byte[] array = new byte[last];
        last--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (cipher == null) {
            previous = value;
            delta = position;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                position++;
                array[index] = (byte) value;
                if (index == last) {
                    // The String(byte[], int) constructor turns each byte into a char whose high
                    // byte is 0.
                    return new String(array, 0);
                }
                previous = value;
                index++;
                delta = cipher[position];
                emit = false;
                continue;
            }
            value = previous + -delta - 1;
            emit = true;
        }
    }
}
