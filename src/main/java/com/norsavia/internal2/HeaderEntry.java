package com.norsavia.internal2;

/**
 * One header line of a HeaderMap: its name and its value.
 */
class HeaderEntry {
    final String name;
    final String value;

    HeaderEntry(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
