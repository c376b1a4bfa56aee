/*
 * Callbacks a virtual keyboard makes to its client for keys, committed text, editing keys,
 * suggestions and hiding.
 */
package com.norsavia.internal2;

/**
 * Listener for virtual keyboard events.
 */
public interface KeyboardActionListener {
    void keyPressed(int key);

    void keyReleased(int key);

    void textCommitted(CharSequence text);

    void backspace();

    void shift();

    void enter();

    void suggestionsReady(int count, int[] suggestions);

    void hideKeyboard();
}
