/*
 * Identifies a scheduled job by a name and two ints, optionally holding a ScheduledFuture that
 * package code assigns. Equality and hashing use only the name and the ints, so two instances with
 * different futures compare equal.
 */
package com.norsavia.internal2;

import java.util.concurrent.ScheduledFuture;

public final class ScheduledTask {
	private final String name;
	private final int firstValue;
	private final int secondValue;
	/**
	 * Assigned from within the package; null means nothing is pending.
	 */
	ScheduledFuture<?> pendingTask;

	public ScheduledTask(String name, int firstValue, int secondValue) {
		this.name = name;
		this.firstValue = firstValue;
		this.secondValue = secondValue;
	}

	/**
	 * True when there is no future, or when it is done, whether it completed, was cancelled or
	 * failed.
	 */
	final boolean isTaskFinished() {
		return pendingTask != null ? pendingTask.isDone() : true;
	}

	final void cancelTask() {
		// cancel(false) lets a task that is already running finish; it only prevents pending runs.
		if (pendingTask != null && !pendingTask.isDone())
			pendingTask.cancel(false);

	}

	@Override
	public int hashCode() {
		// A null name is skipped rather than hashed: name null with values 1 and 2 gives 17 × 31 +
		// 1 = 528, then 528 × 31 + 2 = 16370.
		int result = 17;
		if (name != null)
			result = 31 * result + name.hashCode();
		result = 31 * result + firstValue;
		result = 31 * result + secondValue;
		return result;
	}

	@Override
	public boolean equals(Object other) {
		boolean result = false;
		if (other instanceof ScheduledTask) {
			ScheduledTask that = (ScheduledTask) other;
			result = StringUtils.equalsNullable(this.name, that.name)
							&& this.firstValue == that.firstValue
							&& this.secondValue == that.secondValue;
		}
		return result;
	}

	/**
	 * These static accessors take the task as an argument, and a null task throws
	 * NullPointerException.
	 */
	public static int getSecondValue(ScheduledTask task) {
		return task.secondValue;
	}

	public static int getFirstValue(ScheduledTask task) {
		return task.firstValue;
	}

	public static String getName(ScheduledTask task) {
		return task.name;
	}

}
