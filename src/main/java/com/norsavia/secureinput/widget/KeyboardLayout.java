package com.norsavia.secureinput.widget;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * The class represents type of the keyboard to show in the secure keyboard. <br>
 * Together with the ID of the main keyboard layout specify ID of the layout for shifted state.
 */
@PublicAPI
public class KeyboardLayout {
    /**
     * Both IDs are stored exactly as given. Neither is checked here.
     */
    private final int keyboardId;
    private final int shiftedKeyboardId;

    /**
     * Specify the keyboard layout.
     *
     * @param keyboardId        ID of the keyboard layout
     * @param shiftedKeyboardId ID of the keyboard layout in shifted mode.
     */
    public KeyboardLayout(int keyboardId, int shiftedKeyboardId) {
        this.keyboardId = keyboardId;
        this.shiftedKeyboardId = shiftedKeyboardId;
    }

    /**
     * @return ID of the base layout.
     */
    public int getKeyboardId() {
        return keyboardId;
    }

    /**
     * @return ID of the base layout in shifted mode.
     */
    public int getShiftedKeyboardId() {
        return shiftedKeyboardId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass() rather than instanceof, so an instance of a subclass never equals a plain
        // KeyboardLayout, even with the same two IDs.
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        KeyboardLayout other = (KeyboardLayout) o;
        return keyboardId == other.keyboardId
                && shiftedKeyboardId == other.shiftedKeyboardId;
    }

    @Override
    public int hashCode() {
        // Matches equals: both IDs feed the hash. For IDs 2 and 3 it is (31 * 1 + 2) * 31 + 3 =
        // 1026.
        final int prime = 31;
        int result = 1;
        result = prime * result + keyboardId;
        result = prime * result + shiftedKeyboardId;
        return result;
    }
}
