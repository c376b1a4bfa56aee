/*
 * Forwards content-change notifications to an AbstractCursor that is held only weakly, so this
 * observer does not keep the cursor reachable.
 */
package com.norsavia.internal2;

import android.database.ContentObserver;

import com.norsavia.securestorage.database.AbstractCursor;

import java.lang.ref.WeakReference;

public class CursorContentObserver extends ContentObserver {
	
	WeakReference<AbstractCursor> cursorRef;

	public CursorContentObserver(AbstractCursor cursorToObserve) {
		// With no Handler, onChange runs on whichever thread delivers the notification.
		super(null);
		cursorRef = new WeakReference<AbstractCursor>(cursorToObserve);
	}
			

	@Override
	public boolean deliverSelfNotifications() {
		return false;
	}

	@Override
	public void onChange(boolean selfChange) {
		AbstractCursor cursorToObserve = cursorRef.get();
		// Once the cursor has been collected, the notification is dropped.
		if(cursorToObserve != null){
			cursorToObserve.onContentChanged(false);
		}
	}

}
