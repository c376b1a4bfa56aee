package com.norsavia.internal2;

/**
 * A search site's host name and the prefix of its query parameter.
 */
final class SearchEngine {
    final String name;
    final String queryPrefix;

    SearchEngine(String name, String queryPrefix) {
        this.name = name;
        this.queryPrefix = queryPrefix;
    }
}
