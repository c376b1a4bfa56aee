package com.norsavia.internal2;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.text.TextUtils;

import com.dorrarex.components.wifireputation.Verdict;
import com.dorrarex.components.wifireputation.WifiReputation;
import com.norsavia.license.SdkLicenseViolationException;

import java.io.IOException;
import java.util.HashMap;

/**
 * Wi-Fi state observer that checks the reputation of the current access point.
 */
public class WifiReputationListener extends ProtectedWifiListener {

    private static final String simpleName = WifiReputationListener.class.getSimpleName();

    private final WifiReputation reputation = new WifiReputation();
    /**
     * Verdicts are kept per BSSID for the life of this object with no eviction, and the map is not
     * synchronized.
     */
    private final HashMap<String, Verdict> verdictCache = new HashMap<String, Verdict>();
    private WifiInfo lastInfo;

    /**
     * Constructs WifiReputationListener object.
     *
     * @param context Context
     * @throws SdkLicenseViolationException if SDK license was violated
     */
    public WifiReputationListener(Context context) throws SdkLicenseViolationException {
        super(context);
    }

    @Override
    public boolean isProtected() throws IOException {
        return queryVerdict() == Verdict.Protected;
    }

    /**
     * Use this method to receive info about a new connection.
     *
     * @param state    network state
     * @param wifiInfo info about Wi-Fi connection
     */
    @Override
    public void onWifiStateChanged(NetworkInfo.State state, WifiInfo wifiInfo) {
        // Records the latest connection info before forwarding, so isProtected checks the access
        // point from the most recent event.
        this.lastInfo = wifiInfo;
        super.onWifiStateChanged(state, wifiInfo);
    }

    private Verdict queryVerdict() throws IOException {
        // NotFound is returned when no event has arrived, the last event had no Wi-Fi info, or
        // SSID or BSSID is empty.
        Verdict verdict = Verdict.NotFound;

        if (lastInfo != null) {
            String ssid = lastInfo.getSSID();
            String bssid = lastInfo.getBSSID();
            if (TextUtils.isEmpty(ssid) || TextUtils.isEmpty(bssid))
                return verdict;

            if (verdictCache.containsKey(bssid)) {
                verdict = verdictCache.get(bssid);
            } else {
                // An IOException from the lookup propagates and nothing is cached, so the next
                // call retries.
                verdict = reputation.getReputation(ssid, bssid);
                verdictCache.put(bssid, verdict);
            }
        }
        return verdict;
    }
}
