package com.norsavia.webfilter;

import android.content.Context;

import com.dorrarex.components.urlfilter.UrlFilterHandler;
import com.dorrarex.components.utils.annotations.PublicAPI;
import com.norsavia.license.SdkLicenseViolationException;
import com.norsavia.shared.iface.ServiceStateStorage;

/**
 * Factory for creation of WebFilterControl object
 */
@PublicAPI
public interface WebFilterControlFactory {
    /**
     * Creates WebFilterControl
     *
     *
     * @param proxyStatistics The class or instance will store proxy statistics
     * @param exclusions The class or instance will store exclusions
     * @param categories The class or instance will store categories
     * @param urlFilterHandler Event handler for pages
     * @param context Context
     * @return WebFilterControl object
     * @throws SdkLicenseViolationException in case of no such feature in license
     */
    WebFilterControl create(final ServiceStateStorage proxyStatistics,
                            final ServiceStateStorage exclusions,
                            final ServiceStateStorage categories,
                            final UrlFilterHandler urlFilterHandler,
                            final Context context) throws SdkLicenseViolationException;

    /**
     * Creates WebFilterControl
     *
     *
     * @param proxyStatistics The class or instance will store proxy statistics
     * @param exclusions The class or instance will store exclusions
     * @param categories The class or instance will store categories
     * @param accessHandler Event handler for pages
     * @param context Context
     * @return WebFilterControl object
     * @throws SdkLicenseViolationException in case of no such feature in license
     */
    WebFilterControl create(final ServiceStateStorage proxyStatistics,
                            final ServiceStateStorage exclusions,
                            final ServiceStateStorage categories,
                            final WebAccessHandler accessHandler,
                            final Context context) throws SdkLicenseViolationException;

    /**
     * Creates WebFilterControl with proxy options:
     * {@link WebFilterControl#DISABLE_PROXY},
     * {@link WebFilterControl#FILTER_BROWSERS_ONLY},
     * {@link WebFilterControl#FILTER_CHROME_ONLY}
     * @param proxyStatistics The class or instance will store proxy statistics
     * @param exclusions The class or instance will store exclusions
     * @param categories The class or instance will store categories
     * @param urlFilterHandler Event handler for found pages
     * @param context Context
     * @param proxyPort Specifies port for proxy usage
     * @param packageToSkip Specifies package to bypass
     * @param proxyOptions Specifies proxy options
     * @return WebFilterControl object
     * @throws SdkLicenseViolationException in case of no such features in license
     */
    WebFilterControl create(final ServiceStateStorage proxyStatistics,
                            final ServiceStateStorage exclusions,
                            final ServiceStateStorage categories,
                            final UrlFilterHandler urlFilterHandler,
                            final Context context,
                            final int proxyPort,
                            final String packageToSkip,
                            final int webServerPort,
                            final String pathToLauncher,
                            final int proxyOptions) throws SdkLicenseViolationException;

    /**
     * Creates WebFilterControl with proxy options:
     * {@link WebFilterControl#DISABLE_PROXY},
     * {@link WebFilterControl#FILTER_BROWSERS_ONLY},
     * {@link WebFilterControl#FILTER_CHROME_ONLY}
     * @param proxyStatistics The class or instance will store proxy statistics
     * @param exclusions The class or instance will store exclusions
     * @param categories The class or instance will store categories
     * @param accessHandler Event handler for found pages
     * @param context Context
     * @param proxyPort Specifies port for proxy usage
     * @param packageToSkip Specifies package to bypass
     * @param proxyOptions Specifies proxy options
     * @return WebFilterControl object
     * @throws SdkLicenseViolationException in case of no such features in license
     */
    WebFilterControl create(final ServiceStateStorage proxyStatistics,
                            final ServiceStateStorage exclusions,
                            final ServiceStateStorage categories,
                            final WebAccessHandler accessHandler,
                            final Context context,
                            final int proxyPort,
                            final String packageToSkip,
                            final int webServerPort,
                            final String pathToLauncher,
                            final int proxyOptions) throws SdkLicenseViolationException;


}
