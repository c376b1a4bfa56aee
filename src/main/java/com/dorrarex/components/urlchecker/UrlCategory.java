package com.dorrarex.components.urlchecker;

import com.dorrarex.components.utils.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * The categories of a checked web address, one bit of a category mask each.
 */
@PublicAPI
public enum UrlCategory {
    Phishing(1L),
    Malware(1L << 1);

    private final long mask;

    UrlCategory(long mask) {
        this.mask = mask;
    }

    public long getMask() {
        return mask;
    }

    public static List<UrlCategory> getCategoriesByMask(long mask) {
        List<UrlCategory> categories = new ArrayList<>();
        for (UrlCategory category : values()) {
            if ((mask & category.mask) != 0) {
                categories.add(category);
            }
        }
        return categories;
    }

    public static UrlCategory[] getCategoriesArrayByMask(long mask) {
        List<UrlCategory> categories = getCategoriesByMask(mask);
        return categories.toArray(new UrlCategory[categories.size()]);
    }
}
