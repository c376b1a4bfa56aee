package com.norsavia.certificatechecker;

import com.dorrarex.components.certificatechecker.CheckResult;
import com.dorrarex.components.certificatechecker.CertificateChecker;
import com.dorrarex.components.certificatechecker.Verdict;
import com.dorrarex.components.utils.annotations.PublicAPI;
import com.norsavia.internal2.CertCheckListener;
import com.norsavia.internal2.LicenseChecker;
import com.norsavia.license.SdkLicenseViolationException;
import com.norsavia.plugins.impl.KfpStatisticPluginImpl;

import java.io.IOException;
import java.security.cert.CertificateException;

/**
 * Service used for checking the certificates of HTTPS servers. Untrusted certificates are reported
 * to the statistics plugin when it is installed.
 */
@PublicAPI
public final class CertificateCheckService {

    private final CertCheckListener mReporter;

    /**
     * Constructor. Creates CertificateCheckService
     *
     * @throws SdkLicenseViolationException - If there is not any valid license
     */
    public CertificateCheckService() throws SdkLicenseViolationException {
        LicenseChecker.check();

        KfpStatisticPluginImpl kfpStatisticPlugin = KfpStatisticPluginImpl.findInstance();
        mReporter = kfpStatisticPlugin != null ? new InvalidCertificateReporter(kfpStatisticPlugin) : null;
    }

    /**
     * Connects to the server of an https URL and checks its certificate chain
     *
     * @param url URL to be checked
     * @return The result of the check
     * @throws IOException If the server cannot be reached or the chain is not valid
     * @throws CertificateException On an internal error while checking the certificates
     */
    public CertificateCheckResult checkCertificate(String url) throws IOException, CertificateException {
        CheckResult result = new CertificateChecker(mReporter).checkUrl(url);
        return new CertificateCheckResult(
                CertificateCheckVerdict.valueOf(result.getVerdict().name()),
                CertificateCheckExtendedVerdict.valueOf(result.getExtendedVerdict().name()));
    }

    /**
     * Sends a statistics event for each check whose verdict is Untrusted.
     */
    private static final class InvalidCertificateReporter implements CertCheckListener {
        private final KfpStatisticPluginImpl statisticsPlugin;

        InvalidCertificateReporter(KfpStatisticPluginImpl statisticsPlugin) {
            this.statisticsPlugin = statisticsPlugin;
        }

        @Override
        public void onCheckComplete(CheckResult result, String host, String location, byte[][] certs) {
            if (result.getVerdict() == Verdict.Untrusted) {
                statisticsPlugin.reportInvalidCertificate(host, location, result.getExtendedVerdict(), certs);
            }
        }

        @Override
        public void onCheckCompleteTimed(CheckResult result, String host, String location, long time) {
            if (result.getVerdict() == Verdict.Untrusted) {
                statisticsPlugin.reportOldInvalidCertificate(host, location, result.getExtendedVerdict(), time);
            }
        }
    }
}
