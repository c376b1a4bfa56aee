package com.norsavia.internal2;

/**
 * An update listener that also hears how each downloaded file ended.
 */
public interface UpdaterCallback extends UpdateListener {
    void onFileDownloaded2(ComponentId fileInfo, int result);
}
