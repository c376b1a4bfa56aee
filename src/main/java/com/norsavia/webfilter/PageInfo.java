package com.norsavia.webfilter;

import com.dorrarex.components.urlchecker.UrlCategory;
import com.dorrarex.components.urlchecker.UrlCategoryExt;
import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Public, mutable holder filled by UrlCheckService.checkPage: the verdict is copied, and the two
 * category arrays are set separately.
 */
@PublicAPI
public class PageInfo
{
    /**
     * Verdict is unknown
     */
    public static final int VERDICT_UNKNOWN = 0;
    /**
     * Verdict is GOOD
     */
    public static final int VERDICT_GOOD = 1;
    /**
     * Verdict is BAD
     */
    public static final int VERDICT_BAD = 2;

    /**
     * Verdict of scan
     */
    public int mVerdict;

    /**
     * Categories
     *
     * @see UrlCategory
     */
    public UrlCategory[] mCategories;

    /**
     * Categories
     *
     * @see UrlCategoryExt
     */
    public UrlCategoryExt[] mCategoryExt;
}
