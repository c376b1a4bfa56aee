package com.norsavia.internal2;

import com.norsavia.antivirus.foldermonitor.FolderObserver.FileSystemEventType;

/**
 * Told of the events of a watched folder.
 */
public interface FolderEventListener {
    void onFolderEvent(String path, FileSystemEventType eventType);
}
