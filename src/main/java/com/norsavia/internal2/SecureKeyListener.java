package com.norsavia.internal2;

/**
 * Receives the character codes that the secure keyboard sends to the focused field.
 */
public interface SecureKeyListener {
    void onKey(int charCode);
}
