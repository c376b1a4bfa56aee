package com.norsavia.internal2;

import android.content.Intent;

/**
 * Gets the result of an activity that FakeActivity started for it.
 */
public interface ActivityResultListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
