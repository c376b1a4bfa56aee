package com.norsavia.internal2;

import com.norsavia.updater.UpdaterImpl;

/**
 * Follows an update from a bases archive: it never cancels, and hands each file's result to the
 * updater.
 */
public class ArchiveUpdateCallback implements UpdaterCallback {
    private final UpdaterImpl updater;

    public ArchiveUpdateCallback(UpdaterImpl updater) {
        this.updater = updater;
    }

    @Override
    public boolean onStateChanged(int state, int subcode, ScanRequest request) {
        return false;
    }

    @Override
    public void onFileDownloaded2(ComponentId fileInfo, int result) {
        updater.onFileDownloaded2(fileInfo, result);
    }
}
