package com.dorrarex.components.appcategorizer;

import android.util.Log;

import com.norsavia.internal2.StringUtils;
import com.evvania.ksn.locator.ServiceLocator;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class AppCategorizer {

    private static final String tag = AppCategorizer.class.getSimpleName();
    /**
     * Holds the last category returned by a successful lookup for each package name. Entries are
     * overwritten but never removed.
     */
    private static final Map<String, KlAppCategory> categoryCache = new HashMap<String, KlAppCategory>();

    private AppCategorizer() {
        // Static-only holder; this also blocks instantiation through reflection.
        throw new AssertionError();
    }

    /**
     * Retrieves application category by application package name.
     * Falls back to the cached category when the lookup fails.
     *
     * @param packageName example: "com.google.android.gms"
     * @return application category, or null for an empty package name
     * @see KlAppCategory
     */
    public static KlAppCategory getCategoryForPackage(String packageName) throws IOException {
        KlAppCategory result = null;
        if (!StringUtils.isEmpty(packageName)) {
            try {
                // A successful lookup always replaces the cached entry, even when it maps to null.
                String categoryString = getCategoryCodeForPackageName(packageName, ServiceLocator.getInstance().getHandle());
                result = KlAppCategory.getCategory(categoryString);
                categoryCache.put(packageName, result);
            } catch (IOException e) {
                Log.w(tag, e.getMessage());
                // On I/O failure, a cached category is returned in place of the error. The
                // exception propagates only when nothing is cached for this package.
                result = categoryCache.get(packageName);
                if (result == null) {
                    throw e;
                }
            }
        }
        return result;
    }

    private static native String getCategoryCodeForPackageName(String packageName, int ksnClientPointer) throws IOException;
}
