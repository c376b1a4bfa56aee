/*
 * Builds the exclusion list for a scan by uniting the duplicate files reported by
 * DuplicateFileFinder with the caller's skip paths, leaving out the file being scanned. The list
 * overload converts its argument to an array and delegates to the array overload.
 */
package com.norsavia.internal2;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ExclusionMerger {

    public static String[] mergeExclusions(String fileFullPath, List<String> pathsToSkip) {
        final String[] skipArray = pathsToSkip.toArray(new String[pathsToSkip.size()]);
        return mergeExclusions(fileFullPath, skipArray);
    }

    public static String[] mergeExclusions(String fileFullPath, String[] pathsToSkip) {
        final Collection<String> duplicateFiles = DuplicateFileFinder.findDuplicateFiles();
        // With no duplicates the caller's array is returned unchanged, and that array may be null.
        if (duplicateFiles.isEmpty()) {
            return pathsToSkip;
        }
        final Set<String> combinedExclusions = new HashSet<String>(duplicateFiles);
        // The target file is dropped from the duplicates before the skip paths are added, so a
        // skip path equal to fileFullPath is still kept.
        combinedExclusions.remove(fileFullPath);
        if (pathsToSkip != null) {
            combinedExclusions.addAll(Arrays.asList(pathsToSkip));
        }
        // Repeated paths collapse to one, and the order follows HashSet iteration rather than
        // input order.
        return combinedExclusions.toArray(new String[combinedExclusions.size()]);
    }
}
