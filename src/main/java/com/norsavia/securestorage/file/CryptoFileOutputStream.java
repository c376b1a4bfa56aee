/*
 * Adapts CryptoFile to OutputStream, choosing between a write open and an append open. The file is
 * opened with either a caller's secret or one unlocked with a fingerprint from a file beside the
 * target. Writes, flush and close all forward to the native file, and single-byte writes are
 * wrapped into a one-element array. Bad arguments throw IllegalArgumentException with text rebuilt
 * by decodeString; the secret constructors and the fingerprint constructor pass different argument
 * triples, so they report different messages.
 */
package com.norsavia.securestorage.file;

import android.annotation.TargetApi;
import android.content.Context;

import com.dorrarex.components.utils.annotations.PublicAPI;
import com.norsavia.internal2.FingerprintCrypto;
import com.norsavia.securestorage.fingerprint.FingerprintOperationException;
import com.norsavia.securestorage.fingerprint.FingerprintOperationObserver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

@PublicAPI
public class CryptoFileOutputStream extends OutputStream {
    private final CryptoFile cryptoFile;
    private static final byte[] stringTable = new byte[] {50, 9, 100, -86, -45, -2, 74, -67, -19, 9, -16, 6, 6, -11, -8, -1, 81, -79, -10, 0, -3, 82, -68, -5, 67, -80, -3, -1, 63, -67, -9, 7, -2, -19, -20, -2, -6, 6, -5, 12, 66, -69, 0, -15, 69, -79, 82, -68, -5, 67, -80, -9, 7, -2, 74, -81, -5, 80, -71, -10, -5, -6, -7};
    private static int seed = 248;

    /**
     * Accepts any non-null, non-empty secret, so a blank " " passes. It always uses the write
     * open, and getInstaceForWriting turns a CryptoFileException into a RuntimeException, which is
     * why only FileNotFoundException is declared.
     */
    public CryptoFileOutputStream(File file, String secret) throws FileNotFoundException {
        if (secret != null && !secret.equals("")) {
            this.cryptoFile = CryptoFile.getInstaceForWriting(file, secret);
        } else {
            byte b = stringTable[19];
            int b2 = -stringTable[15];
            throw new IllegalArgumentException(decodeString(b, b2, b2).intern());
        }
    }

    /**
     * Makes the same secret check as the two-argument constructor. When append is true,
     * getInstanceForAppending can throw CryptoFileException directly. When it is false, the write
     * open reports the same failure as a RuntimeException.
     */
    public CryptoFileOutputStream(File file, boolean append, String secret) throws FileNotFoundException, CryptoFileException {
        if (secret != null && !secret.equals("")) {
            if (append) {
                this.cryptoFile = CryptoFile.getInstanceForAppending(file, secret);
            } else {
                this.cryptoFile = CryptoFile.getInstaceForWriting(file, secret);
            }

        } else {
            byte b = stringTable[19];
            int b2 = -stringTable[15];
            throw new IllegalArgumentException(decodeString(b, b2, b2).intern());
        }
    }

    /**
     * Delegates to the three-argument File constructor with append false, so the declared
     * exceptions include CryptoFileException even though the write path wraps it.
     */
    public CryptoFileOutputStream(String filename, String secret) throws FileNotFoundException, CryptoFileException {
        this((File)(new File(filename)), false, secret);
    }

    public CryptoFileOutputStream(String filename, boolean append, String secret) throws FileNotFoundException, CryptoFileException {
        this((File)(new File(filename)), append, secret);
    }

    @TargetApi(23)
    public CryptoFileOutputStream(Context context, File file, boolean append, FingerprintOperationObserver operationObserver) throws FileNotFoundException, CryptoFileException, FingerprintOperationException {
        if (context!=null && file!=null && operationObserver!=null) {
            String privateKeyPath = FingerprintCrypto.siblingPath(file.getAbsolutePath());
            String secret = FingerprintCrypto.readSecretWithFingerprint(context, privateKeyPath, operationObserver);
            if (append) {
                this.cryptoFile = CryptoFile.getInstanceForAppending(file, secret);
            } else {
                this.cryptoFile = CryptoFile.getInstaceForWriting(file, secret);
            }
        }else {
            // This argument order differs from the (b, b2, b2) used by the secret constructors, so
            // a different message is built.
            byte b = (byte)(-stringTable[15]);
            byte b2 = stringTable[19];
            throw new IllegalArgumentException(decodeString(b, b2, b2).intern());
        }
    }

    @TargetApi(23)
    public CryptoFileOutputStream(Context context, String filename, boolean append, FingerprintOperationObserver operationObserver) throws FileNotFoundException, CryptoFileException, FingerprintOperationException {
        this((Context)context, (File)(new File(filename)), (boolean)append, (FingerprintOperationObserver)operationObserver);
    }

    @Override
    public void flush() throws IOException {
        this.cryptoFile.flush();
        super.flush();
    }

    @Override
    public void close() throws IOException {
        // The native file is closed before OutputStream.close, so an exception from it skips the
        // super call.
        this.cryptoFile.close();
        super.close();
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        this.cryptoFile.write(buffer, offset, count);
    }

    @Override
    public void write(int oneByte) throws IOException {
        // The cast keeps only the low eight bits, as OutputStream specifies, so 0x1FF is written
        // as 0xFF.
        this.write(new byte[]{(byte)oneByte}, 0, 1);
    }

    // Each character is the previous one minus the next table delta minus two.
    private static String decodeString(int pnt, int wrds, int a) {
        // The length is a + 30 and the first character is 15 * wrds + 65. Deltas start at
        // stringTable index 33 - 29 * pnt and advance after each read. fst is a signed byte, so a
        // previous character above 127 enters the sum sign-extended. Only the low eight bits are
        // stored and the String high byte is 0, so the result is the same modulo 256.
        a += 30;
        wrds = 15 * wrds;
        wrds += 65;
        int idx = 0;
        byte[] bts = stringTable;
        pnt = 33 - 29 * pnt;
        byte[] res = new byte[a];
        boolean one = true;
        byte fst = (byte) wrds;
        int cur = 0;

        while(true) {
            if(one) {
                res[idx] = (byte) wrds;
                ++idx;
                if(idx == a) {
                    return new String(res, 0);
                }

                fst = (byte) wrds;
                cur = bts[pnt];
                pnt++;
                one = false;
            }else {
                int disp = fst + -cur - 2;
                wrds = disp;
                one = true;
            }
        }
    }
}
