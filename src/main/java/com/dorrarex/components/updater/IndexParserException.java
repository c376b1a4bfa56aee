package com.dorrarex.components.updater;

/**
 * Thrown when a fetched update index cannot be read.
 */
public class IndexParserException extends Exception {
    public IndexParserException(String message) {
        super(message);
    }
}
