package com.norsavia.taskreputation;

import android.app.Activity;
import android.content.Context;

import com.dorrarex.components.utils.annotations.PublicAPI;
import com.norsavia.license.SdkLicenseViolationException;
import com.norsavia.internal2.TaskReputationEngine;

/**
 * Reputation checker.
 */
@PublicAPI
public final class TaskReputationManager {
    /**
     * Volatile is what makes the double-checked locking in getInstance work: a thread that reads a
     * non-null value here also sees the fully built engine.
     */
    private static volatile TaskReputationManager instance;

    private final TaskReputationEngine engine;

    /**
     * Start or get the active reputation checking service.
     *
     * @param context Application or Service.
     * @return The reputation checking service
     * @throws SdkLicenseViolationException on a license violation.
     */
    public static TaskReputationManager getInstance(Context context) throws SdkLicenseViolationException {
        // The field is read once into a local so the common path, where the instance already
        // exists, takes no lock and reads the volatile field only once.
        TaskReputationManager result = instance;
        if (result == null) {
            synchronized (TaskReputationManager.class) {
                result = instance;
                if (result == null) {
                    // Only the first caller's context is ever used; contexts passed on later calls
                    // are ignored.
                    instance = result = new TaskReputationManager(context);
                }
            }
        }
        return result;
    }

    /**
     * Shows the settings where the user can give the SDK permission to detect the foreground application.
     *
     * @param context Application or Service.
     * @see #canAccessUsageStats(Context) Checking if user give SDK permission.
     */
    public static void showUsageActionSettings(Context context) {
        TaskReputationEngine.showUsageActionSettings(context);
    }

    /**
     * Checks whether the SDK can access usage stats to detect the foreground process.
     *
     * @param context Application or Service.
     * @return true if foreground process can be detected. False otherwise.
     * @see #showUsageActionSettings(Context) Intent for asking user to give appropriate permission.
     */
    public static boolean canAccessUsageStats(Context context) {
        return TaskReputationEngine.canAccessUsageStats(context);
    }

    private TaskReputationManager(Context context) throws SdkLicenseViolationException {
        // One engine per manager, and so one per process, because the constructor runs only from
        // the locked block in getInstance.
        engine = new TaskReputationEngine(context);
    }

    /**
     * Add {@code OverlapActivityListener} for {@code Activity} object.
     * See {@link #removeOverlapActivityListener(Activity)} to remove this listener.
     *
     * @param activity Object to listen for.
     * @param listener A callback for notifying about overlap of the specified {@code Activity} with potentially malicious {@code Activity}.
     * @return {@code true} if listener was added,    {@code false} otherwise.
     * @see #removeOverlapActivityListener(Activity)
     */
    public boolean addOverlapActivityListener(Activity activity, OverlapActivityListener listener) {
        // The return value comes straight from the engine; this class adds no checks of its own.
        return engine.addOverlapActivityListener(activity, listener);
    }

    /**
     * Remove {@code OverlapActivityListener} for {@code Activity} object.
     *
     * @param activity Object of the listener deletion.
     * @see #addOverlapActivityListener(Activity, OverlapActivityListener)
     */
    public void removeOverlapActivityListener(Activity activity) {
        engine.removeOverlapActivityListener(activity);
    }

    /**
     * Get reputation information about the package.
     *
     * @param packageName Needed package name.
     * @return object containing reputation information
     */
    public Verdict getPackageReputation(String packageName) {
        return engine.getPackageReputation(packageName);
    }
}
