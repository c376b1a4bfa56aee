package com.norsavia.internal2;

/**
 * A piece of text to replace in an address read from the screen, and what replaces it.
 */
final class Replacement {
    final String pattern;
    final String replacement;

    Replacement(String pattern, String replacement) {
        this.pattern = pattern;
        this.replacement = replacement;
    }
}
