package com.norsavia.secureinput.widget;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * How a key's secondary symbol is entered on the secure keyboard.
 */
@PublicAPI
public enum SecondarySymbolEnteringMethod {
    /** Holding the key for the secondary symbol interval enters the secondary symbol. */
    LongPress
}
