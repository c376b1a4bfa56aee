package com.norsavia.shared;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;

import com.dorrarex.components.utils.annotations.NotObfuscated;
import com.norsavia.antivirus.ThreatInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;

/**
 * This is a class that can perform various utility operations
 */
@NotObfuscated
public final class SdkUtils
{

	// Constants

    public static final boolean DEBUG_MODE = false;

    public static final boolean TEST_KSN_MODE = false;

    public static final String LOG_HEADER = "NORSAVIA";


    // Constructors

    private SdkUtils()
    {
    }


    // Interface methods

    public static boolean checkApkCertificateTrusted(Context context, ThreatInfo threatInfo, Signature[] trustedCertificates)
    {
        // A null result means the package is not installed or the file could not be read as a
        // package, and is reported as untrusted.
        Signature[] signatures = getSignatures(context, threatInfo);
        if (signatures == null)
        {
            return false;
        }

        // The trusted list goes first. A null on either side never yields SIGNATURE_MATCH, so a
        // missing list on either side returns false.
        if (compareSignatures(trustedCertificates, signatures) != PackageManager.SIGNATURE_MATCH)
        {
            return false;
        }
        return true;
    }

    public static boolean checkApkSignaturesTrusted(Signature[] trustedCertificates, Signature[] packageCertificates)
    {
        // A null package list also fails below, because compareSignatures reports FIRST_NOT_SIGNED
        // for it.
        if (trustedCertificates == null) {
            return false;
        }

        if (compareSignatures(packageCertificates, trustedCertificates) != PackageManager.SIGNATURE_MATCH)
        {
            return false;
        }
        return true;
    }

    public static Signature[] getSignatures(Context context, ThreatInfo threatInfo)
    {
        try
        {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo;
            // An installed application is looked up by package name. Any other threat is parsed
            // from its file path as a package archive.
            if (threatInfo.isApplication())
            {
                packageInfo = packageManager.getPackageInfo(threatInfo.getPackageName(),
                        PackageManager.GET_SIGNATURES);
            }
            else
            {
                packageInfo = packageManager.getPackageArchiveInfo(threatInfo.getFileFullPath(),
                        PackageManager.GET_SIGNATURES);
            }

            // getPackageArchiveInfo returns null for a file it cannot parse. That case is folded
            // into the same null as a missing package.
            return packageInfo == null ? null : packageInfo.signatures;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }

    public static PublicKey[] getPublicKeys(Context context, ThreatInfo threatInfo)
    {
        return getPublicKeys(getSignatures(context, threatInfo));
    }

    public static PublicKey[] getPublicKeys(Signature[] signatures)
    {
        if (signatures == null)
        {
            return null;
        }
        // Keys keep the order of the signatures, one slot each. A null signature leaves a null
        // slot.
        PublicKey[] publicKeys = new PublicKey[signatures.length];

        try
        {
            // One factory is reused for every signature. If any certificate fails to parse, the
            // whole result is null rather than a partial array.
            CertificateFactory certificateFactory = CertificateFactory.getInstance(decodeString(30, encodedKeyTable[17], (byte)((encodedKeyTable[17] | 0xb))));

            for (int i = 0; i != signatures.length; ++i)
                publicKeys[i] = toPublicKey(signatures[i], certificateFactory);
        }
        catch (CertificateException e)
        {
            return null;
        }

        return publicKeys;
    }

    public static PublicKey getPublicKey(Signature signature)
    {
        if (signature == null)
        {
            return null;
        }
        try
        {
            CertificateFactory certificateFactory = CertificateFactory.getInstance(decodeString(30, encodedKeyTable[17], (byte)((encodedKeyTable[17] | 0xb))));
            return toPublicKey(signature, certificateFactory);
        }
        catch (CertificateException e)
        {
            return null;
        }
    }

    public static void initLoggers(String AppFilesDir, String AppBackupDir)
    {
        // Native tracing is set up first. freeLoggers releases it last, after the three loggers.
        initDebugTraceJni();
        GregorianCalendar calendar = new GregorianCalendar();
        final String debugTraceName =
                AppFilesDir + decodeString(26,encodedKeyTable[31],(byte)0x38);
        final String debugTraceOldName =
                AppBackupDir + decodeString(-encodedKeyTable[1],encodedKeyTable[17],(byte)0x38) + calendar.getTimeInMillis() + decodeString((byte)encodedKeyTable[23],encodedKeyTable[24],(byte)0x39);
        final File traceFile = new File(debugTraceName);
        // The previous trace is copied before initFileLogger gets the same path. The copy's name
        // carries the current time in milliseconds, so each run keeps a separate backup.
        if (traceFile.exists())
        {
            // copy to old trace
            final File traceOldFile = new File(debugTraceOldName);
            try {
                InputStream fin = new FileInputStream(traceFile);
                OutputStream fout = new FileOutputStream(traceOldFile);
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of file, which ends the loop. A failed copy is only
                // printed, and the loggers are still started.
                while ((len = fin.read(buf)) > 0){
                    fout.write(buf, 0, len);
                }
                fin.close();
                fout.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        SdkUtils.initFileLogger(debugTraceName);
        SdkUtils.initConsoleLogger();
        SdkUtils.initAndroidLogger();
    }

	public static void freeLoggers()
	{
        SdkUtils.releaseFileLogger();
        SdkUtils.releaseConsoleLogger();
        SdkUtils.releaseAndroidLogger();
        SdkUtils.releaseDebugTraceJni();
	}

    /**
     * Tries to identify device type using screen density and screen size.<br/>
     * Device equals to Phone, if it's screen is lower than phone screen or screen diagonal is less than 7 inches.
     * <br/>
     * Device equals to Tablet, if it's screen greater or equals 7 inches.
     *
     * @param context Application context.
     * @return Device type. If this function can't identify device type, then returns DeviceType.Unknown.
     */
    public static DeviceType getDeviceType(Context context)
    {
        if (context == null)
            return DeviceType.Unknown;

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int widthPixels = (dm.widthPixels);
        int heightPixels = (dm.heightPixels);
        // Taking min and max makes the result the same in portrait and landscape.
        int minScreenSize = Math.min(widthPixels, heightPixels);
        int maxScreenSize = Math.max(widthPixels, heightPixels);

        // minimum phone screen size is 440x760
        if (minScreenSize < 440 || maxScreenSize < 760)
            return DeviceType.Phone;

        // Pixels divided by dots per inch gives inches. For example, 1200x1920 at 213 dpi gives
        // 5.63 x 9.01 in, a diagonal of 10.63, rounded to 11, which is a Tablet.
        double x = widthPixels / dm.xdpi;
        double y = heightPixels / dm.ydpi;
        long screenDiag = Math.round(Math.sqrt(x * x + y * y));

        // Rounding happens before the test, so a 6.5 in diagonal rounds to 7 and counts as a
        // Tablet.
        return screenDiag < 7 ? DeviceType.Phone : DeviceType.Tablet;
    }

    public static void decryptBuffer(byte[] buffer)
    {
        byte lastByteDecode = 0;
        // Decodes in place; an empty buffer is left unchanged. The key for each byte comes from
        // the previously decoded byte, starting from 0, so the first byte is shifted by -7: 10
        // becomes 3. Java's % can return a negative value, but the byte cast wraps it to the same
        // residue.
        for(int i = 0; i< buffer.length; i++) {
            // Each byte is shifted by (256 - 5 * previous decoded byte - 7) modulo 256
            buffer[i] =(byte)((buffer[i] + (byte)(256 - lastByteDecode*5 - 7)) % 256);
            lastByteDecode = buffer[i];
        }
    }

    public static boolean isPackageExisted(Context context, String targetPackage){
        PackageManager pm = context.getPackageManager();
        try {
            // Flags 0 are passed, since only the presence of the package matters.
            pm.getPackageInfo(targetPackage,0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static List<ApplicationInfo> getInstalledApplications(Context context, int flags)
    {
        // retry with a growing delay if PackageManager throws or returns null
        List<ApplicationInfo> list = null;
        // At most five attempts, with sleeps of 500, 1000, 1500, 2000 and 2500 ms. If every
        // attempt fails, the calling thread is blocked for 7.5 s in total. The result is never
        // null.
        for (int counter = 1; counter <= 5; ++counter)
        {
            try
            {
                list = context.getPackageManager().getInstalledApplications(flags);
            }
            catch (Exception e)
            {
                // log and retry
                Log.w(SdkUtils.decodeString(stringOffset - 1, encodedKeyTable[46], (byte)28),
                        SdkUtils.decodeString(58, (byte)23, encodedKeyTable[23]), e);
            }

            if (list != null)
            {
                break;
            }
            SystemClock.sleep(500 * counter);
        }

        if (list != null)
        {
            return list;
        }
        return Collections.emptyList();
    }

    public static List<PackageInfo> getInstalledPackages(Context context, int flags)
    {
        // retry with a growing delay if PackageManager throws or returns null
        List<PackageInfo> list = null;
        // Same retry schedule as getInstalledApplications: up to 7.5 s of sleeping, and an empty
        // list instead of null.
        for (int counter = 1; counter <= 5; ++counter)
        {
            try
            {
                list = context.getPackageManager().getInstalledPackages(flags);
            }
            catch (Exception e)
            {
                // log and retry
                Log.w(SdkUtils.decodeString(stringOffset - 1, encodedKeyTable[46], (byte)28),
                        SdkUtils.decodeString(19, (byte)19, encodedKeyTable[23]), e);
            }

            if (list != null)
            {
                break;
            }
            SystemClock.sleep(500 * counter);
        }

        if (list != null)
        {
            return list;
        }
        return Collections.emptyList();
    }

    /**
     * Constructs debug package version string.
     *
     * @param pi PackageInfo structure from PackageManager.
     * @return version string.
     */
    public static String getPackageStringForStatistics(PackageInfo pi)
    {
        // Joins versionName and versionCode with a separator. A null versionName appears as the
        // text "null".
        return pi.versionName + SdkUtils.decodeString(-encodedKeyTable[1], encodedKeyTable[23], (byte)0x39) + String.valueOf(pi.versionCode);
    }

    public static native long getFileINode(String path);

    public static native long getDebugTimeline();

    public static native int killParasiteProcesses();

    public static native void setenv(String name, String value);

    // Private methods

    private static int compareSignatures(Signature[] signatures, Signature[] otherSignatures)
    {
        if (signatures == null) {
            return otherSignatures == null ?
                    PackageManager.SIGNATURE_NEITHER_SIGNED : PackageManager.SIGNATURE_FIRST_NOT_SIGNED;
        }
        if (otherSignatures == null) {
            return PackageManager.SIGNATURE_SECOND_NOT_SIGNED;
        }

        // Sets ignore order and duplicates, so [A, A, B] matches [B, A]. A match needs the same
        // distinct signatures on both sides, not just one shared signature.
        HashSet<Signature> set1 = new HashSet<Signature>();
        for (Signature sig : signatures)
        {
            set1.add(sig);
        }
        HashSet<Signature> set2 = new HashSet<Signature>();
        for (Signature sig : otherSignatures)
        {
            set2.add(sig);
        }

        // Make sure that each signature matches one in the other set.
        if (set1.equals(set2))
        {
            return PackageManager.SIGNATURE_MATCH;
        }
        else
        {
            return PackageManager.SIGNATURE_NO_MATCH;
        }
    }

    private static PublicKey toPublicKey(Signature signature, CertificateFactory certificateFactory)
            throws CertificateException
    {
        // Leaves a null slot in getPublicKeys instead of failing the whole array.
        if (signature == null)
        {
            return null;
        }
        InputStream inStream = new ByteArrayInputStream(signature.toByteArray());
        Certificate certificate = certificateFactory.generateCertificate(inStream);
        return certificate.getPublicKey();
    }

    private static native void initFileLogger(String debugTraceName);

    private static native void releaseFileLogger();

    private static native void initConsoleLogger();

    private static native void releaseConsoleLogger();

    private static native void initAndroidLogger();

    private static native void releaseAndroidLogger();

    public static native void initDebugTraceJni();

    public static native void releaseDebugTraceJni();

    /**
     * Device type found from the screen size and density by {@link #getDeviceType(Context)}.
     */
    public enum DeviceType
    {
        Unknown, Phone, Tablet
    }

    private static final byte[] encodedKeyTable={105, -62, -29, 111, -63, -5, -9, 17, -1, -18, 40, -40, -8, -4, 16, -14, -3, 4, -2, 32, -50, -3, 1, 0, 3, -1, -22, 8, -9, -2, -8, 7, -24, 0, 12, -10, 39, -10, 2, -12, -63, -5, -9, 66, -65, -6, 5, -1, -18, 40, -40, -8, -4, 16, -14, -3, 4, -2, 17, -20, -5, -11, 7, -9, -1, -17, -65, -6, 5, };

    private static int stringOffset=36;


    // Each next byte is the previous one minus the table entry minus 3
    private static String decodeString(int offset, int length, int seed)
    {
        // Reads length table entries starting at index 66 - offset and returns length + 1
        // characters. That range must stay inside the 69-entry table, or an
        // ArrayIndexOutOfBoundsException is thrown.
        int tablePosition = 65 - offset;
        int currentByte = 103 - seed;
        byte[] decodedString = new byte[length + 1];
        int decodedCount = 0;

        while (true) {
            tablePosition++;
            decodedString[decodedCount] = (byte) currentByte;
            if (decodedCount++ == length) {
                // The two-argument byte constructor maps each byte to a char with a zero high
                // byte.
                return new String(decodedString, 0).intern();
            }
            currentByte = currentByte - encodedKeyTable[tablePosition] - 3;
        }
    }

}
