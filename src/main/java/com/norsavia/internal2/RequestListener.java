package com.norsavia.internal2;

/**
 * Told when a request reaches the config handler it is set on.
 */
interface RequestListener {

    void onDeactivate();
}
