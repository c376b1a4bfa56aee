package com.norsavia.internal2;

/**
 * Receives the outcome of one HTTP request.
 */
public interface ResultListener {
    void onResult(ServerInfo result);
}
