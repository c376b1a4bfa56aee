package com.norsavia.antivirus;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Implemented by the caller and registered through Antivirus.setAppUninstallingHandler.
 */
@PublicAPI
public interface AppUninstallingHandler {

    void showUnblockDialog();

    void hideUnblockDialog();

    boolean isBlockDisabled();

    /**
     * Called when application uninstalling finished.
     * @param threatInfo manipulated threat info
     * @param success true if uninstalling is successful. False otherwise.
     */
    void onUninstallFinished(ThreatInfo threatInfo, boolean success);
}
