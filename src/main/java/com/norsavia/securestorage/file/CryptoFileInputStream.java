/*
 * Adapts CryptoFile to InputStream for reading. The file is opened either with a caller-supplied
 * secret or with one read under a fingerprint prompt from a file beside the data file. Every read,
 * skip and available call goes straight to the native CryptoFile, so the stream keeps no buffer or
 * position of its own. Argument errors are reported as IllegalArgumentException with a message
 * rebuilt by decodeString.
 */
package com.norsavia.securestorage.file;

import android.annotation.TargetApi;
import android.content.Context;

import com.dorrarex.components.utils.annotations.PublicAPI;
import com.norsavia.internal2.FingerprintCrypto;
import com.norsavia.internal2.StringUtils;
import com.norsavia.securestorage.fingerprint.FingerprintOperationException;
import com.norsavia.securestorage.fingerprint.FingerprintOperationObserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

@PublicAPI
public class CryptoFileInputStream extends InputStream {
    private final CryptoFile cryptoFile;
    private static final String className = CryptoFileInputStream.class.getSimpleName();
    private static final byte[] stringTable = new byte[] {104, 53, -1, -97, 45, 2, -74, 67, 19, -9, 16, -6, -6, 11, 8, 1, -81, 79, 10, 0, 3, -82, 68, 5, -67, 80, 3, 1, -63, 67, 9, -7, 2, 19, 20, 2, 6, -6, 5, -12, -66, 69, 0, 15, -69, 79, -82, 68, 5, -67, 80, 9, -7, 2, -74, 81, 5, -80, 71, 10, 5, 6, 7};
    private static int seed = 8;

    /**
     * Rejects a secret that StringUtils.isEmpty flags before any file is opened. The same table
     * entry is passed as all three decodeString arguments.
     */
    public CryptoFileInputStream(File file, String secret) throws IOException, CryptoFileException {
        if (StringUtils.isEmpty(secret)) {
            byte b = stringTable[19];
            throw new IllegalArgumentException(decodeString(b, b, b).intern());
        } else {
            this.cryptoFile = CryptoFile.getInstanceForReading(file, secret);
        }
    }

    public CryptoFileInputStream(String filename, String secret) throws IOException, CryptoFileException {
        this((File)(new File(filename)), secret);
    }

    @TargetApi(23)
    public CryptoFileInputStream(Context context, File file, FingerprintOperationObserver operationObserver) throws FingerprintOperationException, IOException, SecurityException {
        if (context!=null && file!=null && operationObserver!=null) {
            String privateKeyPath = FingerprintCrypto.siblingPath(file.getAbsolutePath());
            String secret = FingerprintCrypto.readSecretWithFingerprint(context, privateKeyPath, operationObserver);
            this.cryptoFile = CryptoFile.getInstanceForReading(file, secret);
        }else {
            byte b = stringTable[15];
            throw new IllegalArgumentException(decodeString(b, b, b).intern());
        }
    }

    @TargetApi(23)
    public CryptoFileInputStream(Context context, String filename, FingerprintOperationObserver operationObserver) throws FingerprintOperationException, IOException, SecurityException {
        this((Context)context, (File)(new File(filename)), (FingerprintOperationObserver)operationObserver);
    }

    @Override
    public void close() throws IOException {
        this.cryptoFile.close();
        super.close();
    }

    @Override
    public int read() throws IOException {
        // Masks the byte to 0..255 so that a stored 0xFF reads as 255 rather than -1, which
        // callers would take as end of stream.
        byte[] buffer = new byte[1];
        int len = this.read(buffer, 0, 1);
        return len != -1 ? buffer[0] & 255 : -1;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        // Passes the native count through unchanged, and read() treats a -1 result as end of
        // stream.
        return this.cryptoFile.read(buffer, byteOffset, byteCount);
    }

    /**
     * Seeks from the start (whence 0) to the current position plus byteCount and returns the
     * number of bytes skipped.
     */
    @Override
    public long skip(long byteCount) throws IOException {
        // At position 10, a byteCount of 5 seeks to 15, and if seek reports 15 the result is 5. A
        // negative byteCount asks for an earlier offset.
        long start = this.cryptoFile.getCurrentPosition();
        return this.cryptoFile.seek(start + byteCount, 0) - start;
    }

    @Override
    public int available() throws IOException {
        // Size 100 at position 40 gives 60. The long difference is cast to int, which keeps only
        // its low 32 bits.
        return (int)(this.cryptoFile.getSize() - this.cryptoFile.getCurrentPosition());
    }

    // Each character is the previous one plus the next table delta minus two.
    private static String decodeString(int off, int pnt, int wrds) {
        // The length is 31 - pnt and the first character is 80 - 15 * off. Deltas are read from
        // stringTable starting at index 33 - 29 * wrds, and the index advances only after each
        // delta is used. High bytes are 0. The result is not interned here, so callers intern it.
        int idx = 33 - 29 *wrds;
        int fst = 80-15*off;
        int cur = 0;
        pnt = 31 - pnt;
        byte[] bts = stringTable;
        byte[] res = new byte[pnt];
        int prev = 0;
        int delta = 0;
        boolean one = true;
        while(true) {
            if(one) {
                res[cur++] = (byte) fst;
                if(cur == pnt) {
                    return new String(res, 0);
                }

                prev = fst;
                delta = bts[idx];
                one = false;
            } else {
                idx++;
                int disp = prev + delta - 2;
                fst = disp;
                one = true;
            }
        }
    }
}
