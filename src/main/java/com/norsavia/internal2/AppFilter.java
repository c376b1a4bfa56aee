package com.norsavia.internal2;

/**
 * Chooses the packages whose windows an app watcher reports.
 */
public interface AppFilter {
    boolean isPackageAccepted(String packageName);
}
