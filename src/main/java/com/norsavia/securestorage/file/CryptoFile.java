/*
 * Wraps a file whose reads, writes, seeks, sizing, flush and close are all native methods, opened
 * with a secret. Instances come from the static factories, which pass the absolute path, an
 * integer flag set, the secret and the class-level secretKey bytes to NativeFileOpener. The
 * constructors end in the native initWithPath. Closeable and Flushable let the stream wrappers
 * forward their flush and close calls to it and allow use in try-with-resources.
 */
package com.norsavia.securestorage.file;

import com.dorrarex.components.utils.annotations.NotObfuscated;
import com.norsavia.internal2.NativeFileOpener;
import com.norsavia.internal2.OpenParameters;
import com.norsavia.internal2.SyntheticConstructorMarker;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.Flushable;
import java.io.IOException;

@NotObfuscated
public final class CryptoFile implements Closeable, Flushable {
    private static final String className = CryptoFile.class.getSimpleName();
    @NotObfuscated
    private volatile int mFile;
    // Placeholder key material; supply the real value.
    private static final byte[] secretKey = new byte[16];

    private CryptoFile(String filename, int flags, String secret, byte[] secretIv) throws CryptoFileException {
        this.initWithPath(filename, flags, secret, secretIv);
    }

    public static CryptoFile getInstanceForReading(File file, String secret) throws FileNotFoundException, CryptoFileException {
            return open(file, 0, secret);
    }

    public static CryptoFile getInstanceForAppending(File file, String secret) throws FileNotFoundException, CryptoFileException {
            // Append and write share bits 1 and 64 and differ only in 1024 versus 512. These flags
            // go unchanged into OpenParameters.
            return open(file, 1 | 64 | 1024, secret);
    }

    /**
     * Wraps a CryptoFileException in an unchecked RuntimeException, so this factory declares only
     * FileNotFoundException. A caller that must react to the crypto failure has to catch
     * RuntimeException and inspect its cause.
     */
    public static CryptoFile getInstaceForWriting(File file, String secret) throws FileNotFoundException {
        try {
            return open(file, 1 | 512 | 64, secret);
        } catch (CryptoFileException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each call creates a new NativeFileOpener for the absolute path and hands the same static
     * secretKey array to OpenParameters along with the caller's secret.
     */
    private static CryptoFile open(File file, int flags, String secret) throws FileNotFoundException, CryptoFileException {
        String path = file.getAbsolutePath();
        CryptoFile cryptoFile;
            try {
                NativeFileOpener nativeCryptoFile = new NativeFileOpener(path);
                OpenParameters openParams = new OpenParameters(flags, secret, secretKey);
                cryptoFile = nativeCryptoFile.open(openParams);
                return cryptoFile;
            }catch (CryptoFileException e) {
                throw e;
            }

    }

    public native int read(byte[] buffer, int offset, int length) throws IOException;

    public native void write(byte[] source, int offset, int count) throws IOException;

    public native long seek(long offset, int whence) throws IOException;

    public native void setSize(long size) throws IOException;

    public native long getSize() throws IOException;

    public native long getCurrentPosition() throws IOException;

    @Override
    public native void flush() throws IOException;

    @Override
    public native void close() throws IOException;

    private native void initWithPath(String filename, int flags, String secret, byte[] secretIv);

    /**
     * Public so that code outside this class can construct instances while the private constructor
     * stays hidden. The marker parameter keeps the two signatures distinct, and both paths end in
     * the native initWithPath.
     */
    public CryptoFile(String filename, int flags, String secret, byte[] secretIv, SyntheticConstructorMarker marker) throws CryptoFileException {
        this(filename, flags, secret, secretIv);
    }
}
