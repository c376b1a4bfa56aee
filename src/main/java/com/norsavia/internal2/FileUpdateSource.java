package com.norsavia.internal2;

import com.norsavia.updater.TargetInfoHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Class for handling file-based updates.
 */
class FileUpdateSource implements StepGroup {

    private final static byte[] ENCODED = {96, 48, -114, -31, -27, 12, 3, -19, 15, 1, 34, -31, -18, 14, -14, 83, -72, 7,
            -21, 17, -9, 71, -77, 84, -66, -3, 0, -9, 78, -83, 3, 11, 2, -6, 3, -3, 4, 1, 54, 14, -83, -2, 5, 11, -13,
            68, -68, 13, -11, 4, 11, -2, -2, 35, -31, -18, 14, -14, 28, -18, -11, 12, 38, -31, -2, -8, -10, 5, 72, -1,
            9, -79, -3, 82, -83, 14, -15, 31, -27, 12, 3, -19, 15, 1, 34, -31, -18, 14, -14, 75, -1, 9, -77, -8, 2, -1,
            84, -66, -3, 69, -67, 2, -11, 0, 7, 1};
    private static int seed = 215;

    /**
     * Current source file/directory.
     */
    protected final File sourceFile;

    /**
     * Target directory where content of {@link #sourceFile} will be placed.
     */
    protected final File targetDir;

    /**
     * List of newly created files (if any)
     */
    protected List<File> resultFiles;

    /**
     * List of files that are recorded in the CRC cache when finishing.
     */
    protected final List<File> pendingFiles = new ArrayList<File>();

    /**
     * Split names parts of which used for comparing with current targets.
     */
    private String targetNames;

    /**
     * @param targetNames split names that will be used for comparing with current targets
     * @param sourceFile source file/directory
     * @param targetDir destination directory
     */
    public FileUpdateSource(String targetNames, File sourceFile, File targetDir) {
        this.targetNames = targetNames;
        this.sourceFile = sourceFile;
        this.targetDir = targetDir;
    }

    @Override
    public boolean isAnyActive() {
        if (!sourceFile.exists()) {
            return false;
        }
        // an empty directory counts as inactive
        if (sourceFile.isDirectory() && sourceFile.listFiles().length == 0) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isAllActive() {
        checked = true;
        if (!isAnyActive()) {
            return true;
        }
        if (sourceFile.isDirectory()) {
            resultFiles = FileBackup.moveFiles(sourceFile, targetDir, pendingFiles);
        } else {
            resultFiles = FileBackup.moveFile(sourceFile, targetDir, pendingFiles);
        }
        return resultFiles != null;
    }

    private boolean checked;
    private boolean prepared;

    /**
     * Copies the list and marks the instance prepared, which also satisfies the state check in
     * finishAll.
     */
    protected void setPendingFiles(List<File> pendingFiles) {
        this.pendingFiles.clear();
        this.pendingFiles.addAll(pendingFiles);
        this.prepared = true;
    }

    @Override
    public void runAll(ScanRequest scanRequest) {
        // Acts only when a move in isAllActive produced a non-null list.
        if (resultFiles != null) {
            FileBackup.renameBackups(resultFiles, targetDir);
        }
    }

    @Override
    public void finishAll(ScanRequest scanRequest) {
        if (resultFiles != null) {
            FileBackup.deleteAll(resultFiles);
        }
        // neither isAllActive() nor setPendingFiles() was called before
        if (!checked && !prepared) {
            throw new IllegalStateException(decode(ENCODED[9], ENCODED[26], ENCODED[9]).intern());
        }
        if (!pendingFiles.isEmpty()) {
            archivePendingFiles();
        }
        if (scanRequest != null) {
            applyTargets(scanRequest);
        }
    }

    /**
     * Updates data in CRC cache for all pending files.
     */
    private void archivePendingFiles() {
        // One cache for targetDir. A file that fails to record is skipped, the others are still
        // recorded, and save runs once at the end.
        FileCrcCache fileCrcCache = new FileCrcCache(targetDir.getAbsolutePath());
        for (File file : pendingFiles) {
            try {
                fileCrcCache.recordFile(file);
            } catch (IOException e) {
                // ignore
            }
        }
        fileCrcCache.save();
    }

    /**
     * Updates {@link TargetInfoHelper} data specified by current {@link #targetNames}.
     */
    private void applyTargets(ScanRequest scanRequest) {
        // Names and target keys are split with the same separator. An entry is added once per
        // matching enabled part, so a key that lists the same part twice adds it twice.
        byte separatorKey = ENCODED[26];
        for (String target : targetNames.split(decode(separatorKey, separatorKey, separatorKey).intern())) {
            for (Map.Entry<String, ? extends UpdateTarget> entry : scanRequest.getFlags().entrySet()) {
                String[] parts = entry.getKey().split(decode(separatorKey, separatorKey, separatorKey).intern());
                for (String part : parts) {
                    if (target.equals(part) && entry.getValue().isEnabled()) {
                        TargetInfoHelper.addEntry(target);
                    }
                }
            }
        }
    }

    /**
     * Decodes a string stored in {@link #ENCODED}.
     */
    private static String decode(int lengthKey, int indexKey, int valueKey) {
        // Reads length - 1 entries from ENCODED[4 - 3 * indexKey] onward. With lengthKey 1 and
        // indexKey 0 it reads ENCODED[4] through ENCODED[105], the last entry. With lengthKey 0 it
        // returns one character and reads nothing.
        int length = 102 * lengthKey + 1;
        int value = 41 * valueKey + 44;
        int index = 3 - 3 * indexKey;
        byte[] result = new byte[length];
        int pos = 0;
        while (true) {
            result[pos] = (byte) value;
            if (pos++ == length - 1) {
                return new String(result, 0);
            }
            value = value - ENCODED[++index];
        }
    }


}
