package com.norsavia.webfilter;

import com.dorrarex.components.urlchecker.UrlCategory;
import com.dorrarex.components.urlchecker.UrlCategoryExt;
import com.dorrarex.components.utils.annotations.PublicAPI;

import java.util.Set;

/**
 * Control for WebFilter
 */
@PublicAPI
public interface WebFilterControl {

    /**
     * Disables usage of proxy during its operation
     */
    public static final int DISABLE_PROXY = 1;
    /**
     * Sets white list checking for browser packages only
     */
    public static final int FILTER_BROWSERS_ONLY = 2;
    /**
     * Forces usage of AccessibilityService for checking Chrome browser
     */
    public static final int FILTER_CHROME_ONLY = 4;

    /**
     * Enables or disables WebFilterService
     * @param enable true if enable, false if disable
     */
    void enable(boolean enable);

    /**
     * Checks WebFilter service state
     * @return true if WebFilter enabled
     */
    boolean isEnabled();

    /**
     * Gets enabled categories
     *
     * @return Set of{@link UrlCategory} enabled in filter
     */
    Set<UrlCategory> getEnabledCategories();

    /**
     * Gets enabled categories extended.
     *
     * @return Set of{@link UrlCategoryExt} enabled in filter
     */
    Set<UrlCategoryExt> getEnabledCategoriesExt();

    /**
     * Enables category scanning
     * @param category - category for enabling
     */
    void setCategoryEnabled(UrlCategory category);

    /**
     * Enables category extended scanning
     * @param category - category for enabling
     */
    void setCategoryEnabled(UrlCategoryExt category);

    /**
     * Enables category scanning
     * @param categories - categories for enabling
     */
    void setCategoriesEnabled(UrlCategory[] categories);

    /**
     * Enables category scanning
     * @param categories - categories for enabling
     */
    void setCategoriesEnabled(UrlCategoryExt[] categories);

    /**
     * Disables category scanning
     * @param category - category to disable
     */
    void setCategoryDisabled(UrlCategory category);

    /**
     * Disables category scanning
     * @param category - category to disable
     */
    void setCategoryDisabled(UrlCategoryExt category);

    /**
     * Clears categories
     */
    void clearCategories();

    /**
     * Saves UrlCategory and UrlCategoryExt categories and flush changes to persistence storage
     */
    void saveCategories();

    /**
     * Gets exclusions count
     * @return Number of set exclusions
     */
    int getExclusionsCount();

    /**
     * Adds exclusion
     * @param packageName Package name added to exclusion
     */
    void addExclusion(String packageName);

    /**
     * Gets exclusion by index
     * @param index Index for exclusion
     */
    String getExclusion(int index);

    /**
     * Remove exclusion by index
     * @param index Index for exclusion
     */
    void removeExclusion(int index);

    /**
     * Remove all exclusions
     */
    void removeExclusions();

    /**
     * Save all exclusions
     */
    void saveExclusions();
    /**
     * Restore original WIFI proxy settings
     */
    void restoreWifiProxySettings();

    /**
     * Sets Wifi proxy port
     * @param port WIFI proxy port
     */
    void setWifiProxyPort(int port);

    /**
     * Apply WIFI proxy settings
     */
    void applyWifiProxySettings();

    /**
     * Restore original APN proxy settings
     */
    void restoreApnProxySettings();

    /**
     * Sets APN proxy port
     * @param port APN proxy port
     */
    void setApnProxyPort(int port);

    /**
     * Apply APN proxy settings
     */
    void applyApnProxySettings();

    /**
     * Used for ignore battery saver power mode when power saver mode enabled
     * @param ignore true for ignore battery saver mode
     */
    void setPowerSaveModeIgnored(boolean ignore);

    /**
     * Checks that battery saver mode ignored
     * @return true battery saver mode ignored
     */
    boolean isPowerSaveModeIgnored();

    /**
     * Enables or disables extended category functionality.
     *
     * @param enable enable ext. category functionality if set true
     */
    void enableExtendedCategories(boolean enable);

    /**
     * Is extended category functionality enabled.
     *
     * @return true if enabled
     */
    boolean isExtendedCategoriesEnabled();


}
