package com.norsavia.internal2;

import android.content.Context;

import com.norsavia.antispam.CallFilterEventOrigin;

/**
 * Base of call and SMS events. Subclasses set aborted, and stage 1 marks the event ready.
 */
public abstract class MonitorEvent
{
	protected boolean aborted;
	public int stage;

	private CallFilterEventOrigin origin;

	public CallFilterEventOrigin getOrigin()
	{
		return origin;
	}

	final protected Context context;

	public String address;

	public boolean flagged;

	MonitorEvent(Context context, CallFilterEventOrigin origin)
	{
		this.origin = origin;
		this.context = context;
	}

	/**
	 * CommEventMonitor.onSmsBroadcast calls handle(true) to re-apply an earlier abort to a
	 * repeated broadcast.
	 */
	public abstract void handle(boolean result);
	
	public boolean isReady()
	{
		return stage == 1;
	}
	
	public boolean isAborted()
	{
		return aborted;
	}
	
	public void markReady()
	{
		stage = 1;
	}
}
