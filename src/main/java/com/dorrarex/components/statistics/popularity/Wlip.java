/*
 * Reports one installed package to native statistics code. It takes the package's APK path, fills
 * in any missing APK or DEX MD5 digest through the native helpers in Wlips, and looks up the
 * installer package. It then passes all of it to a native send, with the verdict and trust
 * scenario as ordinals. The statistics type chosen at construction goes with every report.
 */
package com.dorrarex.components.statistics.popularity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.norsavia.shared.SdkUtils;

import java.io.File;

public class Wlip
{
	private static final String TAG = Wlip.class.getSimpleName();

	private int statisticsType;

	public Wlip(int statisticsType)
    {
        this.statisticsType = statisticsType;
    }

	public boolean sendPopularity(final Context context, final PackageInfo packageInfo, byte[] apkMd5, byte[] dexMd5,
			final WlipVerdict verdict, final WlipTrustScenario scenario)
	{
		PackageManager manager = context.getPackageManager();
		// The source path is split into its file name and its parent directory for the send. The
		// hash lookups use the full path.
		File sourceFile = new File(packageInfo.applicationInfo.sourceDir);
		
		String filePath = sourceFile.getName();
		String dirPath = sourceFile.getParent();
		
		String packageStatistics = SdkUtils.getPackageStringForStatistics(packageInfo);
		int appVcode = packageInfo.versionCode;
		
		// A caller that already has the digests can pass them to skip hashing; null makes the
		// native code hash the file at the full source path.
		if (apkMd5 == null) {
		    apkMd5 = Wlips.getApkMd5(sourceFile.getPath());
        }

		if (dexMd5 == null) {
		    dexMd5 = Wlips.getDexMd5(sourceFile.getPath());
        }

		// If either digest is still null after the lookup, the method returns false before
		// anything is sent.
		if (apkMd5 == null || dexMd5 == null) {
			return false;
		}

		// The installer stays null when the package manager rejects the name with
		// IllegalArgumentException, and the send still goes ahead.
		String installerPackName = null;
		try {
			installerPackName = manager.getInstallerPackageName(packageInfo.packageName);
		}
		catch (IllegalArgumentException e) {
			// ignore
		}

		// Enum ordinals are sent, so reordering the WlipVerdict or WlipTrustScenario constants
		// changes the numbers the native side receives.
		boolean wlipSent = send(filePath, dirPath, packageInfo.packageName, installerPackName, packageStatistics,
				appVcode, apkMd5, dexMd5, statisticsType, verdict.ordinal(), scenario.ordinal());

		if (!wlipSent) {
			return false;
		}

		return true;
	}

	private static native boolean send(String filePath, String dirPath, String packageName, String installerPackName,
			String packageStatistics, int appVcode, byte[] apkMd5, byte[] dexMd5, int wlipType, int verdict,
			int trustScenario);
}
