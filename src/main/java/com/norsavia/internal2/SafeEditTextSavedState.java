/*
 * Holds a SafeEditText's text, cursor position and selection end, plus its password visibility and
 * keyboard flags, across view state saves. writeToParcel and the Parcel constructor must keep the
 * same order: parent state, the two ints, a two-element boolean array, then the text. Static
 * getters and setters expose the private fields, and each setter returns the value it stored.
 */
package com.norsavia.internal2;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;

public class SafeEditTextSavedState extends View.BaseSavedState {

    private CharSequence text;
    private int selectionEnd;
    private int cursorPosition;
    private boolean passwordVisible;
    private boolean keyboardShown;

    public SafeEditTextSavedState(Parcelable superState) {
        super(superState);
    }

    /**
     * Reads the fields in the exact order writeToParcel wrote them, so any new field must be added
     * at the same place in both methods.
     */
    SafeEditTextSavedState(Parcel source) {
        super(source);
        cursorPosition = source.readInt();
        selectionEnd = source.readInt();
        boolean[] values = new boolean[2];
        // readBooleanArray requires the array to match the length the writer used, which is two
        // here.
        source.readBooleanArray(values);
        passwordVisible = values[0];
        keyboardShown = values[1];
        text = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(source);
    }

    @Override
    public void writeToParcel(Parcel destination, int flags) {
        super.writeToParcel(destination, flags);
        destination.writeInt(cursorPosition);
        destination.writeInt(selectionEnd);
        destination.writeBooleanArray(new boolean[] { passwordVisible, keyboardShown });
        // TextUtils.writeToParcel keeps the spans of Spanned text, and CHAR_SEQUENCE_CREATOR
        // restores them.
        TextUtils.writeToParcel(text, destination, flags);
    }

    public static CharSequence getText(SafeEditTextSavedState state) {
        return state.text;
    }

    public static int getSelectionEnd(SafeEditTextSavedState state) {
        return state.selectionEnd;
    }

    public static int setSelectionEnd(SafeEditTextSavedState state, int value) {
        state.selectionEnd = value;
        return value;
    }

    public static boolean isPasswordVisible(SafeEditTextSavedState state) {
        return state.passwordVisible;
    }

    public static boolean isKeyboardShown(SafeEditTextSavedState state) {
        return state.keyboardShown;
    }

    public static int getCursorPosition(SafeEditTextSavedState state) {
        return state.cursorPosition;
    }

    public static CharSequence setText(SafeEditTextSavedState state, CharSequence value) {
        state.text = value;
        return value;
    }

    public static int setCursorPosition(SafeEditTextSavedState state, int value) {
        state.cursorPosition = value;
        return value;
    }

    public static boolean setPasswordVisible(SafeEditTextSavedState state, boolean value) {
        state.passwordVisible = value;
        return value;
    }

    public static boolean setKeyboardShown(SafeEditTextSavedState state, boolean value) {
        state.keyboardShown = value;
        return value;
    }

    public static final Parcelable.Creator<SafeEditTextSavedState> CREATOR = new SavedStateCreator();
}
