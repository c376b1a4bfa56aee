/*
 * Watches one folder through FileWatch and turns each raw event into a FolderEventListener
 * callback tagged with a FileSystemEventType. An event that names a file inside the folder is
 * reported with that file's full path, and only when the name passes the extension filter. An
 * event with no name concerns the folder itself and is reported either as a folder update or as
 * the end of monitoring.
 */
package com.norsavia.antivirus.foldermonitor;

import com.norsavia.internal2.FileWatch;
import com.norsavia.internal2.FolderEventListener;

import java.io.File;
import java.lang.ref.WeakReference;

public final class FolderObserver extends FileWatch {
private static final String TAG = FolderObserver.class.getSimpleName();
    private final String folderPath;
    /**
     * Held weakly so the observer does not keep the listener reachable; once the listener is
     * collected, every event is dropped.
     */
    private final WeakReference<FolderEventListener> listenerRef;
    private String[] extensionFilter;

    public FolderObserver(FolderEventListener folderEventListener, String folder) {
        super(folder, 3208);
        folderPath = folder;
        this.listenerRef = new WeakReference<FolderEventListener>(folderEventListener);
    }

    private String[] getExtensionFilter() {
        return extensionFilter;
    }

    private boolean matchesFilter(String name) {

        final String[] filter = getExtensionFilter();
        // A null filter accepts every name; otherwise this is a plain suffix test, so "a.apk"
        // passes a ".apk" entry.
        if(filter == null) {
            return true;
        }
        for(String extension : filter) {
            if(name.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    private FolderEventListener getListener() {
        return listenerRef.get();
    }

    @Override
    public void onEvent(int eventmask, String path) {
        final FolderEventListener listener = getListener();
        if(listener != null) {
            if(path != null) { //file inside the folder changed
                if(matchesFilter(path)) {
                    listener.onFolderEvent(folderPath + File.separatorChar + path, FolderObserver.FileSystemEventType.FILE_UPDATED);
                }
            } else {
                // Only these two exact mask values stop monitoring; any other mask that comes
                // without a path is reported as a folder update.
                if(eventmask == 2048 || eventmask == 1024) { //monitored folder itself went away - stop monitoring
                    listener.onFolderEvent(folderPath, FileSystemEventType.DIRECTORY_STOP_MONITORING);
                } else {
                    listener.onFolderEvent(folderPath, FileSystemEventType.DIRECTORY_UPDATED);
                }
            }
        }
    }

    /**
     * What changed in a watched folder.
     */
    public enum FileSystemEventType {
        FILE_UPDATED,
        DIRECTORY_UPDATED,
        DIRECTORY_STOP_MONITORING
    }
}
