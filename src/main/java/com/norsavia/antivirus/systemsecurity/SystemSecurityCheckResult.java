package com.norsavia.antivirus.systemsecurity;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Class used to provide results of system status check, comprises security verdict and&nbsp;list of flags indicating
 * details of the result.
 */
@PublicAPI
public class SystemSecurityCheckResult {

    /** Flag indicating that USB debugging is <b>On</b>. */
    public static final int USB_DEBUG_ON_FLAG = 1;
    /** Flag indicating that installation of non-market applications is enabled. */
    public static final int INSTALL_NON_MARKET_APPS_ALLOWED_FLAG = 2;
    /** Flag indicating that quality of screen lock password is not secure. */
    public static final int DEVICE_PASSWORD_QUALITY_LOW_FLAG = 4;

    /**
     * @param verdict {@link SystemSecurityVerdict}
     * @param extendedVerdict list of flags that indicate specific details concerning
     *                        the security verdict
     */
    public SystemSecurityCheckResult(final SystemSecurityVerdict verdict, final int extendedVerdict) {
        // Flags are stored as given, without checking; 0 means no detail flags.
        this.verdict = verdict;
        this.extendedVerdict = extendedVerdict;
    }

    /**
     * Returns result of system status check.
     *
     * @see SystemSecurityVerdict
     */
    public SystemSecurityVerdict getVerdict() {
        return verdict;
    }

    /**
     * Returns the list of flags used to indicate specific details concerning the system status check result.
     * @see SystemSecurityCheckResult#USB_DEBUG_ON_FLAG
     * @see SystemSecurityCheckResult#INSTALL_NON_MARKET_APPS_ALLOWED_FLAG
     * @see SystemSecurityCheckResult#DEVICE_PASSWORD_QUALITY_LOW_FLAG
     */
    public int getExtendedVerdict() {
        // Flags are powers of two combined with bitwise OR, e.g. USB debugging plus non-market
        // apps gives 1 | 2 = 3; test one with (value & FLAG) != 0.
        return extendedVerdict;
    }

    private final SystemSecurityVerdict verdict;
    private final int extendedVerdict;
}
