package com.norsavia.internal2;

import android.text.TextUtils;

import java.io.File;
import java.io.FilenameFilter;

class FilenameMatcher implements FilenameFilter {
	final ScanCompleteNotifier owner;
	FilenameMatcher(ScanCompleteNotifier notifier) { owner = notifier; }
	
	@Override
	public boolean accept(File dir, String name) {
		// Null or empty names are rejected; only exact matches of the primary or secondary
		// database name pass.
		if (TextUtils.isEmpty(name)) {
			return false;
		}
		if (name.equals(ThreatDatabaseInfo.getPrimaryFileName())
				|| name.equals(ThreatDatabaseInfo.getSecondaryFileName())) {
			return true;
		}
		return false;
	}
}
