package com.norsavia.internal2;

/**
 * Ties the construction of ConfigAccess to code that can name this type; never instantiated.
 */
public final class ConfigAccessToken {
    private ConfigAccessToken() {
    }
}
