package com.norsavia.antivirus;

import com.dorrarex.components.utils.annotations.PublicAPI;

import org.apache.http.params.HttpParams;

/**
 * The HTTP parameters of a URL scan's download.
 */
@PublicAPI
public interface UrlScanParams {
    HttpParams getHttpParams();
}
