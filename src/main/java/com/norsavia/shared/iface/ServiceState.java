package com.norsavia.shared.iface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A piece of SDK state that a {@link ServiceStateStorage} keeps: it reads itself from a stream and
 * writes itself to one. An empty stream means the state was never saved.
 */
public interface ServiceState {
    void load(InputStream in) throws IOException;

    void save(OutputStream out) throws IOException;
}
