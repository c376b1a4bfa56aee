/*
 * Checks that the app's own installed APK is intact and signed with a given certificate, reporting
 * the outcome as a KavError code. checkSignature opens the APK found by getApkSourcePath as a
 * verifying JarFile and lets verifyJarEntries walk its entries, reading each through
 * safeReadCertificates and requiring one shared certificate set. Only if that passes does it
 * compare the caller's certificate with the signing certificates PackageManager reports, parsed by
 * getSignatureCertificates. The static decodeText builds, from payloadBytes, the strings used for
 * the certificate type, the skipped entry prefix and the log text.
 */
package com.norsavia.internal2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import com.norsavia.shared.iface.KavError;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class ApkSignatureVerifier {
    private static final String TAG = ApkSignatureVerifier.class.getSimpleName();

    /**
     * Used only to reach this app's own package name, PackageManager and installed APK, so the
     * verifier always checks the package it runs in.
     */
    private final Context context;

    public ApkSignatureVerifier(Context context) {
        this.context = context;
    }

    /**
     * Returns KAV_OK only when the archive check passes and cert equals one of the package's
     * signing certificates. A failed archive check or no reported signing certificates gives
     * KAV_PROTECTION_INTEGRITY_CHECK_FAILED, and a null or unmatched cert gives
     * KAV_PROTECTION_CERTIFICATE_NOT_MATCH.
     */
    public int checkSignature(X509Certificate cert) {
        String apkSourcePath = getApkSourcePath();

        boolean verifyResult = false;
        try {
            // Passing true makes JarFile verify signed entries as they are read, which is what
            // lets verifyJarEntries obtain per-entry certificates. An IOException here or on close
            // leaves verifyResult false.
            JarFile jarFile = new JarFile(apkSourcePath, true);
            verifyResult = verifyJarEntries(jarFile);
            if (jarFile != null) {
                jarFile.close();
            }
        } catch (IOException e) {
        }

        if (!verifyResult) {
            return KavError.KAV_PROTECTION_INTEGRITY_CHECK_FAILED;
        } else {
            Certificate[] signatureCerts = this.getSignatureCertificates();
            // A missing or empty certificate list is reported as an integrity failure rather than
            // as a mismatch.
            if (signatureCerts != null && signatureCerts.length != 0) {
                if (cert == null) {
                    return KavError.KAV_PROTECTION_CERTIFICATE_NOT_MATCH;
                } else {
                    Certificate[] arrayOfCertificate = signatureCerts;
                    int i = 0;

                    while (i < arrayOfCertificate.length) {
                        Certificate signatureCert = arrayOfCertificate[i];
                        // Certificate.equals compares encoded forms, so cert matches when it is
                        // the same certificate as any one of the package signatures, at any
                        // position in the array.
                        if (signatureCert.equals(cert)) {
                            return KavError.KAV_OK;
                        }

                        ++i;
                    }

                    return KavError.KAV_PROTECTION_CERTIFICATE_NOT_MATCH;
                }
            } else {
                return KavError.KAV_PROTECTION_INTEGRITY_CHECK_FAILED;
            }
        }
    }

    /**
     * Asks PackageManager for this package's signatures and parses each one's bytes into an
     * X509Certificate, keeping PackageManager's order. Returns null if the package lookup fails or
     * any signature fails to parse, so one bad signature discards the whole list.
     */
    private Certificate[] getSignatureCertificates() {
        String packageName = this.context.getPackageName();

        Signature[] packageInfoSigs;
        try {
            PackageManager packageManager = this.context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            packageInfoSigs = packageInfo.signatures;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        ArrayList<X509Certificate> certificateList = new ArrayList<>();

        try {
            // The certificate type name comes from decodeText over payloadBytes, so changing
            // payloadBytes[53] or the table changes which factory is requested.
            CertificateFactory creator = CertificateFactory.getInstance(decodeText(payloadBytes[53],
                    payloadBytes[53] | 0x3a, payloadBytes[53]));

            for (Signature sig : packageInfoSigs) {
                byte[] byteSignature = sig.toByteArray();
                X509Certificate certificate = (X509Certificate) creator.generateCertificate(new ByteArrayInputStream(byteSignature));
                certificateList.add(certificate);
            }
        } catch (CertificateException ignored) {
            return null;
        }

        return certificateList.toArray(new Certificate[certificateList.size()]);
    }

    /**
     * Returns ApplicationInfo.sourceDir, the path of the installed APK, or null when the package
     * lookup fails.
     */
    private String getApkSourcePath() {
        PackageManager packageManager = this.context.getPackageManager();
        String packageName = this.context.getPackageName();

        try {
            ApplicationInfo packageApplicationState = packageManager.getApplicationInfo(packageName, 0);
            return packageApplicationState.sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    // Every checked entry must carry the same certificates as the first checked entry.
    private boolean verifyJarEntries(JarFile apkFile) {
        // Stays null until the first checked entry has been read. The 8 KB buffer is shared by
        // every entry read, because entry bytes are read only to drive verification and are then
        // discarded.
        Certificate[] lastCertificates = null;
        byte[] readBuffer = new byte[8192];
        Enumeration apkFiles = apkFile.entries();

        while (apkFiles.hasMoreElements()) {
            JarEntry jarEntry = (JarEntry) apkFiles.nextElement();
            // Directory entries and names starting with the decoded prefix are skipped entirely,
            // so they are held to no certificate requirement.
            if (!jarEntry.isDirectory() && !jarEntry.getName()
                    .startsWith(decodeText(payloadBytes[86], -payloadBytes[88], payloadBytes[32]))) {
                Certificate[] newCertificates = this.safeReadCertificates(apkFile, jarEntry, readBuffer);
                // A null result, from an unsigned entry or from a read failure caught in
                // safeReadCertificates, fails the whole check at once.
                if (newCertificates == null) {
                    return false;
                }
                if (lastCertificates == null) {
                    lastCertificates = newCertificates;
                    continue;
                }

                // This is an order-free set comparison. With a first set [A, B], an entry with [B,
                // A] passes, [A] fails on the length test, and [A, C] fails because B is not
                // found. A null slot in the first set never counts as found.
                for (int i = 0; i < lastCertificates.length; ++i) {
                    boolean found = false;

                    for (int j = 0; j < newCertificates.length; ++j) {
                        if (lastCertificates[i] != null && lastCertificates[i].equals(newCertificates[j])) {
                            found = true;
                            break;
                        }
                    }

                    if (!found || lastCertificates.length != newCertificates.length) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    // Reads the whole entry so its certificates become available; an ArithmeticException is retried up to ten times.
    private Certificate[] readEntryCertificates(JarFile apkFile, JarEntry apkFileEntry, byte[] readBuffer) throws IOException {
        // JarEntry.getCertificates only returns certificates once the entry has been read to the
        // end, so each attempt drains the stream fully before asking for them.
        for (int readAttempt = 0; readAttempt < 10; ++readAttempt) {
            try {
                InputStream stream = null;
                try {
                    stream = new BufferedInputStream(apkFile.getInputStream(apkFileEntry));

                    while (stream.read(readBuffer, 0, readBuffer.length) != -1) {
                    }
                } finally {
                    if (stream != null) {
                        stream.close();
                    }
                }

                return apkFileEntry.getCertificates();
            } catch (ArithmeticException e) {
                // Attempts are numbered 0 to 9. On the tenth ArithmeticException the error is
                // logged and rethrown, and safeReadCertificates then turns it into null. Earlier
                // ones are logged at info level, and the entry is read again from the start.
                if (readAttempt + 1 == 10) {
                    Log.e(TAG, decodeText(24, 55, payloadBytes[10]) + readAttempt
                            + decodeText(-payloadBytes[31], -payloadBytes[31] + 3, seedValue >>> 2));
                    throw e;
                }

                Log.i(TAG, decodeText(24, payloadBytes[53], payloadBytes[10]) + readAttempt);
            }
        }

        return null;
    }

    /**
     * Turns IOException and any RuntimeException, including a rethrown ArithmeticException, into
     * null, which verifyJarEntries treats as a failed check.
     */
    private Certificate[] safeReadCertificates(JarFile apkFile, JarEntry jarEntry, byte[] readBuffer) {
        try {
            return this.readEntryCertificates(apkFile, jarEntry, readBuffer);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
    /**
     * Mutable static passed as a decodeText key in readEntryCertificates, so changing it changes
     * the logged text.
     */
    private static int seedValue = 224;
    /**
     * Difference table read by decodeText. Each call reads a run of consecutive entries whose
     * start is set by keyB.
     */
    private static final byte[] payloadBytes = {80, 79, -12, 101, -37, -7, 7, 32, -5, -15, 8, -9, 6, 4, -85, 85,
            -16, 9, -14, -74, 45, 31, -13, 7, -29, -2, -9, -46, 63, 3, 12, -17, 11, -84, -10, 13, -21, -22, 26, 3, -10,
            -25, 82, -4, -11, -6, 12, -73, -14, 76, -1, -81, 75, 0, 1, -15, -71, 82, -4, -11, -6, 12, 32, -5, -15, 8,
            -9, 6, 4, -85, 85, -16, 9, -14, -74, 45, 31, -13, 7, -29, -2, -9, -34, -14, 82, -4, 5, -65, -28};

    // Decodes an obfuscated string from payloadBytes.
    private static String decodeText(int keyA, int keyB, int keyC) {
        // Builds keyA + 4 bytes. The first is 88 - keyC, and each next one is the previous plus
        // table[62 - keyB + k] plus 2, truncated to a byte. The bytes become chars with a zero
        // high byte, and the string is interned.
        byte[] table = payloadBytes;
        int value = 88 - keyC;
        int last = keyA + 4;
        int index = 62 - keyB;
        int pos = -1;
        byte[] buf = new byte[last];
        last--;
        int prev = 0;
        int delta = 0;
        int state;
        if (table == null) {
            prev = last;
            delta = index;
            state = 0x00;
        } else {
            state = 0x01;
        }
        while (true) {
            switch (state) {
                case 0x00:
                    index++;
                    value = prev + delta + 2;
                    state = 0x01;
                    continue;
                case 0x01:
                    pos++;
                    buf[pos] = (byte) value;
                    if (pos == last)
                        return new String(buf, 0x00).intern();
                    prev = value;
                    delta = table[index];
                    state = 0x00;
                    continue;
            }
        }
    }
}
