package com.norsavia.appcontrol;

import android.content.Intent;

import com.dorrarex.components.utils.annotations.PublicAPI;

import java.io.IOException;

/**
 * Interface provides an ability to control what applications
 * are permitted for launch and what are not.
 */
@PublicAPI
public interface AppControl {

    /**
     * Starts the application control monitor, which checks each launched
     * application with the installed {@link AppControlListener} and the lists.
     * <p>
     * NOTE: the call does nothing if {@link AppControl#isStarted()} returns true.
     *
     * @see AppControl#stop()
     * @see AppControl#isStarted()
     * @see AppControl#setListener(com.norsavia.appcontrol.AppControlListener)
     */
    void start();

    /**
     * Stops the application control monitor.
     * <p>
     * NOTE: the call is ignored if {@link AppControl#isStarted()} returns false.
     *
     * @see AppControl#start()
     * @see AppControl#isStarted()
     */
    void stop();

    /**
     * Check if application control monitoring was started.
     *
     * @return <b>true</b> - if the application control monitoring was started.<br>
     * <b>false</b> - if the application control monitoring was stopped.
     *
     * @see AppControl#start()
     * @see AppControl#stop()
     */
    boolean isStarted();

    /**
     * Get the black list of an application control feature.
     *
     * @return an instance of a black list of application control.
     */
    AppControlList getBlackList();

    /**
     * Get the white list of an application control feature.
     *
     * @return an instance of a white list of application control.
     */
    AppControlList getWhiteList();

    /**
     * Set mode for an application control feature by the specified list mode.
     *
     * @see AppControlMode
     */
    void setMode(AppControlMode mode);

    /**
     * Get application control mode.
     *
     * @return an instance of AppControlMode.
     *
     * @see AppControlMode
     */
    AppControlMode getMode();

    /**
     * Saves the changes made to the application control settings.
     *
     * @throws IOException - reports that some error occurred while saving the changes.
     * @see AppControl#getMode() , AppControl#getWhiteList() , AppControl#getBlackList()
     */
    void saveChanges() throws IOException;

    /**
     * Sets the listener of the application control. Each call replaces the previous listener;
     * passing null removes it.
     *
     * @see AppControlListener
     * @see AppControl#setBlockingIntent(android.content.Intent)
     */
    void setListener(AppControlListener listener);

    /**
     * Sets the intent that is started when an application is blocked. Each call replaces the
     * previous intent; passing null removes it.
     *
     * @see AppControl#setListener(com.norsavia.appcontrol.AppControlListener)
     */
    void setBlockingIntent(Intent intent);
}
