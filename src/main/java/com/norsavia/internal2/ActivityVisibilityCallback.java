package com.norsavia.internal2;

import android.app.Activity;

/**
 * Told when an observed activity's window gains or loses the focus.
 */
interface ActivityVisibilityCallback {
    void onVisibilityChanged(Activity activity, boolean isVisible);
}
