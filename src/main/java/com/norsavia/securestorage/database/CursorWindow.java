package com.norsavia.securestorage.database;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * A block of cursor rows, filled by {@link com.norsavia.securestorage.database.util.DatabaseUtils}.
 */
@PublicAPI
public class CursorWindow extends android.database.CursorWindow {

    public CursorWindow(String name) {
        super(name);
    }
}
