package com.norsavia.internal2;

import com.norsavia.sdkstatus.ComponentStatus;

public class ComponentStatusNotifier implements ProgressListener {
	@Override
	public void onProgress(int progress) {
		LocalStatusStore config = SdkCore.getInstance().getConfig();
		// Only -2 and -1 change the web filter status; any other progress value leaves it as it
		// is.
		switch (progress) {
		case -2:
			config.setWebfilterStatus(ComponentStatus.SocketListeningError);
			break;
		case -1:
			config.setWebfilterStatus(ComponentStatus.InsufficientPermission);
			break;
		}
	}
	
	@Override
	public void onComplete() {
		SdkCore.getInstance().getConfig().setWebfilterStatus(ComponentStatus.OK);
	}
}
