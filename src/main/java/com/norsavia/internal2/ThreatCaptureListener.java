/*
 * Captures type 1 detection events: each one sets detected and stores a copy of the verdict whose
 * path is the constructor's path, or the object name when that path is null. A later type 1 event
 * replaces the stored copy, and 0 is returned for every event.
 */
package com.norsavia.internal2;

import com.norsavia.antivirus.ScannerEventListener;
import com.norsavia.antivirus.ThreatInfo;
import com.norsavia.antivirus.ThreatType;

public class ThreatCaptureListener implements ScannerEventListener {

	private boolean detected;
	private ThreatInfo threatInfo;
	private final String path;

	public ThreatCaptureListener(String path) {
		this.path = path;
		this.detected = false;
	}

	public boolean isDetected() {
		return this.detected;
	}

	public ThreatInfo getThreatInfo() {
		return this.threatInfo;
	}

	@Override
	public int onScanEvent(int type, int score, ThreatInfo threatInfo, ThreatType threatType)
	{

		switch(type) {
			case 1:
				this.detected = true;
				// Assumes type 1 events carry a MalwareVerdict; anything else throws
				// ClassCastException.
				MalwareVerdict v = (MalwareVerdict) threatInfo;
				final String name = v.getObjectName();
				this.threatInfo = new MalwareVerdict(v.getVirusName(), name, (path != null) ? path : name,
														v.getVerdictType(), v.getDanger(), v.getScore());
				break;
		}
		return 0;
	}
}
