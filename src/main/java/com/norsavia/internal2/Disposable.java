package com.norsavia.internal2;

import com.dorrarex.components.webfilter.Request;

import java.io.OutputStream;

/**
 * A handler of the requests that pass through the local proxy.
 */
public interface Disposable {

    /**
     * Returns 1 when the request was answered on {@code out} and goes no further, 2 to pass it on.
     */
    int handleRequest(Request request, OutputStream out);
}
