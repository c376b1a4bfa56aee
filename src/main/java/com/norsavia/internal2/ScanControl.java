package com.norsavia.internal2;

/**
 * Provides control of a scan task.
 */
public interface ScanControl {
	/**
	 * Checks if this task is enabled.
	 * @return {@code true} if task is enabled or {@code false} otherwise.
     */
	boolean isEnabled();

	/**
	 * Checks if this task is active.
	 * @return {@code true} if task is active or {@code false} otherwise.
     */
	boolean isActive();

	/**
	 * Gets common information about this task.
	 * @return info that describes the task by name and size.
     */
	ScanInfo getInfo();
}
