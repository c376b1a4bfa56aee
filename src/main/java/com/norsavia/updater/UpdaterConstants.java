package com.norsavia.updater;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Module has the following update related constants.
 *
 * @see <code>Updater</code>
 */
@PublicAPI
public final class UpdaterConstants {

    /**
     * The update has been started.
     * <p/>
     */
    public static final int UPDATE_EVENT_TASK_STARTED = 0;

    /**
     * The update server is selected.
     * <p/>
     */
    public static final int UPDATE_EVENT_SERVER_SELECTED = 1;

    /**
     * The bases are downloaded.
     * <p/>
     */
    public static final int UPDATE_EVENT_BASES_DOWNLOADED = 2;

    /**
     * The bases are applied.
     * <p/>
     *
     */
    public static final int UPDATE_EVENT_BASES_APPLIED = 3;

    /**
     * Update finished.
     * <p/>
     */
    public static final int UPDATE_EVENT_TASK_FINISHED = 4;

    /**
     * Server is changed. Update is not finished yet.
     * <p/>
     */
    public static final int UPDATE_EVENT_SERVER_CHANGED = 5;

    /**
     * Update is in progress
     */
    public static final int UPDATE_EVENT_IN_PROGRESS = -1;

    /**
     * @see <code>UPDATE_EVENT_TASK_FINISHED</code>
     */
    public static final int UPDATE_RESULT_DBUPDATE_SUCCESS = 0;

    /**
     * @see <code>UPDATE_EVENT_TASK_FINISHED</code>
     */
    public static final int UPDATE_RESULT_DBUPDATE_NO_NEW_BASES = 1;

    /**
     * @see <code>UPDATE_EVENT_TASK_FINISHED</code>
     */
    public static final int UPDATE_RESULT_DBUPDATE_FAILED = 2;

    /**
     * @see <code>UPDATE_EVENT_TASK_FINISHED</code>
     */
    public static final int UPDATE_RESULT_DBUPDATE_CANCELED = 3;

    /**
     * @see <code>UPDATE_EVENT_TASK_FINISHED</code>
     */
    public static final int UPDATE_RESULT_DBUPDATE_CANCELED_DATE_INCORRECT = 4;

    /**
     * @see <code>UPDATE_EVENT_TASK_FINISHED</code>
     */
    public static final int UPDATE_RESULT_DBUPDATE_FAILED_NO_CONNECTION = 5;

    /**
     * @see <code>UPDATE_EVENT_TASK_FINISHED</code>
     */
    public static final int UPDATE_RESULT_DBUPDATE_BASES_CORRUPTED = 6;

    /**
     * @see <code>UPDATE_EVENT_TASK_FINISHED</code>
     */
    public static final int UPDATE_RESULT_DBUPDATE_FAILED_NO_DISK_SPACE = 7;

    /**
     * Event codes 0..5 and result codes 0..7 share numeric values, so a number has meaning only
     * together with its kind. Result codes go with UPDATE_EVENT_TASK_FINISHED. IN_PROGRESS is -1,
     * outside the event range.
     */
    private UpdaterConstants() {
        // Throwing here also blocks creation through reflection, not just from outside the class.
        throw new AssertionError();
    }
}
