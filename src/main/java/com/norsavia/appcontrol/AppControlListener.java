package com.norsavia.appcontrol;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * The listener interface for receiving the status of application control actions.
 */
@PublicAPI
public interface AppControlListener {

    /**
     * Called when the user opens a new application.
     * @param previousPackageName - name of the previously opened application.
     * @param newPackageName - name of the newly opened application.
     *
     * @return ALLOW - to allow the new application without checking the lists.
     *         BLOCK - to block the new application without checking the lists.
     *         DEFAULT - to decide by the lists and the mode.
     */
    AppControlAction onAppOpened(String previousPackageName, String newPackageName);

    /**
     * Called when the user opens the blocked application.
     *
     * @param previousPackageName - name of the previously opened application.
     * @param newPackageName - name of the newly opened (blocked) application.
     * @return DEFAULT - the application is blocked.
     *         ALLOW    - to allow application launch.
     *         BLOCK    - to block application launch.
     */
    AppControlAction onBlock(String previousPackageName, String newPackageName);

    /**
     * Called when the user opens the application which is absent in both lists.
     *
     * @param previousPackageName - name of the previously opened application.
     * @param newPackageName - name of the newly opened application that is absent in both lists (black and white).
     * @return DEFAULT - the application is not blocked.
     *         ALLOW  - to allow application launch.
     *         BLOCK  - to block application launch.
     */
    AppControlAction onAbsentInBothLists(String previousPackageName, String newPackageName);
}
