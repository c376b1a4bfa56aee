/*
 * Immutable value object holding a raw category string and an age-category string, plus the
 * KlAppCategory parsed from the raw string at construction.
 */
package com.dorrarex.components.appcategorizer;

import com.dorrarex.components.utils.annotations.NotObfuscated;

/**
 * Holds category data about the application.
 */
@NotObfuscated
public class KlApplicationInfo {
    public final String mKLCategoryRaw;
    public final KlAppCategory mKLCategory;
    public final String mAgeCategory;

    public KlApplicationInfo(String klCategory, String ageCategory) {
        this.mKLCategoryRaw = klCategory;
        // Derived here rather than passed in, so callers supply only the two strings.
        this.mKLCategory = KlAppCategory.getCategory(klCategory);
        this.mAgeCategory = ageCategory;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mKLCategoryRaw == null) ? 0 : mKLCategoryRaw.hashCode());
        result = prime * result + ((mAgeCategory == null) ? 0 : mAgeCategory.hashCode());
        // Folds in all three fields, with null counting as 0, matching the three fields that
        // equals compares.
        result = prime * result + ((mKLCategory == null) ? 0 : mKLCategory.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so a subclass instance never equals a KlApplicationInfo.
        if (getClass() != obj.getClass())
            return false;
        KlApplicationInfo other = (KlApplicationInfo) obj;
        if (mAgeCategory == null) {
            if (other.mAgeCategory != null)
                return false;
        } else if (!mAgeCategory.equals(other.mAgeCategory))
            return false;
        if (mKLCategoryRaw == null) {
            if (other.mKLCategoryRaw != null)
                return false;
        } else if (!mKLCategoryRaw.equals(other.mKLCategoryRaw))
            return false;
        // The parsed category is compared by reference, not with equals.
        if (mKLCategory != other.mKLCategory)
            return false;
        return true;
    }
}
