/*
 * Callback contract that receives a certificate check result for a host and location, with either
 * the certificate chain bytes or an elapsed time.
 */
package com.norsavia.internal2;

import com.dorrarex.components.certificatechecker.CheckResult;

public interface CertCheckListener {

    void onCheckComplete(CheckResult result, String host, String location, byte[][] certs);
    void onCheckCompleteTimed(CheckResult result, String host, String location, long time);

}
