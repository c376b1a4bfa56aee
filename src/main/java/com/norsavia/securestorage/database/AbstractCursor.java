package com.norsavia.securestorage.database;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Base of the cursors over a {@link SQLiteDatabase}.
 */
@PublicAPI
public abstract class AbstractCursor extends android.database.AbstractCursor {

    /** Called when the observed content changed. */
    public void onContentChanged(boolean selfChange) {
        onChange(selfChange);
    }
}
