/*
 * Loads a license as an XML properties file from a given directory, but only after a second file
 * in that directory, decrypted with an embedded public key, ends with a digest of the first file.
 * The parsed properties then back a set of typed getters. One process-wide instance is created by
 * initialize and returned by getInstance, so initialize must run before any getter. Key names,
 * defaults, file names, algorithm names and error messages are rebuilt at call time by
 * decodeString from the shared stringData table, steered by each call's start, length and seed
 * arguments, many derived from keyOffset.
 */
package com.norsavia.internal2;

import android.util.Base64;

import com.norsavia.license.LicensingScheme;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

public final class LicenseManager2 {

    private static final String className = LicenseManager2.class.getSimpleName();

    /**
     * Volatile so that a thread reading it outside the lock in initialize or getInstance sees a
     * fully constructed object once another thread has assigned it.
     */
    private static volatile LicenseManager2 instance;

    /**
     * Filled only by loadProperties during construction; every getter reads it and nothing in the
     * class writes it afterwards.
     */
    private final Properties properties;
    /**
     * Shared source for every rebuilt string: decodeString reads its bytes as running character
     * differences, and several calls also pass single entries of it as start or seed arguments.
     * Changing one byte can therefore alter more than one rebuilt string, including file names,
     * algorithm names and the embedded key.
     */
    private static final byte[] stringData = { 8, -75, -68, -79, 4, 4, -6, -5, 18, 0, 2, 6, -8, -10, 18, -8, 12, 6, -25, 21, 2, -18, 20, -10, 11, 2, -10, -5, -3, 7, 10, -12, 2, 11, -6, 0, -16, 16, -19, 5, 3, 14, 3, -10, -2, 4, -5, -1, 20, -14, -5, 5, 6, -2, -1, 9, -11, 7, 10, -12, 2, 11, -6, 0, 3, -2, -10, 18, -17, 18, -20, 11, -4, -10, 14, -68, 73, -1, -13, 14, 23, -1, 8, -12, 20, 2, -2, -12, -68, 74, 11, -82, 79, 2, 6, -83, 87, -20, 12, -2, -4, -4, -11, -2, 20, -14, 14, -18, 5, 13, -1, 4, 0, 0, -8, 10, 7, 0, -19, 11, -4, -4, 3, 12, 1, -10, 14, -68, 56, 2, 18, -12, -5, 3, -2, -3, 12, 9, -11, -4, -1, 18, -12, -5, 21, 2, -18, 18, 3, -20, 18, -10, 14, -8, 7, -10, -4, -11, -2, 20, -14, -5, 22, -10, -5, 9, -5, 16, -20, 18, -10, 14, -8, 7, -10, -10, -2, 8, 4, -19, 21, 2, -18, 18, 3, -20, 18, -10, 14, -8, 7, -10, 27, 21, -88, 74, 11, -82, 67, 17, -2, -3, -5, 10, 0, -61, 63, -16, 21, -13, 10, -9, -4, 21, 2, -18, 18, 3, -20, 18, -10, 14, -8, 7, -10, 4, -11, -1, 20, -10, 7, 0, -14, 16, -8, 16, 4, -7, 4, -6, -11, 3, 3, 1, 19, -2, -16, 3, 23, 3, -16, 16, -19, 5, 10, -6, -3, 14, 8, -4, -16, 21, 2, -18, 18, 3, -20, 18, -10, 14, -8, 7, -10, -4, 15, 7, 4, -11, -1, 12, -2, 18, -24, 20, -10, 7, 0, -14, 11, -4, -14, 18, 3, -5, -8, 14, -18, 16, 8, -7, -10, 4, 14, 19, -1, 2, -4, -1, -3, 18, -24, 20, -10, 7, 0, -14, 5, 13, 0, -7, 4, -1, -56, 75, -10, 0, -10, -6, -19, 6, 4, 2, -21, 66, 12, -4, 9, 4, -8, 12, -11, 6, -76, 74, 11, -82, 79, 2, 6, -83, 84, 3, -4, 1, 0, 4, 3, -14, 0, 38, -4, 12, -83, 88, -21, 19, -82, 79, 2, 6, -83, 68, -1, 12, 1, -6, 0, -25, 16, 1, -3, -2, -5, -1, 20, -10, 7, 0, -14, 11, -4, 9, -4, 0, -17, 7, 16, 6, -7, -17, 27, 28, -11, -2, 20, -14, 14, -54, 25, -14, 8, 3, -24, -1, 3, 6, -2, -5, 3, 16, 1, -16, 5, -1, 20, -14, 3, 9, 4, -8, -3, 15, -19, 7, 10, -12, 2, 11, -6, 0, 12, -16, 3, 3, -5, 18, -10, 14, -8, 7, -10, -19, 15, 4, 10, -4, 11, -21, 18, -12, -5, 21, 2, -18, 20, -10, 11, 2, -10, -5, -3, 7, 10, -12, 2, 11, -6, 0, -4, 7, -19, 7, 10, -12, 2, 11, -6, 0, -17, 6, 0, 9, 3, 0, -8, 21, -75, 71, -14, 8, -61, 53, 14, -9, 15, -2, -5, -4, 10, 4, -11, -1, 20, -10, 7, 0, -14, 9, 10, 4, -19, 3, 3, 1, 19, -2, -16, 3, 23, 3, 18, -10, 14, -20, 20, -10, 7, 0, -14, 5, 13, -10, 2, -13, -2, 4, -9, 21, 2, -18, 20, -10, 11, 2, -10, -5, -3, 7, 10, -12, 2, 11, -6, 0, 19, -1, 2, -4, -1, -3, 18, -24, 20, -10, 7, 0, -14, 5, 13, 0, -7, 4, -1, -7, 21, -9, -1, 8, -12, 20, 2, -2, -12, -7, -4, -11, -2, 20, -14, 14, -18, 5, 13, -1, 4, 0, 0, -8, 10, 7, 0, -19, 11, -4, -4, 20, -2, 1, 6, -13, 19, -19, 21, 2, -18, 20, -10, 11, 2, -10, -5, -3, 7, 10, -12, 2, 11, -6, 0, 2, -17, -32, 66, 12, -4, 9, 4, -8, 12, -11, 6, -76, 74, 11, -82, 86, -6, 6, 3, -4, 1, 0, 4, 3, -14, 0, 4, 4, -6, -5, 18, 0, 2, 6, -8, -10, 18, -8, 12, 6, -25, 21, 2, -18, 20, -10, 11, 2, -10, -5, -3, 21, -13, 10, -9, -4, 22, -10, 5, -7, -2, -5, 3, 10, 6, -9, 6, -6, -7, 21, -15, 6, -2, 9, -7, 16, -12, 10, 4, 7, -16, -4, 21, 2, -18, 20, -10, 11, 2, -10, -5, -3, 7, 10, -12, 2, 11, -6, 0, 2, -17, -16, 16, -19, 14, 4, -11, -1, 12, -12, 22, -1, 4, -1, 2, -14, 0, -4, 4, 0, 19, -13, -5, 7, 10, -12, 2, 11, -6, 0, -3, -1, 32, -24, -11, -16, 24, -3, 17, 31, -41, 13, -9, 26, -46, 18, 14, -11, -2, 0, 17, 5, -19, 1, -12, 20, 8, -12, 4, 0, 0, 40, -23, -5, -8, 38, -21, -12, 3, 14, -15, -23, 12, 59, 9, -69, 37, -33, 71, -48, 43, -66, 1, 50, -11, 2, 25, 11, -44, 26, -49, 8, 65, -15, -20, -1, 9, 10, -19, -5, 10, 34, -10, -15, 33, -38, 1, -10, 35, -52, 1, 63, -27, -27, 32, -34, 48, -12, -13, 11, -25, 65, -6, -59, 57, -39, 19, -3, -12, 1, 39, -19, -15, 41, -10, -32, 19, -36, 33, 31, -42, 5, 44, -15, -44, 13, 46, -24, -21, 57, -10, 11, -76, 47, 16, -27, 25, -50, 39, 29, -36, 22, 4, -23, 8, 37, -1, -8, -31, 41, -29, -11, -7, 3, -21, -4, 41, -33, 39, 21, -24, -3, 25, -20, -12, 47, -3, 2, -54, 17, 36, -58, 55, 21, -36, 24, -7, -31, 23, -34, -7, 57, -23, 34, 3, 7, -18, -27, 48, -54, 13, 2, -3, -17, 61, -42, -6, 23, -8, -8, 9, 21, -7, 21, -23, -1, -26, 17, -25, 11, -7, 55, 12, -23, 30, -52, -15, 69, 2, -45, -4, -2, 17, -15, 2, 4, 10, -4, 11, -21, 18, -12, -5, 21, 2, -18, 20, -10, 11, 2, -10, -5, -3, 21, 2, -18, 18, 3, -20, 18, -10, 14, -8, 7, -10, -10, -2, 8, -16, 21, 2, -18, 18, 3, -20, 18, -10, 14, -8, 7, -10, 4, 4, -6, -5, 18, 0, 2, 6, -8, -10, 18, -8, 12, 6, -25, 21, 2, -18, 20, -10, 11, 2, -10, -5, -3, 21, -13, 10, -9, -4, 22, -10, 5, -7, -5, 15, 7, -21, 22, -22, 21, 2, -18, 20, -10, 11, 2, -10, -5, -3, 7, 10, -12, 2, 11, -6, 0, -5, -13, 19, -19, 21, 2, -18, 20, -10, 11, 2, -10, -5, -3, 8, 10, 4, -18, 21, 3, -1, -2, -6, -5, 7, 7, 7, -1, -19, 7, 10, -12, 2, 11, -6, 0, -4, -11, -2, 20, -14, 14, -18, 5, 13, -1, 4, 0, 0, -8, 10, 7, 0, -19, 11, -4, -4, 8, 4, 6, 28, -2, 0, -6, -70, 77, -2, -5, 3, 10, 6, -9, 6, -6, -70, 84, -15, 6, -2, 9, -7, -42, -25, -2, -3, 12, 9, -11, -4, -1, 18, -12, -5, 21, 2, -18, 20, -10, 11, 2, -10, -5, -3, 7, 10, -12, 2, 11, -6, 0, 46, 1, -2, 4, -81, 88, -14, 2, 4, -6, -68, 87, -16, 14, -8, -2, 20, -15, 6, -6, -70, 84, -9, -1, 8, -12, 20, 2, -2, -12, -42, -25, -4, -11, -2, 20, -14, 14, -18, 5, 13, -1, 4, 0, 0, -8, 10, 7, 0, -19, 11, -4, -4, 3, 22, 9, -4, 0, -17, 17, 3, 7, -10, -12, 25, -5, -4, -12, 11, 9, 9, -7, -17, 27, 28, -11, -2, 20, -14, 14, -54, 25, -14, 8, 3, -24, -10, -6, -19, 6, 4, 2, 9, -4, -14, 18, 3, -2, -10, 18, -17, 18, -20, 22, 6, -8, -10, 9, -4, 0, -17, 17, 3, 7, -10, -12, 25, -5, -4, -12, 11, 9, 9, -7, -17, 7, 16, 6, -7, -17, 27, 28, -11, -2, 20, -14, 14, -54, 25, -14, 8, 3, -24, 9, -4, 0, -17, 27, 28, -11, -2, 20, -14, 14, -54, 25, -14, 8, 3, -24, -16, 16, -19, 5, 10, -6, -3, 14, 8, -4, -16, 11, 6, 7, -14, 14, 5, -20, 12, -12, 15, 7 };
    /**
     * Not final, and combined by OR or addition into many decodeString arguments, so any change to
     * this value moves those calls to other bytes of stringData and yields different strings.
     */
    private static int keyOffset= 168;
    /**
     * Double-checked locking: the unsynchronized test skips the lock once an instance exists, and
     * the second test inside the lock stops two racing callers from both constructing. Only the
     * first successful call counts, so later calls with another path are ignored. If the
     * constructor throws, instance stays null and a later call tries again.
     */
    public static void initialize(String licensePath) {
        if (instance == null) {
            synchronized (LicenseManager2.class) {
                if (instance == null) {
                    instance = new LicenseManager2(licensePath);
                }
            }
        }
    }

    /**
     * Reads the volatile field once into a local so the null test and the return see the same
     * value; throws IllegalStateException until initialize has completed.
     */
    public static LicenseManager2 getInstance() {
        final LicenseManager2 current = instance;
        if (current == null) {
            throw new IllegalStateException(decodeString(354, 197, stringData[856]));
        }
        return current;
    }

    /**
     * Construction throws a RuntimeException, and so leaves no instance behind, when the signature
     * check or the XML parsing fails.
     */
    private LicenseManager2(String licensePath) {
        this.properties = new Properties();
        load(licensePath);
    }

    /**
     * Like the other boolean getters, returns true when the key is missing, and otherwise whatever
     * isTruthy decides for the stored text.
     */
    public boolean isEnabled() {
        return getBoolean(decodeString(538, 194, stringData[10]), true);
    }

    public boolean isTrialAllowed() {
        return getBoolean(decodeString(614, 195, stringData[30]), true);
    }

    public boolean isNetworkAllowed() {
        return getBoolean(decodeString(1084, 180, stringData[30]), true);
    }

    public boolean isDeviceBound() {
        return getBoolean(decodeString(710, keyOffset|0x17, stringData[776]), true);
    }

    public boolean isUpdateAllowed() {
        return getBoolean(decodeString(1063, 195, stringData[10]), true);
    }

    public boolean isDemo() {
        return getBoolean(decodeString(473, 205, stringData[29]), true);
    }

    public boolean isSupportIncluded() {
        return getBoolean(decodeString(448, keyOffset|0x16, stringData[244]), true);
    }

    public boolean isPremium() {
        return getBoolean(decodeString(stringData[47], stringData[47]&0xb7, stringData[244]), true);
    }

    /**
     * Prefers a millisecond value stored under the first key. Otherwise it reads a count of hours
     * from a second key, defaulting to a rebuilt string, and converts it, so a stored 48 gives
     * 172,800,000. Both branches throw NumberFormatException on non-numeric text, and the hours
     * path is limited to the int range.
     */
    public long getExpirationMillis() {
        if (properties.containsKey(decodeString(1026, 178, stringData[244]))) {
            return Long.parseLong(properties.getProperty(decodeString(1026, 178, stringData[244])));
        }
        return TimeUnit.HOURS.toMillis(Integer.parseInt(getString(decodeString(661, 181, stringData[244]), decodeString(244, 214, stringData[497]))));
    }

    public boolean isAutoRenew() {
        return getBoolean(decodeString(1166, keyOffset|0x14, stringData[199]), true);
    }

    public String getKeyCode() {
        return getString(decodeString(1285, 200, stringData[41]), decodeString(483, 0x1e3&0x2df, stringData[11]));
    }

    /**
     * The count and time getters below share one rebuilt default string and throw
     * NumberFormatException when the stored value or that default is not a plain integer of the
     * target width.
     */
    public int getMaxDevices() {
        return Integer.parseInt(getString(decodeString(285, 202, stringData[55]), decodeString(285, 215, stringData[76])));
    }

    public int getMaxUsers() {
        return Integer.parseInt(getString(decodeString(373, 202, stringData[776]), decodeString(285, 215, stringData[76])));
    }

    public int getSeatCount() {
        return Integer.parseInt(getString(decodeString(stringData[813], 206, stringData[55]), decodeString(285, 215, stringData[76])));
    }

    public long getStartTime() {
        return Long.parseLong(getString(decodeString(1010, 199, stringData[10]), decodeString(285, 215, stringData[76])));
    }

    public long getLicenseVersion() {
        return Long.parseLong(getString(decodeString(keyOffset + 2, 198, stringData[10]), decodeString(285, 215, stringData[76])));
    }

    public long getUsageCount() {
        return Long.parseLong(getString(decodeString(980, keyOffset|0x11, stringData[244]), decodeString(285, 215, stringData[76])));
    }

    public long getTrialDays() {
        return Long.parseLong(getString(decodeString(200, 195, stringData[55]), decodeString(285, 215, stringData[76])));
    }

    public long getUpdateWindow() {
        return Long.parseLong(getString(decodeString(129, 193, stringData[199]), decodeString(285, 215, stringData[76])));
    }

    public String getCustomerId() {
        return getString(decodeString(271, 201, stringData[109]), decodeString(503, 0x1f7&0x2de, stringData[22]));
    }

    public String getProductName() {
        return getString(decodeString(524, 201, stringData[776]), "");
    }

    /**
     * The two rebuilt names are compared case-insensitively first. Only when neither matches does
     * StringUtils.isBlank decide, so a missing key reaches that check with the empty default. Any
     * other text raises IllegalArgumentException whose message ends with the offending value.
     */
    public LicensingScheme getLicensingScheme() {
        final String scheme = getString(decodeString(695, 200, stringData[109]), "");
        if (matchesIgnoreCase(decodeString(120, 206, stringData[55]), scheme)) {
            return LicensingScheme.PerDevice;
        }
        if (matchesIgnoreCase(decodeString(stringData[371], 208, stringData[55]), scheme)) {
            return LicensingScheme.PerUser;
        }
        if (StringUtils.isBlank(scheme)) {
            return LicensingScheme.PerDevice;
        }
        throw new IllegalArgumentException(decodeString(1143, 192, stringData[841]) + scheme);
    }

    /**
     * Uses the same rebuilt default as getGraceDays and the hours path of getExpirationMillis.
     */
    public long getTimeout() {
        return Long.parseLong(getString(decodeString(435, 204, stringData[8]), decodeString(244, 214, stringData[497])));
    }

    public long getGraceDays() {
        return Long.parseLong(getString(decodeString(151, 196, stringData[4]), decodeString(244, 214, stringData[497])));
    }

    public int getMaxConnections() {
        return Integer.parseInt(getString(decodeString(keyOffset|0x150, 195, stringData[109]), decodeString(1083, 214, stringData[198])));
    }

    public int getRetryCount() {
        return Integer.parseInt(getString(decodeString(220, keyOffset|0x17, stringData[109]), decodeString(588, 214, stringData[832])));
    }

    /**
     * The contact getters return stored text unchanged, each with its own rebuilt default, and
     * never parse it.
     */
    public String getOwnerName() {
        return getString(decodeString(96, keyOffset|0x17, stringData[4]), decodeString(1300, 179, stringData[886]));
    }

    public String getEmail() {
        return getString(decodeString(1225, 1225&0x3f0, stringData[4]), decodeString(1248, keyOffset|0x10, stringData[886]));
    }

    public String getCompanyName() {
        return getString(decodeString(1119, keyOffset|0x17, stringData[4]), decodeString(386, 386>>>1, stringData[886]));
    }

    public String getRegion() {
        return getString(decodeString(589, keyOffset|0x16, stringData[4]), decodeString(1336, 198, stringData[886]));
    }

    /**
     * The default is 24 hours in milliseconds, 86,400,000. It is passed as a string, so the stored
     * value and the default go through the same parse.
     */
    public long getIssueTime() {
        return Long.parseLong(getString(decodeString(245, keyOffset|0x15, stringData[4]), Long.toString(TimeUnit.HOURS.toMillis(24L))));
    }

    public long getValidityDays() {
        return Long.parseLong(getString(decodeString(1353, 193, stringData[4]), Long.toString(TimeUnit.HOURS.toMillis(24L))));
    }

    public boolean isOfflineAllowed() {
        return getBoolean(decodeString(736, keyOffset|0x12, stringData[4]), true);
    }

    public boolean isOemLicense() {
        return getBoolean(decodeString(stringData[779], keyOffset|0x13, stringData[4]), true);
    }

    public boolean isReportingEnabled() {
        return getBoolean(decodeString(408, keyOffset|0x14, stringData[162]), true);
    }

    /**
     * The signature check runs first, so the properties are never parsed from a file whose digest
     * does not match. A failed check and any loading error both surface as RuntimeException, the
     * latter carrying only the original message.
     */
    private void load(String licensePath) {
        if (!isSignatureValid(licensePath)) {
            throw new RuntimeException(decodeString(stringData[323], 194, stringData[359]));
        }

        try {
            loadProperties(licensePath);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Opens the same data file name that isSignatureValid digests, and closes the stream in
     * finally even when loadFromXML throws.
     */
    private void loadProperties(String licensePath) throws IOException {
        final FileInputStream input = new FileInputStream(new File(licensePath, decodeString(298, 192, stringData[162])));
        try {
            properties.loadFromXML(input);
        } finally {
            input.close();
        }
    }

    /**
     * Either returns the comparison result or throws. Any exception from opening files, reading
     * the signature or verifying is rethrown as a RuntimeException holding only its message, and
     * the data stream is closed quietly in every case.
     */
    private boolean isSignatureValid(String licensePath) {
        FileInputStream input = null;
        try {
            input = new FileInputStream(new File(licensePath, decodeString(298, 192, stringData[162])));
            // The data stream is already open at this point, so the finally block is what closes
            // it if readLicenseFile throws.
            final byte[] signature = readLicenseFile(licensePath);
            return verifySignature(input, signature);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        } finally {
            StreamUtils.closeQuietly(input);
        }
    }

    /**
     * Reads the whole signature file, a separately named file in the same directory, into memory;
     * an IOException becomes a RuntimeException with its message.
     */
    private byte[] readLicenseFile(String licensePath) {
        FileInputStream lkFileInputStream = null;
        final ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
        try {
            lkFileInputStream = new FileInputStream(new File(licensePath, decodeString(559, keyOffset|0x12, stringData[162])));
            StreamUtils2.copy(lkFileInputStream, bufferStream);
            return bufferStream.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        } finally {
            StreamUtils.closeQuietly(lkFileInputStream);
        }
    }

    // The signature, decrypted with the embedded public key, must end with the digest of the input.
    private boolean verifySignature(InputStream input, byte[] signature) {
        try {
            // The key text is rebuilt from stringData and parsed in loadPublicKey. The same
            // rebuilt algorithm name is used for the Cipher below and for the KeyFactory in
            // loadPublicKey, so key and cipher stay matched.
            final PublicKey publicKey = loadPublicKey(decodeString(keyOffset|0x255, stringData[9], stringData[882]));
            final byte[] digest = computeDigest(input);
            final Cipher cipher = Cipher.getInstance(decodeString(734, 213, stringData[870]));
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            // Any failure of doFinal on the signature bytes throws and is handled by the catch
            // below instead of returning false.
            final byte[] decrypted = cipher.doFinal(signature);
            // Only the tail is compared, so any bytes that precede the digest in the decrypted
            // block are not checked.
            return endsWith(decrypted, digest);
        } catch (Exception e) {
            // The message joins a rebuilt prefix, the exception's simple class name, a rebuilt
            // separator and the original message; the exception itself is not attached as a cause.
            throw new RuntimeException(decodeString(keyOffset|0x401, 183, -stringData[849]) + e.getClass().getSimpleName() + decodeString(372, 214, stringData[206]) + e.getMessage());
        }
    }

    /**
     * Decodes the Base64 text with Base64.DEFAULT and reads it as an X.509 public-key encoding.
     * Both checked failures are replaced by fixed rebuilt messages, and the original exception is
     * dropped.
     */
    private PublicKey loadPublicKey(String publicKeyStr) {
        final byte[] publicKeyBuffer = Base64.decode(publicKeyStr, Base64.DEFAULT);
        try {
            final KeyFactory keyFactory = KeyFactory.getInstance(decodeString(734, 213, stringData[870]));
            return keyFactory.generatePublic(new X509EncodedKeySpec(publicKeyBuffer));
        } catch (InvalidKeySpecException e) {
            throw new IllegalArgumentException(decodeString(keyOffset|0x13, 203, stringData[886]));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(decodeString(634, keyOffset|0x14, stringData[870]));
        }
    }

    /**
     * Feeds the stream through the digest in 1024-byte chunks until read returns -1, hashing only
     * the bytes actually read in each pass. It leaves the stream open; closing it is the caller's
     * job.
     */
    private byte[] computeDigest(InputStream input) throws IOException {
        try {
            final MessageDigest digest = MessageDigest.getInstance(decodeString(keyOffset|0x457, (keyOffset|0x457)&0x3d1, stringData[359]));
            final byte[] buffer = new byte[1024];
            while (true) {
                int bytes = input.read(buffer);
                if (bytes == -1) {
                    break;
                }
                digest.update(buffer, 0, bytes);
            }
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(decodeString(321, 182, stringData[359]));
        }
    }

    /**
     * Compares arr2 with the last arr2.length bytes of arr1. With lengths 5 and 3 the offset is 2,
     * so arr1[2..4] is matched against arr2[0..2]. A shorter arr1 gives false at once, and an
     * empty arr2 always gives true.
     */
    private boolean endsWith(byte[] arr1, byte[] arr2) {
        final int offset = arr1.length - arr2.length;
        if (offset < 0) {
            return false;
        }
        for (int i = 0; i < arr2.length; i++) {
            if (arr1[offset + i] != arr2[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only a missing key yields the default. A stored value, even an empty one, goes to isTruthy,
     * so any text it rejects reads as false.
     */
    private boolean getBoolean(String propertyName, boolean defaultValue) {
        final String value = properties.getProperty(propertyName);
        if (value == null) {
            return defaultValue;
        }
        return isTruthy(value);
    }

    private String getString(String propertyName, String defaultValue) {
        return properties.getProperty(propertyName, defaultValue);
    }

    /**
     * Accepts the value when it equals either of two rebuilt strings, ignoring case.
     */
    private boolean isTruthy(String value) {
        return matchesIgnoreCase(decodeString(199, 214, stringData[30]), value) || matchesIgnoreCase(decodeString(keyOffset|0x116, 213, stringData[9]), value);
    }

    /**
     * str1 is always a string rebuilt by decodeString here, so a null str2 gives false rather than
     * throwing.
     */
    private static boolean matchesIgnoreCase(String str1, String str2) {
        return str1.equalsIgnoreCase(str2);
    }


    // Rebuilds a string whose characters are stored as running differences in stringData.
    private static String decodeString(int start, int lengthBase, int seed) {

        // Reading begins one past start + 4: the first character comes from seed alone, and each
        // later one consumes the next data byte.
        int dataIndex = start + 4;
        int pos = 0;
        // The first character is 121 minus seed, truncated to its low eight bits when stored.
        int current = 121 - seed;
        byte[] data = stringData;
        // Output length is 216 - lengthBase. lengthBase must stay below 216: 216 gives a
        // zero-length array whose first write throws, and anything larger gives a negative size.
        byte[] out = new byte[(216 - lengthBase)];
        int length = 216 - lengthBase;
        int emit = 1;
        int previous = 0;
        while (true) {
            // The loop alternates two phases. The emit phase stores current, stops after the last
            // position, and otherwise loads the next data byte as a difference. The other phase
            // turns that difference into the next character as previous plus difference minus 1,
            // so a character of 100 followed by a data byte of 6 gives 105.
            if (emit != 0) {
                dataIndex++;
                out[pos] = (byte) current;
                if (pos == length - 1) {
                    break;
                }
                pos++;
                previous = current;
                current = data[dataIndex];
                emit = 0;
            } else {
                // The sum is computed in int and may leave the byte range; the cast on the next
                // store keeps only the low eight bits.
                current = previous + current - 1;
                emit = 1;
            }
        }

        // The String constructor with a high byte of 0 maps each byte to the char with the same
        // unsigned value, so 0x80 to 0xFF become U+0080 to U+00FF. intern then returns the shared
        // instance for equal text.
        return new String(out, 0).intern();
    }
}
