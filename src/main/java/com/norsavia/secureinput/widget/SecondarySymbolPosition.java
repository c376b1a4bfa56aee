package com.norsavia.secureinput.widget;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * The corner of a key where its secondary symbol is drawn.
 */
@PublicAPI
public enum SecondarySymbolPosition {
    TopLeft,
    TopRight,
    BottomLeft,
    BottomRight
}
