/*
 * Checks one installed package against the antivirus UDS facade and the app policy manager, then
 * reports the outcome to statistics, policy submission and categorization. run first requires the
 * SDK and antivirus singletons to be initialized, then applyToFacade picks a facade call by
 * comparing expectedTag with strings built by decodeString. Only one tag value goes on to load the
 * PackageInfo, optionally compute and report a WLIP verdict, submit the package to
 * AppPolicyManager, report it to StatisticsScheduler, clear it from the pending store and request
 * categorization. checkVerdict sets the shared verdictOverridden flag, which reportWlipVerdict and
 * the submission step read, so it must run before both.
 */
package com.norsavia.internal2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dorrarex.components.statistics.StatisticsManager;
import com.dorrarex.components.statistics.StatisticsType;
import com.dorrarex.components.statistics.popularity.WlipTrustScenario;
import com.dorrarex.components.statistics.popularity.WlipVerdict;
import com.norsavia.antivirus.impl.UdsFacade;
import com.norsavia.appcontrol.impl.AppControlImpl;
import com.evvania.ksn.locator.ServiceLocator;

class AppTrustChecker implements Runnable {
    private final String packageName;
    private final Context appContext;
    private final boolean recordPackage;
    /**
     * Set only by checkVerdict when the policy manager takes over an inconclusive verdict; it is
     * never reset, so it stays true for any later run on the same instance.
     */
    private boolean verdictOverridden;
    private final String expectedTag;
    /**
     * Table of signed deltas that decodeString walks to build the exception messages and tag
     * values compared in run and applyToFacade.
     */
    private static final byte[] encodedStrings = { 119, -25, -29, -62, 11, -12, 12, -5, -8, -7, -56,
            57, 3, 4, -17, 7, 4, -72, 49, 0, 15, -13, 4, -3, -66, 32, -17, 0, 6, -12, 4,
            -4, 24, -15, -15, 9, -6, -13, 0, 0, -3, 11, -12, 12, -5, -8, -7, -56, 57, 3,
            4, -17, 7, 4, -72, 49, 0, 15, -13, 4, -3, -66, 32, -17, 0, 6, -12, 4, -4, 24,
            -32, 1, -2, -1, -3, 11, -12, 12, -5, -8, -7, -56, 57, 3, 4, -17, 7, 4, -72,
            49, 0, 15, -13, 4, -3, -66, 32, -17, 0, 6, -12, 4, -4, 24, -15, -15, 6, 0, 5,
            -19, -3, 35, -80, 65, 16, -4, -1, -7, -4, -6, 15, -27, 17, -13, 4, -3, -17, 2,
            10, -3, -10, 1, -4, -59, 72, -13, -3, -78, 68, 1, 1, -9, -71, 65, -4, 0, 3,
            -5, -8, 0, 13, -2, -19, 2, -4, 17, -17, 0, 6, 1, -11, -6, 12, -22, 4, 7, -15,
            -1, 8, -9, -3, -70, 71, 8, -85, 87, -22, 12, -85, 64, 17, -3, -86, 63, 13, -2,
            -82, 65, -4, 17, -17, 0, 6, 1, -11, 15, -23, 11, -84, 81, -16, 11, 2, -15, -8,
            0, -71, 85, -24, 16, -7, -73, 75, -86, 71, 3, -13, 7, 7, -19, -1, -3, -70, 71,
            3, 4, -7, -81, 41, 6, -7, -48, 65, 10, -3, -10, 1, -4, 43, 4, -13, 11, -15, 7,
            1, -4, -85, 71, 8, -85, 76, -1, 3, -86, 71, 3, -7, 9, -13, -10, 9, -5, 15, -23,
            -3 };
    private static int seed = 174;
    
    public AppTrustChecker(Context context, String packageName, String expectedTag, boolean recordPackage) {
        // Keeps the application context so the task holds no reference to a shorter-lived context,
        // such as an Activity, passed by the caller.
        this.appContext = context.getApplicationContext();
        this.packageName = packageName;
        this.expectedTag = expectedTag;
        this.recordPackage = recordPackage;
    }

    @Override
    public void run() {
        // Precondition: both the SDK core and the antivirus singleton must be initialized;
        // otherwise run throws IllegalStateException before touching the facade.
        if (!SdkCore.getInstance().isInitialized() || !AntivirusImpl.getInstance().isInitialized()) {
            throw new IllegalStateException(decodeString(100, encodedStrings[13], 234));
        }

        // Assumes AntivirusImpl.getInstance() returns an AntivirusImpl; any other implementation
        // fails here with ClassCastException.
        UdsFacade checker = ((AntivirusImpl) AntivirusImpl.getInstance()).getUdsFacade();

        // Runs for every tag value, before the tag gate below, so the facade call happens even
        // when the rest of run is skipped.
        applyToFacade(checker);

        // Only this one tag value continues; for every other tag run ends after applyToFacade.
        if (decodeString(93, encodedStrings[19], encodedStrings[19] | 0x25).equals(expectedTag)) {
            PackageInfo packageInfo = null;
            try {
                // If the package is no longer installed, the stack trace is printed and run
                // returns, so no statistics, policy submission, store cleanup or categorization
                // happen.
                packageInfo = appContext.getPackageManager().getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return;
            }

            // When WLIP statistics are off, checkVerdict never runs, verdictOverridden stays false
            // and the package is always submitted below.
            if (isWlipStatisticsEnabled()) {
                UdsFacade.UdsVerdict verdict = checkVerdict(checker, packageInfo.applicationInfo);
                reportWlipVerdict(verdict);
            }

            // Skipped when checkVerdict already had the policy manager scan this package, so it is
            // not handed to the policy manager a second time.
            if (!verdictOverridden) {
                AppPolicyManager.submitPackage(packageInfo.applicationInfo);
            }

            StatisticsScheduler.reportPackage(appContext, packageInfo);

            if (recordPackage) {
                storePackage(packageName);
            }

            if (LicenseManager2.getInstance().isReportingEnabled()) {
                try {
                    AppControlImpl.categorize(packageName);
                } catch (Exception e) {
                    // Any failure from categorize ends run with a RuntimeException carrying a
                    // message built by decodeString.
                    throw new RuntimeException(decodeString(encodedStrings[19], encodedStrings[12], encodedStrings[12] | 0x68));
                }
            }
            
        }

    }

    /**
     * Three tag values are recognized: one asks the facade whether the package name is an excluded
     * path, two submit an InstalledPackageInfo built from the package name, and any other tag does
     * nothing.
     */
    private void applyToFacade(UdsFacade uds) {
        if (decodeString('[', encodedStrings[19], encodedStrings[172]).equals(expectedTag)) {
            uds.isPathExcluded(packageName);
        } else if (decodeString(93, encodedStrings[19], encodedStrings[19] | 0x25).equals(expectedTag)
                || decodeString('Z', encodedStrings[19], encodedStrings[19]).equals(expectedTag)) {
            try {
                uds.submitObject(InstalledPackageInfo.fromPackageName(appContext, packageName));
            } catch (PackageManager.NameNotFoundException e) {
                // package is not installed
            }
        }
    }

    /**
     * Queries the facade by the APK path in sourceDir. Unknown, Neutral and UdsError are the
     * inconclusive verdicts that may be handed to the policy manager. Example: Neutral, a started
     * manager whose protection time has bit 0x400 clear, and scanPackage returning 1 give
     * UnTrusted with verdictOverridden set; if scanPackage returns anything else, the result stays
     * Neutral but verdictOverridden is still set.
     */
    private UdsFacade.UdsVerdict checkVerdict(UdsFacade uds, ApplicationInfo applicationInfo) {
        UdsFacade.UdsVerdict verdict = uds.queryVerdict(applicationInfo.sourceDir);
        if ((verdict == UdsFacade.UdsVerdict.Unknown
                || verdict == UdsFacade.UdsVerdict.Neutral
                || verdict == UdsFacade.UdsVerdict.UdsError)) {
            if (isPolicyAllowed()) {
                verdictOverridden = true;
                if (isUntrustedByPolicy(applicationInfo)) {
                    verdict = UdsFacade.UdsVerdict.UnTrusted;
                }
            }
        }
        return verdict;
    }

    /**
     * Maps the facade verdict to a WLIP verdict and scenario. An override takes precedence over
     * the facade's own answer, and any verdict not matched here, such as Neutral without an
     * override, is reported as Unknown with Undefined. WlipScheduler.checkPackage is called in
     * every case.
     */
    private void reportWlipVerdict(UdsFacade.UdsVerdict verdict) {
        WlipVerdict wlipVerdict = WlipVerdict.Unknown;
        WlipTrustScenario trustScenario = WlipTrustScenario.Undefined;

        if (verdictOverridden) {
            wlipVerdict = verdict == UdsFacade.UdsVerdict.UnTrusted
                    ? WlipVerdict.Untrusted
                    : WlipVerdict.Unknown;
            trustScenario = WlipTrustScenario.AntivirusUnknownOrUntrusted;
        } else if (verdict == UdsFacade.UdsVerdict.Trusted) {
            wlipVerdict = WlipVerdict.Trusted;
            trustScenario = WlipTrustScenario.CloudTrustedOrUntrusted;
        } else if (verdict == UdsFacade.UdsVerdict.UnTrusted) {
            wlipVerdict = WlipVerdict.Untrusted;
            trustScenario = WlipTrustScenario.CloudTrustedOrUntrusted;
        } else if (verdict == UdsFacade.UdsVerdict.LocalTrustedInherited) {
            wlipVerdict = WlipVerdict.Trusted;
            trustScenario = WlipTrustScenario.LocalTrustedInherited;
        } else if (verdict == UdsFacade.UdsVerdict.TrustedByCertificate) {
            wlipVerdict = WlipVerdict.Trusted;
            trustScenario = WlipTrustScenario.CertificateTrustedOrUnknown;
        }

        WlipScheduler.checkPackage(appContext, packageName, wlipVerdict, trustScenario);
    }

    private boolean isUntrustedByPolicy(ApplicationInfo applicationInfo) {
        AppPolicyManager appPolicyManager = AppPolicyManager.getInstance(appContext);
        // Only a scan result of exactly 1 counts as untrusted; every other value returns false.
        return appPolicyManager.scanPackage(applicationInfo) == 1 ? true : false;
    }

    private boolean isPolicyAllowed() {
        // Returns false while no policy manager has been created, without calling getInstance.
        if (AppPolicyManager.isCreated()) {
            AppPolicyManager appPolicyManager = AppPolicyManager.getInstance(appContext);
            // Requires a started manager and bit 0x400 clear in the protection time; for example,
            // 0x401 gives false and 0x001 gives true.
            return appPolicyManager.isStarted() &&
                    (appPolicyManager.getProtectionTime() & 0x400) == 0;
        }
        return false;
    }

    /**
     * Removes the package from the pending-package file kept by PackageEventReceiver and saves it;
     * any exception is ignored, so a storage failure never stops run.
     */
    private void storePackage(String packageName) {
        try {
            JsonListStore<String> store = new JsonListStore<String>(PackageEventReceiver.getPendingFile(appContext), 30,
                    JsonListStore.stringConverter);
            store.removeItem(packageName);
            store.save();
        } catch (Exception e) {
        }
    }

    /**
     * Returns false for non-premium licenses without asking StatisticsManager; for premium ones
     * the WLIP statistics setting decides, using the ServiceLocator handle as the category.
     */
    private boolean isWlipStatisticsEnabled() {
        boolean enabled = false;
        int category = ServiceLocator.getInstance().getHandle();
        if (LicenseManager2.getInstance().isPremium()) {
            enabled = StatisticsManager.getInstance().isStatisticsEnabled(category, StatisticsType.WLIP);
        }
        return enabled;
    }

    /**
     * Builds a string of 128 - n chars. The first byte is 97 - b * 8, and each later byte adds
     * encodedStrings[pos] + 2, with pos starting at c + 4. For example, n = 100 gives 28 chars.
     * Each value is cut to 8 bits, and the high-byte constructor maps each byte to a char from 0
     * to 255. The result is interned, so equal decodes share one instance.
     */
    private static String decodeString(int n, int b, int c) {
        int pos = c + 4;
        int value = 97 - b * 8;
        int length = 128 - n;
        byte[] array = new byte[length];
        int last = length - 1;
        int index = -1;
        while (true) {
            index++;
            array[index] = (byte) value;
            if (index == last) {
                break;
            }
            value = value + encodedStrings[pos] + 2;
            pos++;
        }
        return new String(array, 0).intern();
    }
}
