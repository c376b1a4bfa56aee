package com.norsavia.internal2;

import android.app.Activity;

class ActivityVisibilityListener implements ActivityVisibilityCallback {
	final ActivityMonitor owner;
	ActivityVisibilityListener(ActivityMonitor monitor) {
		owner = monitor;
	}
	
	@Override
	public void onVisibilityChanged(Activity activity, boolean isVisible) {
		// A hidden activity that is not finishing is shown now, or parked in pendingActivity while
		// AppDetector is active.
		if (!isVisible && !activity.isFinishing()) {
			if (!AppDetector.isActive()) {
				ActivityMonitor.showActivity(owner, activity);
			} else {
				owner.pendingActivity = activity;
			}
		}
	}
}
