package com.norsavia.internal2;

import com.norsavia.shared.iface.ServiceState;
import com.norsavia.shared.iface.ServiceStateStorage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The IMSI of the last accepted SIM, stored as one UTF string; null until one is accepted.
 */
public class SimStateStore implements ServiceState {
    private String imsi;
    private final ServiceStateStorage storage;

    public SimStateStore(ServiceStateStorage storage) {
        this.storage = storage;
    }

    /**
     * Rereads storage on every call. Read failures are ignored and the last held value is returned.
     */
    public String getImsi() {
        try {
            this.storage.read(this);
        } catch (EOFException e) {
            ;
        } catch (IOException e) {
            ;
        }
        return this.imsi;
    }

    /**
     * The new value stays in memory even if writing it fails.
     */
    public void setImsi(String imsi) {
        this.imsi = imsi;
        try {
            this.storage.write(this);
        } catch (IOException e) {
            ;
        }
    }

    public void load(InputStream is) throws IOException {
        this.imsi = new DataInputStream(is).readUTF();
    }

    public void save(OutputStream os) throws IOException {
        new DataOutputStream(os).writeUTF(this.imsi);
    }
}
