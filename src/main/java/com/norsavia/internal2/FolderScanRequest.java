package com.norsavia.internal2;

import java.lang.ref.WeakReference;

/**
 * A file that a folder monitor queued for scanning, with the monitor (held weakly) that asked.
 */
final class FolderScanRequest {
    final String path;
    final WeakReference<FolderMonitorImpl> monitorRef;

    FolderScanRequest(String path, FolderMonitorImpl monitor) {
        this.path = path;
        this.monitorRef = new WeakReference<FolderMonitorImpl>(monitor);
    }
}
