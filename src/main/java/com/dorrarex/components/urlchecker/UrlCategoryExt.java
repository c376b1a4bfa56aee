package com.dorrarex.components.urlchecker;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * The detailed categories of a checked web address, by the ids that the check returns.
 */
@PublicAPI
public enum UrlCategoryExt {
    Phishing(63),
    Malware(64);

    private final int id;

    UrlCategoryExt(int id) {
        this.id = id;
    }

    /**
     * @return the category with this id, or null for an id that is not one
     */
    public static UrlCategoryExt getCategoryById(int id) {
        for (UrlCategoryExt category : values()) {
            if (category.id == id) {
                return category;
            }
        }
        return null;
    }
}
