package com.norsavia.internal2;

/**
 * Removes a visited address from a browser's history.
 */
interface HistoryCleaner {
    void removeFromHistory(String url);
}
