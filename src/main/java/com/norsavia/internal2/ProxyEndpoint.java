package com.norsavia.internal2;

import java.net.InetSocketAddress;

/**
 * What ListenerThread needs from the service: the port to bind and an optional progress listener.
 */
interface ProxyEndpoint extends Disposable {
	InetSocketAddress getAddress();
	int getPort();
	ProgressListener getListener();
}
