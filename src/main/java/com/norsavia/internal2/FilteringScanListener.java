/*
 * Wraps another ScannerEventListener, records what passes through, and forwards every event with
 * its result unchanged. Event types 1 and 3 set the threat flag, type 2 collects the names of
 * flagged MalwareVerdict objects, and a result of 1 or 2 from the wrapped listener sets the stop
 * flag, which the query methods read.
 */
package com.norsavia.internal2;

import com.norsavia.antivirus.ScannerEventListener;
import com.norsavia.antivirus.ThreatInfo;
import com.norsavia.antivirus.ThreatType;

import java.util.HashSet;
import java.util.Set;

public class FilteringScanListener implements ScannerEventListener {

	private final ScannerEventListener listener;
	private boolean threats;
	/**
	 * A set, so a name flagged in several events is held once.
	 */
	private final Set<String> reported = new HashSet<String>();
	private boolean stopped;

	public FilteringScanListener(ScannerEventListener listener) {
		this.listener = listener;
	}

	public boolean isStopRequested() {
		return this.stopped;
	}

	public boolean isThreatSeen() {
		return this.threats;
	}

	public boolean isReported(String name) {
		return this.reported.contains(name);
	}

	@Override
	public int onScanEvent(int type, int score, ThreatInfo obj, ThreatType threatType) {
		switch(type) {
			case 1:
			case 3:
				this.threats = true;
				break;
			case 2:
				if (obj instanceof MalwareVerdict) {
					MalwareVerdict v = (MalwareVerdict) obj;
					if (v.isFlagged()) {
						reported.add(obj.getObjectName());
					}
				}
				break;
		}
		// State is recorded before forwarding, so the wrapped listener's result cannot stop an
		// event from being recorded.
		int result = listener.onScanEvent(type, score, obj, threatType);
		switch (result) {
			case 2:
			case 1:
				// The stop flag is never cleared once set.
				this.stopped = true;
				break;
		}
		return result;
	}
}
