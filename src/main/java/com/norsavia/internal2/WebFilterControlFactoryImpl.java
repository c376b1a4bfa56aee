package com.norsavia.internal2;

import android.content.Context;

import com.dorrarex.components.urlfilter.UrlFilterHandler;
import com.dorrarex.components.webfilter.ProxySettings;
import com.norsavia.license.SdkLicenseViolationException;
import com.norsavia.shared.iface.ServiceStateStorage;
import com.norsavia.webfilter.WebAccessHandler;
import com.norsavia.webfilter.WebFilterControl;
import com.norsavia.webfilter.WebFilterControlFactory;

/**
 * Builds the web filter's controller. The categories go in the categories storage, the power-save
 * setting in the proxy statistics storage; the local proxy listens on the given port (the local
 * proxy's own port when none is given) and the proxy options become the filter's flags. The
 * package to skip, the web server port and the launcher path are not used.
 */
public final class WebFilterControlFactoryImpl implements WebFilterControlFactory {

    @Override
    public WebFilterControl create(ServiceStateStorage proxyStatistics, ServiceStateStorage exclusions,
                                   ServiceStateStorage categories, UrlFilterHandler urlFilterHandler,
                                   Context context) throws SdkLicenseViolationException {
        int port = ProxySettings.ProxyData.LOCAL.getPort();
        return new WebFilterController(categories, exclusions, proxyStatistics, urlFilterHandler, context, 0,
                null, port, null, port);
    }

    @Override
    public WebFilterControl create(ServiceStateStorage proxyStatistics, ServiceStateStorage exclusions,
                                   ServiceStateStorage categories, WebAccessHandler accessHandler,
                                   Context context) throws SdkLicenseViolationException {
        int port = ProxySettings.ProxyData.LOCAL.getPort();
        return new WebFilterController(categories, exclusions, proxyStatistics, accessHandler, context, 0,
                null, port, null, port);
    }

    @Override
    public WebFilterControl create(ServiceStateStorage proxyStatistics, ServiceStateStorage exclusions,
                                   ServiceStateStorage categories, UrlFilterHandler urlFilterHandler,
                                   Context context, int proxyPort, String packageToSkip, int webServerPort,
                                   String pathToLauncher, int proxyOptions) throws SdkLicenseViolationException {
        return new WebFilterController(categories, exclusions, proxyStatistics, urlFilterHandler, context,
                proxyOptions, null, proxyPort, null, proxyPort);
    }

    @Override
    public WebFilterControl create(ServiceStateStorage proxyStatistics, ServiceStateStorage exclusions,
                                   ServiceStateStorage categories, WebAccessHandler accessHandler,
                                   Context context, int proxyPort, String packageToSkip, int webServerPort,
                                   String pathToLauncher, int proxyOptions) throws SdkLicenseViolationException {
        return new WebFilterController(categories, exclusions, proxyStatistics, accessHandler, context,
                proxyOptions, null, proxyPort, null, proxyPort);
    }
}
