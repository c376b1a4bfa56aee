package com.norsavia.shared.iface;

import java.io.IOException;

/**
 * Where the host keeps the SDK's state. The host hands an implementation to the SDK's start and to
 * the public components that persist settings.
 */
public interface ServiceStateStorage {
    /** Loads the state; a storage that holds nothing gives the state an empty stream. */
    void read(ServiceState state) throws IOException;

    /** Saves the state. */
    void write(ServiceState state) throws IOException;
}
