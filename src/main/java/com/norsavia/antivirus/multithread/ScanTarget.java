package com.norsavia.antivirus.multithread;

import android.content.pm.ApplicationInfo;

import com.dorrarex.components.utils.annotations.PublicAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Defines the scope of items for scan process.
 */
@PublicAPI
public final class ScanTarget {
    /**
     * Creates the parameters of the scan target.
     */
    public ScanTarget() {
    }

    /**
     * Sets the some folder for scan process.
     *
     * @param folder target folder
     */
    public void setFolder(File folder) {
        // Resolving now fixes a relative folder against the working directory at call time; null
        // clears the folder.
        mFolder = folder != null ? new File(folder.getAbsolutePath()) : null;
    }

    /**
     * Sets the folders to exclude from scan procces.
     *
     * @param foldersToExclude folders to exclude
     */
    public void setFoldersToExclude(List<String> foldersToExclude) {
        // The old entries are dropped first, so a null list throws only after the list is already
        // empty.
        mFoldersToExclude.clear();
        mFoldersToExclude.addAll(foldersToExclude);
    }

    /**
     * Sets the applications for scan
     *
     * @param applicationInfoList list for scan
     */
    public void setApplications(List<ApplicationInfo> applicationInfoList) {
        mApplications.clear();
        // Null clears the applications instead of throwing.
        if (applicationInfoList != null) {
            mApplications.addAll(applicationInfoList);
        }
    }

    /**
     * Returns the list of target applications for scan.
     */
    public List<ApplicationInfo> getApplications() {
        // A read-only view: later calls to setApplications show through it.
        return Collections.unmodifiableList(mApplications);
    }

    /**
     * Returns the parameters of target path for scan
     */
    public File getFolder() {
        return mFolder;
    }

    /**
     * Returns the foldersToExclude parameters of target
     */
    public List<String> getFoldersToExclude() {
        return Collections.unmodifiableList(mFoldersToExclude);
    }

    private File mFolder;
    private final List<String> mFoldersToExclude = new ArrayList<>();
    private final List<ApplicationInfo> mApplications = new ArrayList<>();
}
