package com.dorrarex.components.updater;

import android.util.Log;

import com.dorrarex.components.utils.annotations.NotObfuscated;

import java.io.IOException;
import java.io.InputStream;

/** Helper class for verifying authenticity of bases and software modules.
 * */
@NotObfuscated
public final class SignatureChecker {

    /** The single live instance; create() waits until it is closed. */
    private static volatile SignatureChecker instance = null;

    private static final Object LOCK = new Object();

    private static final byte[] encodedBytes = {82, 110, -19, 5, 22, 5, 5, 13, 4, 1, -6, -1, 17, -80, 70, 1, 16,
            3, 4, 8, -81, 69, 6, -66, 49, 42, -6, 3, 25, 1, 10, -10, 22, 4, 0, -10, -66, 38, 40, 0, 1, 11, -3, 16, -79,
            76, 13, -80, 81, 4, 8, -81, 70, 12, 6, 7, -11, 2, -64};

    private static int decodeOffset = 59;

    /** Creates a SignatureChecker object.
     * Blocks while another instance has not been closed yet.
     * @param publicKey Signature public keys.
     * @throws IllegalArgumentException if publicKey is null.
     * @return Returns an instance of This class.
     */
    public static SignatureChecker create(final byte[][] publicKey) {
        // Holds LOCK while waiting; LOCK.wait() releases it so close() can enter and call
        // notifyAll(). The loop re-checks instance because another waiting caller may take the
        // slot first.
        synchronized (LOCK) {
            while (instance != null) {
                try {
                    LOCK.wait();
                } catch (final InterruptedException e) {
                    // An interrupt is only printed; the loop goes on waiting, so create() never
                    // returns without an instance.
                    e.printStackTrace();
                }
            }

            // The constructor runs before the assignment, so if it throws (null publicKey)
            // instance stays null and later callers are not blocked.
            instance = new SignatureChecker(publicKey);
            return instance;
        }
    }

    private SignatureChecker(final byte[][] publicKey) {
        if (publicKey == null) {
            final byte seed = encodedBytes[9];
            throw new IllegalArgumentException(decode(seed, seed, seed).intern());
        }

        construct(publicKey);
    }

    /**
     * Scans registries for a record with the hash calculated from file name and InputStream.
     * @param fileName Name of the file to be checked.
     * @param inStream InputStream object to read file from which the hash is to be calculated.
     * @return true if hash found.
     * @throws IOException if an I/O error occurs during file read.
     */
    @SuppressWarnings({"OverloadedMethodsWithSameNumberOfParameters", "ResultOfMethodCallIgnored"})
    public boolean findFileInRegistries(final String fileName, final InputStream inStream) throws IOException {
        return findHash(calculateHash(fileName, inStream));
    }

    private native void construct(byte[][] publicKey);

    /**
     * Builds a string of 32 - 7 * lengthSeed bytes. The first byte is 83 - valueSeed, and each
     * next byte is the previous one plus source[28 - 24 * indexSeed + k] minus 3. For example,
     * lengthSeed 1 gives 25 bytes. Seeds must keep the length positive and every read inside
     * encodedBytes.
     */
    private static String decode(final int indexSeed, final int lengthSeed, final int valueSeed) {
        final byte[] source = encodedBytes;
        int value = 83 - valueSeed;
        final int length = 32 - 7 * lengthSeed;
        int position = 0;
        int index = 27 - 24 * indexSeed;
        final byte[] result = new byte[length];
        int previous = 0;
        int delta = 0;
        int state;
        if (source == null) {
            previous = index;
            delta = value;
            state = 0;
        } else {
            state = 1;
        }
        while (true) {
            if (state != 0) {
                index++;
                result[position] = (byte) value;
                if (++position == length) {
                    // The hibyte constructor maps each byte b to the char (b & 0xff).
                    return new String(result, 0);
                }
                previous = value;
                delta = source[index];
                state = 0;
                continue;
            }
            value = previous + delta - 3;
            state = 1;
        }
    }

    /**
     * Calculates hash for the data stored in an InputStream.
     * @param fileName Name of the file to be checked.
     * @param inStream InputStream object to read file from which the hash is to be calculated.
     * @return byte[] Calculated hash.
     * @throws IOException if an I/O error occurs during file read.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public native byte[] calculateHash(String fileName, InputStream inStream) throws IOException;

    /**
     * Scans registries for a record with calculated hash.
     * @param hash hash to be searched for
     * @return true if hash found
     */
    public native boolean findHash(byte[] hash);

    /**
     * Verifies digital signature.
     * @param data signed data
     * @param sign digital signature
     * @return true if signature is valid
     */
    public native boolean verifySignature(String data, byte[] sign);

    /**
     * Releases external resources of SignatureChecker.
     * Calling close() twice has no effect.
     */
    public void close() {
        // A non-zero mNativePtr means native resources are still held. Resetting it to 0 makes a
        // repeated close() skip destroy().
        if (this.mNativePtr != 0) {
            destroy();
            this.mNativePtr = 0;
        }
        synchronized (LOCK) {
            instance = null;
            // notifyAll wakes every blocked create(); only one of them gets the slot, and the rest
            // wait again.
            LOCK.notifyAll();
        }
    }

    private native void destroy();

    @NotObfuscated
    private volatile int mNativePtr;

    @Override
    @SuppressWarnings("deprecation")
    protected void finalize() throws Throwable {
        try {
            // This only logs when close() was never called; native resources are not released
            // here.
            if (this.mNativePtr != 0) {
                final String simpleName = SignatureChecker.class.getSimpleName();
                final byte seed = encodedBytes[34];
                Log.e(simpleName, decode(seed, seed, seed).intern());
            }
        } finally {
            super.finalize();
        }
    }

}
