/*
 * Links a keystore key that needs fingerprint authentication to a small file holding ciphertext, a
 * separator and the IV, each part Base64. generateFingerprintKey must run first to create the key
 * under the alias that initCipher later loads. The encrypt and open methods check that their
 * source opens, get an authenticated encrypt cipher from authenticateCipher and write the file
 * through writeEncryptedFile. readSecretWithFingerprint reverses this: initCipher takes the IV
 * from that file, the user authenticates, and decryptString decrypts the first part.
 * authenticateCipher blocks its thread until the fingerprint callback settles, so it must not run
 * on the thread that delivers those callbacks.
 */
package com.norsavia.internal2;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.norsavia.license.SdkLicenseViolationException;
import com.norsavia.securestorage.database.SQLiteDatabase;
import com.norsavia.securestorage.file.CryptoFileException;
import com.norsavia.securestorage.file.CryptoFileInputStream;
import com.norsavia.securestorage.fingerprint.FingerprintOperationError;
import com.norsavia.securestorage.fingerprint.FingerprintOperationException;
import com.norsavia.securestorage.fingerprint.FingerprintOperationObserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

@TargetApi(23)
public final class FingerprintCrypto {

    /**
     * Keeps basePath's parent folder and puts a decoded prefix before the file name and a decoded
     * suffix after it; with no parent the folder is empty, so the result starts with the prefix.
     */
    public static String siblingPath(String basePath) {
        File baseFile = new File(basePath);
        String folder = baseFile.getParent();
        if (folder == null) folder = "";
        String fileName = baseFile.getName()
                + decodeString(encodedBytes[199], encodedBytes[48], encodedBytes[16]);
        byte seed = encodedBytes[108];
        return folder + decodeString(seed, seed | 0x24, encodedBytes[89]) + fileName;
    }

    public static void encryptFileWithFingerprint(Context context, String srcFile, String dstFile,
                                                  String passwordFilePath, FingerprintOperationObserver observer)
            throws FingerprintOperationException, CryptoFileException, IOException {

        // dstFile is not checked here; only the source, the password file path and the observer
        // are required.
        if (StringUtils.isEmpty(srcFile) || StringUtils.isEmpty(passwordFilePath) || observer == null) {
            throw new IllegalArgumentException(
                    decodeString(encodedBytes[0] - 1, encodedBytes[203] - 1, 86));
        }

        CryptoFileInputStream srcStream = null;
        try {
            // The stream is opened only to check that srcFile opens with passwordFilePath, and it
            // is closed at once; a failure here propagates before any fingerprint prompt appears.
            srcStream = new CryptoFileInputStream(srcFile, passwordFilePath);
        } finally {
            StreamUtils.closeQuietly(srcStream);
        }

        // Encrypt mode, so dstFile is not read by initCipher; only decryption reads an IV from the
        // file.
        Cipher cipher = authenticateCipher(context, observer, true, dstFile);

        // The plaintext written is the bytes of the passwordFilePath string in the default
        // charset.
        writeEncryptedFile(passwordFilePath, dstFile, cipher);
    }

    public static boolean deleteFile(String path) throws FingerprintOperationException {
        File f = new File(path);
        // Returns false when the file is absent or cannot be removed; nothing is thrown for that.
        return f.delete();
    }

    public static String readSecretWithFingerprint(Context context, String filePath,
                                                   FingerprintOperationObserver observer)
            throws FingerprintOperationException {
        // filePath is read twice: once for the IV while the cipher is set up, and again after
        // authentication for the ciphertext.
        Cipher cipher = authenticateCipher(context, observer, false, filePath);

        return decryptString(filePath, cipher);
    }

    public static void openDatabaseWithFingerprint(Context context, String srcDatabase,
                                                   String dstFile, String passwordFilePath,
                                                   FingerprintOperationObserver observer)
            throws SdkLicenseViolationException, FingerprintOperationException {

        // Unlike encryptFileWithFingerprint, passwordFilePath is not checked for emptiness here.
        if (StringUtils.isEmpty(srcDatabase) || observer == null) {
            throw new IllegalArgumentException();
        }

        SQLiteDatabase database = null;

        try {
            // The database is opened only to confirm it opens with passwordFilePath and is closed
            // straight away.
            database = SQLiteDatabase.openDatabase(srcDatabase, passwordFilePath, null, 1);
        } finally {
            StreamUtils.closeQuietly(database);
        }

        Cipher cipher = authenticateCipher(context, observer, true, dstFile);

        writeEncryptedFile(passwordFilePath, dstFile, cipher);
    }

    private static KeyStore getAndroidKeyStore(Context context)
            throws FingerprintOperationException {
        try {
            // Each call returns a new KeyStore instance, which callers must load before use.
            return KeyStore.getInstance(decodeString(encodedBytes[108], encodedBytes[85], encodedBytes[26]));
        } catch (KeyStoreException e) {
            int seed = offset | 0x64;
            throw new FingerprintOperationException(decodeString(seed, seed & 0x20, -encodedBytes[298]), e,
                    FingerprintOperationError.Unexpected);
        }
    }

    private static KeyGenerator createKeyGenerator(Context context)
            throws FingerprintOperationException {
        try {
            // Both the algorithm and the provider name come from decodeString; either lookup
            // failing maps to Unexpected.
            return KeyGenerator.getInstance(decodeString(206, encodedBytes[85], encodedBytes[44]),
                    decodeString(encodedBytes[108], encodedBytes[85], encodedBytes[26]));
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            int seed = 0xa6 & 0x78;
            throw new FingerprintOperationException(decodeString(166, seed, seed | 8), e,
                    FingerprintOperationError.Unexpected);
        }
    }

    public static void generateFingerprintKey(Context context) throws FingerprintOperationException {
        try {
            KeyGenerator keyGen = createKeyGenerator(context);
            // The keystore is loaded before the key is generated.
            getAndroidKeyStore(context).load(null);

            // Set the alias of the entry in Android KeyStore where the key will appear
            // and the constrains (purposes) in the constructor of the Builder
            keyGen.init(new KeyGenParameterSpec.Builder(
                    decodeString(54, encodedBytes[108], encodedBytes[31]),
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(decodeString(289, encodedBytes[18], encodedBytes[44]))
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(decodeString(242, 22, encodedBytes[16]))
                    .build());
            keyGen.generateKey();
        } catch (NoSuchAlgorithmException | CertificateException | IOException e) {
            throw new FingerprintOperationException(e, FingerprintOperationError.Unexpected);
        } catch (InvalidAlgorithmParameterException e) {
            // An InvalidAlgorithmParameterException from building or applying the spec is reported
            // as NoEnrolledFingerprint, not as Unexpected.
            throw new FingerprintOperationException(e,
                    FingerprintOperationError.NoEnrolledFingerprint);
        }
    }

    private static Cipher createCipher(Context context, boolean encrypt, String passFilePath)
            throws FingerprintOperationException {

        Cipher cipher;

        try {
            cipher = Cipher.getInstance(decodeString(291, encodedBytes[85], encodedBytes[108]));
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            int seed = encodedBytes[34] - 1;
            throw new FingerprintOperationException(decodeString(208, seed, seed + 2), e,
                    FingerprintOperationError.Unexpected);
        }

        // The cipher is initialised before it is handed to FingerprintManager, which needs a ready
        // cipher inside the CryptoObject.
        initCipher(context, cipher, encrypt, passFilePath);

        return cipher;
    }

    private static void initCipher(Context context, Cipher cipher, boolean encrypt,
                                   String passFilePath)
            throws FingerprintOperationException {
        try {
            KeyStore store = getAndroidKeyStore(context);
            store.load(null);

            SecretKey secretKey = (SecretKey) store.getKey(
                    decodeString(54, encodedBytes[108], encodedBytes[31]), null);
            if (encrypt) {
                // No IV is passed, so the cipher creates one; writeEncryptedFile reads it back
                // with getIV.
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);

            } else {
                // Decryption reuses the IV stored in the password file
                IvParameterSpec ivSpec = new IvParameterSpec(extractIv(passFilePath));
                cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            }
        } catch (InvalidKeyException e) {
            // KeyPermanentlyInvalidatedException is a subclass of InvalidKeyException, so a key
            // that the platform has invalidated lands here as PermanentKeyInvalidated.
            throw new FingerprintOperationException(e,
                    FingerprintOperationError.PermanentKeyInvalidated);
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException |
                IOException | NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
            byte seed = encodedBytes[8];
            throw new FingerprintOperationException(decodeString(seed, seed & 0x20, encodedBytes[32]), e,
                    FingerprintOperationError.Unexpected);
        }
    }

    private static String decryptString(String filePath, Cipher cipher)
            throws FingerprintOperationException {

        String fileData = readFileText(filePath);

        String[] inputData = fileData.split(
                decodeString(encodedBytes[108], -encodedBytes[198], encodedBytes[89]));
        // Exactly one separator is accepted; split drops trailing empty strings, so an empty file
        // or a missing IV part also gives length 1 and PasswordFileError.
        if (inputData.length != 2) {
            throw new FingerprintOperationException(FingerprintOperationError.PasswordFileError);
        }

        byte[] data = Base64.decode(inputData[0], Base64.DEFAULT);

        try {
            byte[] decryptedData = cipher.doFinal(data);
            // Decoded with the same default charset that writeEncryptedFile used to get the bytes.
            return new String(decryptedData, Charset.defaultCharset());

        } catch (BadPaddingException | IllegalArgumentException e) {
            throw new FingerprintOperationException(e, FingerprintOperationError.EncryptDecryptError);
        } catch (IllegalBlockSizeException e) {
            // IllegalBlockSizeException from the authenticated cipher maps to
            // PermanentKeyInvalidated, matching writeEncryptedFile.
            throw new FingerprintOperationException(e,
                    FingerprintOperationError.PermanentKeyInvalidated);
        }
    }

    private static byte[] extractIv(String filename) throws FingerprintOperationException {
        String fileData = readFileText(filename);
        // Same separator and same two-part rule as decryptString; the IV is the second part.
        String[] inputData = fileData.split(
                decodeString(encodedBytes[108], -encodedBytes[198], encodedBytes[89]));
        if (inputData.length != 2) {
            throw new FingerprintOperationException(FingerprintOperationError.PasswordFileError);
        }

        try {
            return Base64.decode(inputData[1], Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new FingerprintOperationException(e,
                    FingerprintOperationError.PasswordFileError);
        }
    }

    private static String readFileText(String filePath) throws FingerprintOperationException {
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(new FileInputStream(filePath), Charset.defaultCharset());

            final char[] arr = new char[512];
            StringBuffer buf = new StringBuffer();

            int numChars;
            // Reads in chunks of up to 512 characters until read returns -1; an empty file yields
            // an empty string.
            while ((numChars = reader.read(arr)) > 0) {
                buf.append(arr, 0, numChars);
            }

            return buf.toString();
        } catch (IOException e) {
            throw new FingerprintOperationException(e,
                    FingerprintOperationError.PasswordFileError);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                    // the content has already been read
                }
            }
        }
    }

    private static void writeEncryptedFile(String passFilePath, String outPath, Cipher cipher)
            throws FingerprintOperationException {
        OutputStreamWriter outputStreamWriter = null;
        try {
            outputStreamWriter = new OutputStreamWriter(new FileOutputStream(outPath),
                    Charset.defaultCharset());
            // The IV is fetched before doFinal; it is the one chosen when initCipher ran in
            // encrypt mode.
            byte[] iv = cipher.getIV();
            String encrypted = Base64.encodeToString(cipher.doFinal(
                    passFilePath.getBytes(Charset.defaultCharset())), Base64.DEFAULT);

            String ivStr = Base64.encodeToString(iv, Base64.DEFAULT);
            // Base64.DEFAULT adds line breaks, which Base64.decode skips when reading back; the
            // separator must never occur in Base64 output, or the two-part split would fail.
            outputStreamWriter.write(encrypted
                    + decodeString(encodedBytes[108], -encodedBytes[198], encodedBytes[89]) + ivStr);
            outputStreamWriter.flush();
        } catch (IOException e) {
            throw new FingerprintOperationException(e, FingerprintOperationError.PasswordFileError);
        } catch (BadPaddingException e) {
            throw new FingerprintOperationException(e, FingerprintOperationError.EncryptDecryptError);
        } catch (IllegalBlockSizeException e) {
            throw new FingerprintOperationException(e,
                    FingerprintOperationError.PermanentKeyInvalidated);
        } finally {
            StreamUtils.closeQuietly(outputStreamWriter);
        }
    }

    private static Cipher authenticateCipher(Context context,
                                             FingerprintOperationObserver observer,
                                             boolean encrypt, String passFilePath)
            throws FingerprintOperationException {

        // The service name is decoded; the cast assumes the returned service is a
        // FingerprintManager.
        FingerprintManager manager = (FingerprintManager) context.getSystemService(
                decodeString(encodedBytes[34], encodedBytes[89], -encodedBytes[25]));
        Cipher cipher = createCipher(context, encrypt, passFilePath);
        FingerprintManager.CryptoObject object = new FingerprintManager.CryptoObject(cipher);

        FingerprintAuthCallback callback = new FingerprintAuthCallback();

        // Authentication starts before the observer is told, so a cancelOperation call from
        // onFingerprintInputStart already finds a live signal.
        manager.authenticate(object, callback.getCancelSignal(), 0, callback, null);

        observer.onFingerprintInputStart(callback);

        try {
            // onFingerprintInputStop runs on success and on failure alike, always after the wait
            // ends.
            callback.waitForResult();

            observer.onFingerprintInputStop();

        } catch (FingerprintOperationException e) {
            observer.onFingerprintInputStop();
            throw e;
        }

        FingerprintManager.AuthenticationResult result = callback.getAuthenticationResult();
        // The checks run in order: a result wins, then a cancel by cancelOperation, and anything
        // else is an input error.
        if (result != null) {
            return result.getCryptoObject().getCipher();
        }

        if (callback.isCancelled()) {
            throw new FingerprintOperationException(FingerprintOperationError.OperationCancel);
        }

        throw new FingerprintOperationException(FingerprintOperationError.FingerprintInputError);
    }

    /**
     * Each string built in this class by decodeString reads its character steps from this table.
     */
    private static final byte[] encodedBytes = new byte[] {81, -90, 69, 127, 27, 8, 3, -7, -1, -68, 84, -5, -79, 73, 5, -5, 11, -84, 35, 38, 7, -8, -3, 13, 45, -10, 14, -3, -6, -5, -25, 26, 20, -38, 33, -5, 3, -13, 3, 5, -7, -2, 13, -2, 2, -9, 5, 6, 56, 3, 5, -7, -2, 13, -2, 2, -9, 5, 6, 18, -2, 18, -3, -13, -18, 33, -5, 3, -17, 6, -2, -31, 35, 5, -7, -2, 13, -2, 2, -9, 5, 6, -41, 26, 20, 37, -11, 12, 3, 0, -13, -2, 17, -84, 33, 49, -11, 14, -8, -8, 9, 6, -1, -69, -14, 7, 73, -15, 19, -12, -65, -7, 65, 13, -10, -68, 7, 73, -15, 18, 0, 4, -8, 3, -14, -61, -7, 77, 8, -2, 1, -84, 78, 1, 5, -84, 66, 3, -69, 69, 8, 3, 4, 5, -75, -14, 47, 19, 17, -14, 13, 4, -17, 13, -82, 77, 8, -2, 1, -84, 78, 1, 5, -84, 66, 3, -69, 78, 7, -9, 0, 27, 8, 3, -7, -1, -68, 84, -5, -79, 71, -2, 15, -84, 65, 13, -78, 73, 5, 5, 1, -19, 13, -11, 2, -69, 79, -9, -70, 43, 26, 20, -50, 30, 9, -9, 13, -17, 19, -5, 3, 4, 14, 27, 8, 3, -7, -1, -68, 84, -5, -79, 71, -2, 15, -84, 65, 13, -78, 73, 5, 5, 1, -19, 13, -11, 2, -69, 79, -9, -70, 35, 38, 7, -8, -3, 13, -5, -8, 16, -28, 25, 17, 3, 0, 5, 5, -7, 27, 8, 3, -7, -1, -68, 84, -5, -79, 71, -2, 15, -84, 65, 13, -78, 73, 5, 5, 1, -19, 13, -11, 2, -69, 79, -9, -70, 43, 26, 20, -38, 33, -5, 3, -13, -1, 1, 4, 14, -36, 20, -1, 1, -20, 33, -5, -8, 16, -28, 25, 17, 3, 0, 5, 5, -7};
    /**
     * Read here only by the error path of getAndroidKeyStore.
     */
    private static int offset = 153;

    // Builds a string from the encoded table: each character adds the next table delta to the previous one
    private static String decodeString(int start, int base, int lastIndex) {
        int value = 102 - base;
        int index = 0;
        // pos is moved forward before each read, so the first delta used is at start + 5.
        int pos = start + 4;
        byte[] buffer = encodedBytes;
        byte[] s = new byte[lastIndex + 1];

        while (true) {
            s[index] = (byte) value;
            pos++;
            if (index == lastIndex) {
                return new String(s, 0).intern();
            }
            value += buffer[pos];
            index++;
        }
    }
}
