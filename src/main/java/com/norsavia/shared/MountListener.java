package com.norsavia.shared;

import android.content.Intent;

/**
 * Told by MountReceiver when storage is mounted (true) or goes away (false).
 */
public interface MountListener {
    void mediaChanged(boolean mounted, Intent intent);
}
