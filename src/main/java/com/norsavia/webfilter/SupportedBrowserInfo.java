package com.norsavia.webfilter;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Information about a browser supported by the SDK
 *
 */
@PublicAPI
public interface SupportedBrowserInfo {
    /**
     * Get browser package name (e.g. "com.android.chrome")
     */
    public String getPackageName();

    /**
     * Get simple name of the browser
     */
    public String getSimpleName();

    /**
     * Activity name of this browser, built alongside the package and simple names.
     */
    public String getActivityName();
}
