/*
 * Immutable outcome of one HttpRequestWorker run: the worker's code, a message and the raw
 * response, if any, exposed through the ServerInfo interface.
 */
package com.norsavia.internal2;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

final class HttpResponseResult implements ServerInfo {

    private final int errorCode;

    private final String message;

    private final HttpResponse response;

    HttpResponseResult(int errorCode, String message, HttpResponse response) {
        this.errorCode = errorCode;
        this.message = message;
        this.response = response;
    }


    @Override
    public int getPort() {
        return errorCode;
    }

    @Override
    public String getHost() {
        return message;
    }

    @Override
    public int getTimeout() {
        return response != null ? response.getStatusLine().getStatusCode() : 0;
    }

    @Override
    public String resolve(String s) {
        if (this.response != null) {
            Header hdr = this.response.getFirstHeader(s);
            return hdr != null ? hdr.getValue() : null;
        }

        return null;
    }
}
