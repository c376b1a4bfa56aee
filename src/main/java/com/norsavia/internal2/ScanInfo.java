package com.norsavia.internal2;

/**
 * Contains common information about scan task.
 */
public interface ScanInfo {
	/**
	 * Gets task name.
	 * @return task name.
     */
	String getName();

	/**
	 * Gets task size.
	 * @return task size.
     */
	long getSize();
}
