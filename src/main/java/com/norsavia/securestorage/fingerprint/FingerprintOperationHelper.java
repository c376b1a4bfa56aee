package com.norsavia.securestorage.fingerprint;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import com.dorrarex.components.utils.annotations.PublicAPI;
import com.norsavia.license.SdkLicenseViolationException;
import com.norsavia.internal2.StringUtils;
import com.norsavia.internal2.FingerprintCrypto;
import com.norsavia.securestorage.file.CryptoFileException;

import java.io.IOException;

/**
 * This class provides a set of convenient methods simplifying fingerprint-related operations.
 *
 * Note: this class requires Android 6.0 or higher.
 */
@PublicAPI
@TargetApi(Build.VERSION_CODES.M)
public final class FingerprintOperationHelper {

	/**
	 * Adds fingerprint authentication to the database specified by the path.
     *
	 * @param context Android context used to interact with OS services.
	 * @param dbPath The database path.
	 * @param password The database password.
	 * @param observer The observer to deal with fingerprint operation input events.
	 * @throws FingerprintOperationException If the fingerprint operation failed.
	 * @throws SdkLicenseViolationException If the SDK license is invalid.
	 * @throws IllegalArgumentException If a path or password is empty or any other argument is null.
	 */
	public static void addFingeprintToDb(Context context, String dbPath, String password,
                                         FingerprintOperationObserver observer)
                                            throws FingerprintOperationException, SdkLicenseViolationException {
        // All four arguments are checked before any path is derived or any key work starts. An
        // invalid argument therefore fails with nothing touched.
        if (StringUtils.isEmpty(dbPath) || StringUtils.isEmpty(password) || observer == null || context == null) {
            throw new IllegalArgumentException();
        }

        // The key file path comes from the database path through siblingPath. removeFingerprint
        // derives its path the same way, so both must keep using this call to reach the same file.
        final String dbKeyPath = FingerprintCrypto.siblingPath(dbPath);

        FingerprintCrypto.openDatabaseWithFingerprint(context,
                                                      dbPath,
                                                      dbKeyPath,
                                                      password,
                                                      observer);
	}

	/**
	 * Adds fingerprint authentication to the encrypted file.
     *
	 * @param context Android context used to interact with OS services.
	 * @param filePath The file path.
	 * @param password The password.
	 * @param observer The observer to deal with fingerprint operation input events.
	 * @throws IOException If an I/O error occurred.
	 * @throws CryptoFileException If a generic error occurred.
	 * @throws FingerprintOperationException If the fingerprint operation failed.
	 * @throws IllegalArgumentException If a path or password is empty or any other argument is null.
	 */
	public static void addFingerprintToCryptoFile(Context context, String filePath, String password,
                                                  FingerprintOperationObserver observer)
                                                    throws FingerprintOperationException,
                                                           CryptoFileException,
                                                           IOException {
        if (StringUtils.isEmpty(filePath) || StringUtils.isEmpty(password) || observer == null || context == null) {
            throw new IllegalArgumentException();
        }

        // The same siblingPath derivation as for databases. removeFingerprint relies on it to find
        // this key file again.
        final String fileKeyPath = FingerprintCrypto.siblingPath(filePath);

        FingerprintCrypto.encryptFileWithFingerprint(context,
                                                     filePath,
                                                     fileKeyPath,
                                                     password,
                                                     observer);
	}

	/**
	 * Removes fingerprint authentication from the database or the encrypted file.
     *
     * @param databaseOrFilePath The database path (or encrypted file).
	 * @return true on success, otherwise false.
	 * @throws FingerprintOperationException If the fingerprint operation failed.
	 * @throws IllegalArgumentException If the path is empty.
	 */
	public static boolean removeFingerprint(String databaseOrFilePath) throws FingerprintOperationException {
        // Only emptiness is checked. No context is needed because removal only deletes the derived
        // key file.
        if (StringUtils.isEmpty(databaseOrFilePath)) {
            throw new IllegalArgumentException();
        }

        final String dbKeyPath = FingerprintCrypto.siblingPath(databaseOrFilePath);

        // This deletes only the sibling key file and never the database or encrypted file itself.
        // The result of deleteFile is returned unchanged.
        return FingerprintCrypto.deleteFile(dbKeyPath);
	}

	/**
	 * Regenerates the fingerprint secret key.
     *
	 * @param context Android context used to interact with OS services.
	 * @throws FingerprintOperationException If the fingerprint operation failed.
	 * @throws IllegalArgumentException If the context is null.
	 */
	public static void updateSecretKey(Context context) throws FingerprintOperationException {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        // No path is taken, so the key is not tied to any one database or file.
        FingerprintCrypto.generateFingerprintKey(context);
	}

	/**
	 * Checks whether the fingerprint hardware is present.
	 * @param context Android context used to interact with OS services.
	 * @return true if the fingerprint hardware is present; otherwise - false.
	 */
	public static boolean isHardwareDetected(Context context) {
        // FingerprintManager only exists from API 23 (M), and @TargetApi does not stop older
        // devices running this. Older devices report false instead of failing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        // The service name is built at run time on every call. intern() returns the pooled
        // instance of that string.
        FingerprintManager fpManager = (FingerprintManager) context.getSystemService(
                                                  decodeString(keyBytes[10], keyBytes[10], keyBytes[10])
                                                                   .intern());
        // getSystemService returns null when the device offers no such service. That case counts
        // as no hardware.
        if (fpManager == null) {
            return false;
        }

        return fpManager.isHardwareDetected();
	}

	/**
	 * Checks whether any of fingerprints is enrolled in device security settings.
	 * @param context Android context used to interact with OS services.
	 * @return true if (at least one) fingerprint is registered; otherwise - false.
	 */
	public static boolean hasEnrolledFingerprints(Context context) {
        // This is the same API 23 guard as isHardwareDetected. Older devices report no enrolled
        // fingerprints.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        FingerprintManager fpManager = (FingerprintManager) context.getSystemService(
                                                  decodeString(keyBytes[10], keyBytes[10], keyBytes[10])
                                                                   .intern());
        // A missing service is reported as "nothing enrolled" rather than as an error.
        if (fpManager == null) {
            return false;
        }

        return fpManager.hasEnrolledFingerprints();
	}

	
	/**
	 * The class has only static methods, so the private constructor prevents instances.
	 */
	private FingerprintOperationHelper() {
	}

    private static int offset = 169;
    /**
     * This is the table read by decodeString. Changing any entry or the array length changes every
     * string built from it.
     */
    private static final byte[] keyBytes = new byte[] { 37, 113, -47, -75, -1, -3, 9, 4, -11, 4, 0, 11, -3, -4 };

    // Decodes an obfuscated string from the encoded table.
    private static String decodeString(int lengthSeed, int valueSeed, int indexSeed) {
        int position = 0;
        // The first byte is 2*valueSeed+102. Each later byte is the previous byte minus
        // source[index] plus 2, and index starts at 3-3*indexSeed+1. So the table holds
        // differences, not characters.
        int index = 3 - 3 * indexSeed;
        int value = 2 * valueSeed;
        value += 102;
        // The length is 4*lengthSeed+11, so lengthSeed 1 gives 15 bytes. One table entry is read
        // for every byte after the first, and all of those indexes must lie inside the table.
        int length = 4 * lengthSeed;
        length += 11;
        byte[] source = FingerprintOperationHelper.keyBytes;
        byte[] result = new byte[length];
        int previous = 0;
        int delta = 0;
        boolean store;
        if (source == null) {
            previous = index;
            delta = value;
            store = false;
        } else {
            store = true;
        }
        while (true) {
            if (store) {
                index++;
                result[position] = (byte) value;
                if (++position == length) {
                    // The hibyte constructor maps each byte b to char (b & 0xff) when hibyte is 0.
                    // No charset is involved.
                    return new String(result, 0);
                }
                previous = value;
                delta = source[index];
                store = false;
                continue;
            }

            value = previous - delta + 2;
            store = true;
        }
    }

}
