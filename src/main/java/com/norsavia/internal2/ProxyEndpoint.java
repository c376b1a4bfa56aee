package com.norsavia.internal2;

import java.io.File;
import java.net.InetSocketAddress;

/**
 * What ListenerThread and its connections need from the service: the port to bind, an optional
 * progress listener, and the folder that local files are served from.
 */
interface ProxyEndpoint extends Disposable {
	InetSocketAddress getAddress();
	int getPort();
	ProgressListener getListener();
	File getFilesDir();
}
