package com.norsavia.internal2;

import com.norsavia.antivirus.AppUninstallingHandler;

/**
 * Shows the host's unblock dialog on the main thread while an uninstall runs.
 */
final class UnblockDialogRunner implements Runnable {
    private final AntivirusImpl antivirus;
    private final AppUninstallingHandler handler;

    UnblockDialogRunner(AntivirusImpl antivirus, AppUninstallingHandler handler) {
        this.antivirus = antivirus;
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.showUnblockDialog();
    }
}
