/*
 * Declares two boolean checks on a string, one named for allowing and one for blocking.
 */
package com.norsavia.internal2;

public interface KeyFilter {
    public boolean isAllowed(String value);

    public boolean isBlocked(String value);
}
