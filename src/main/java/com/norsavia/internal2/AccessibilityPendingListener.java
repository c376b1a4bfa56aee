package com.norsavia.internal2;

import android.view.accessibility.AccessibilityEvent;

class AccessibilityPendingListener implements AccessibilityEventListener {
	final ActivityMonitor owner;
	AccessibilityPendingListener(ActivityMonitor monitor) { owner = monitor; }
	
	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		// Any accessibility event shows the parked activity once; clearing it afterwards stops a
		// second show.
		if (null != owner.pendingActivity) {
			ActivityMonitor.showActivity(owner, owner.pendingActivity);
			owner.pendingActivity = null;
		}
	}
}
