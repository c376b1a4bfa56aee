package com.norsavia.secureinput.widget;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import com.dorrarex.components.utils.annotations.PublicAPI;
import com.norsavia.internal2.LicenseChecker;
import com.norsavia.license.SdkLicenseViolationException;

import java.util.ArrayList;
import java.util.List;

/**
 * Every setting is a process-wide static shared by all secure keyboards. None of the accessors
 * synchronize.
 */
@PublicAPI
public final class SecureInputMethodSettings {
    private static WindowSecureInputMode windowSecureInputMode = WindowSecureInputMode.AdjustPan;

    private static int adjustPanPadding = 5;

    private static int keyboardViewBgColor = Color.BLACK;

    /**
     * -1 means no image resource. createKeyBackground then draws a rounded rectangle from the
     * corner radius, color and style fields.
     */
    private static int keyBackgroundId = -1;
    private static int keyTextSize = 35;
    private static int keyTextColor = Color.WHITE;
    private static int labelSize = 25;

    private static int secondarySymbolSize = 20;
    private static int secondarySymbolColor = Color.WHITE;
    private static int secondarySymbolPaddingHorizontal = 5;
    private static int secondarySymbolPaddingVertical = 5;
    private static SecondarySymbolEnteringMethod secondarySymbolEnteringMethod = SecondarySymbolEnteringMethod.LongPress;
    private static int secondarySymbolIntervalMs = 800;
    private static SecondarySymbolPosition secondarySymbolPosition = SecondarySymbolPosition.TopRight;

    private static int labelPadding = 3;
    private static int labelMargin = 3;

    private static int keyPaddingHorizontal = 10;
    private static int keyPaddingVertical = 10;
    private static int keyCornerRadius = 10;

    /**
     * ARGB with alpha 0xff, so the default key background is fully opaque.
     */
    private static int keyBackgroundColor = 0xff037662;
    /**
     * STROKE paints only the rounded outline, not a filled key.
     */
    private static Paint.Style keyBackgroundStyle = Paint.Style.STROKE;

    private static boolean vibrationEnabled = true;
    private static int vibrationDuration = 50;

    /**
     * This is the only list instance. It is changed in place and handed out as is by
     * getKeyboardLayouts.
     */
    private final static List<KeyboardLayout> keyboardLayouts = new ArrayList<KeyboardLayout>();
    private static boolean shuffleKeys = false;

    /**
     * Private constructor to prevent instantiations.
     */
    private SecureInputMethodSettings() {
    }

    /**
     * Sets mode for adjustment when software keyboard is shown.
     *
     * @param mode
     */
    public static void setWindowSecureInputMode(WindowSecureInputMode mode) {
        windowSecureInputMode = mode;
    }

    public static WindowSecureInputMode getWindowSecureInputMode() {
        return windowSecureInputMode;
    }

    /**
     * Gets keyboard layouts
     *
     * @return List of keyboard layouts
     */
    public static List<KeyboardLayout> getKeyboardLayouts() {
        // Returns the live list, not a copy. Caller edits change the settings directly, without
        // the license check or duplicate check of addKeyboardLayout.
        return keyboardLayouts;
    }

    /**
     * Sets padding under secure input widget while it is shown
     * @param adjustPanPadding - padding under secure input widget while it is shown
     */
    public static void setAdjustPanPadding(int adjustPanPadding) {
        SecureInputMethodSettings.adjustPanPadding = adjustPanPadding;
    }

    /**
     * Gets padding under secure input widget while it is shown
     * @return padding under secure input widget while it is shown.
     */
    public static int getAdjustPanPadding() {
        return adjustPanPadding;
    }

    /**
     * Add new keyboard layout
     *
     * @param layout new keyboard layout
     */
    public static void addKeyboardLayout(KeyboardLayout layout) throws SdkLicenseViolationException {
        // The license is checked before the list is touched. If the exception is thrown, nothing
        // is added.
        LicenseChecker.checkLicense();
        // Duplicates by equals() are ignored, so adding the same layout twice leaves one entry.
        if (!keyboardLayouts.contains(layout)) {
            keyboardLayouts.add(layout);
        }
    }

    /**
     * Removes keyboard layout
     *
     * @param layout keyboard layout to be removed
     */
    public static void removeKeyboardLayout(KeyboardLayout layout) {
        // Removing a layout that is not in the list changes nothing.
        keyboardLayouts.remove(layout);
    }

    /**
     * Clears keyboard layouts
     */
    public static void clearKeyboardLayout() {
        keyboardLayouts.clear();
    }

    /**
     * Sets key image
     *
     * @param backgroundId key background image
     */
    public static void setKeyBackgroundId(int backgroundId) {
        keyBackgroundId = backgroundId;
    }

    /**
     * Builds a new Drawable on every call, so keys never share one ShapeDrawable.
     */
    static Drawable createKeyBackground(Resources res) {
        Drawable keyBgDrawable;

        // A custom resource overrides all shape settings. keyCornerRadius, keyBackgroundColor and
        // keyBackgroundStyle are then not used.
        if (keyBackgroundId != -1) {
            keyBgDrawable = res.getDrawable(keyBackgroundId);
        } else {
            // RoundRectShape takes eight values, an x and a y radius for each of the four corners.
            // The default radius 10 gives every corner a 10 by 10 arc.
            float[] pathRadius = new float[]{keyCornerRadius, keyCornerRadius, keyCornerRadius, keyCornerRadius,
                    keyCornerRadius, keyCornerRadius, keyCornerRadius, keyCornerRadius};
            // With a null inset the inner radii are ignored and only the outer rounded rectangle
            // is drawn.
            ShapeDrawable shape = new ShapeDrawable(new RoundRectShape(pathRadius, null, pathRadius));
            shape.getPaint().setColor(keyBackgroundColor);
            shape.getPaint().setStyle(keyBackgroundStyle);
            keyBgDrawable = shape;
        }
        return keyBgDrawable;
    }

    /**
     * Sets key text size
     *
     * @param textSize key text size
     */
    public static void setKeyTextSize(int textSize) {
        keyTextSize = textSize;
    }

    static int getKeyTextSize() {
        return keyTextSize;
    }

    /**
     * Sets key text color
     *
     * @param textColor key text color
     */
    public static void setKeyTextColor(int textColor) {
        keyTextColor = textColor;
    }

    static int getKeyTextColor() {
        return keyTextColor;
    }

    /**
     * Sets label text size
     *
     * @param labelSize label text size
     */
    public static void setLabelSize(int labelSize) {
        SecureInputMethodSettings.labelSize = labelSize;
    }

    static int getLabelSize() {
        return labelSize;
    }

    /**
     * Sets secondary symbol text size
     *
     * @param secondarySymbolSize secondary symbol text size
     */
    public static void setSecondarySymbolSize(int secondarySymbolSize) {
        SecureInputMethodSettings.secondarySymbolSize = secondarySymbolSize;
    }

    static int getSecondarySymbolSize() {
        return secondarySymbolSize;
    }

    /**
     * Sets secondary symbol text color
     *
     * @param secondarySymbolColor secondary symbol text color
     */
    public static void setSecondarySymbolColor(int secondarySymbolColor) {
        SecureInputMethodSettings.secondarySymbolColor = secondarySymbolColor;
    }

    static int getSecondarySymbolColor() {
        return secondarySymbolColor;
    }

    /**
     * Sets secondary symbol text paddings
     *
     * @param horizontal horizontal padding
     * @param vertical   vertical padding
     */
    public static void setSecondarySymbolPaddings(int horizontal, int vertical) {
        // Both paddings are always set together. There is no setter for just one of them.
        secondarySymbolPaddingHorizontal = horizontal;
        secondarySymbolPaddingVertical = vertical;
    }

    static int getSecondarySymbolPaddingHorizontal() {
        return secondarySymbolPaddingHorizontal;
    }

    static int getSecondarySymbolPaddingVertical() {
        return secondarySymbolPaddingVertical;
    }

    /**
     * Sets secondary symbol entering method
     *
     * @param method entering method for secondary symbol
     */
    public static void setSecondarySymbolEnteringMethod(SecondarySymbolEnteringMethod method) {
        SecureInputMethodSettings.secondarySymbolEnteringMethod = method;
    }

    static SecondarySymbolEnteringMethod getSecondarySymbolEnteringMethod() {
        return secondarySymbolEnteringMethod;
    }

    /**
     * Sets time interval in milliseconds to enter secondary symbol
     *
     * @param intervalMs time interval in milliseconds to enter secondary symbol
     */
    public static void setSecondarySymbolIntervalMs(int intervalMs) {
        SecureInputMethodSettings.secondarySymbolIntervalMs = intervalMs;
    }

    static int getSecondarySymbolIntervalMs() {
        return secondarySymbolIntervalMs;
    }

    /**
     * Sets position for secondary symbol
     *
     * @param position secondary symbol position
     */
    public static void setSecondarySymbolPosition(SecondarySymbolPosition position) {
        SecureInputMethodSettings.secondarySymbolPosition = position;
    }

    static SecondarySymbolPosition getSecondarySymbolPosition() {
        return secondarySymbolPosition;
    }

    /**
     * Enables key vibration on press
     *
     * @param vibrationEnabled
     */
    public static void setVibrationEnabled(boolean vibrationEnabled) {
        SecureInputMethodSettings.vibrationEnabled = vibrationEnabled;
    }

    public static boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    /**
     * Sets key vibration duration
     *
     * @param vibrationDuration key vibration duration
     */
    public static void setVibrationDuration(int vibrationDuration) {
        SecureInputMethodSettings.vibrationDuration = vibrationDuration;
    }

    public static int getVibrationDuration() {
        return vibrationDuration;
    }

    /**
     * Sets label padding
     *
     * @param labelPadding
     */
    public static void setLabelPadding(int labelPadding) {
        SecureInputMethodSettings.labelPadding = labelPadding;
    }

    public static int getLabelPadding() {
        return labelPadding;
    }

    /**
     * labelMargin and the key paddings have no setters, so they always keep their defaults.
     */
    public static int getLabelMargin() {
        return labelMargin;
    }

    /**
     * Gets key padding horizontal
     *
     * @return key padding horizontal
     */
    public static int getKeyPaddingHorizontal() {
        return keyPaddingHorizontal;
    }

    /**
     * Gets key padding vertical
     *
     * @return key padding vertical
     */
    public static int getKeyPaddingVertical() {
        return keyPaddingVertical;
    }

    /**
     * Sets keyboard view background
     */
    public static void setKeyboardViewBgColor(int backgroundColor) {
        SecureInputMethodSettings.keyboardViewBgColor = backgroundColor;
    }

    /**
     * Gets keyboard view background
     *
     * @return keyboard view background
     */
    public static int getKeyboardViewBgColor() {
        return keyboardViewBgColor;
    }

    public static boolean isShuffleKeysEnabled() {
        return shuffleKeys;
    }

    public static void setShuffleKeys(boolean shuffleKeysEnabled) {
        SecureInputMethodSettings.shuffleKeys = shuffleKeysEnabled;
    }
}
