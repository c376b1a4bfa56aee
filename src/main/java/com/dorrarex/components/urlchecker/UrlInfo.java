package com.dorrarex.components.urlchecker;

import com.dorrarex.components.utils.annotations.NotObfuscated;
import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Contains results of checking URL for phishing and malware
 */
@PublicAPI
@NotObfuscated
public class UrlInfo {
    /**
     * mVerdict holds one of these values; checkUrlExt copies bytes[0] into it unchecked.
     */
    public static final int VERDICT_UNKNOWN = 0;
    public static final int VERDICT_GOOD = 1;
    public static final int VERDICT_BAD = 2;
    
    /** Verdict */
    public int mVerdict;
    
    /** Category mask (each bit corresponds to a category) */
    public long mCategories;

    /** List of URL categories provided by native code */
    public UrlCategoryExt[] mCategoriesExt;
}
