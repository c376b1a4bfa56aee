/*
 * Reads and writes a version label and number through the ServiceState load and save calls, using
 * DataInputStream and DataOutputStream. load trusts a record only when it starts with the marker
 * int; otherwise it falls back to a decoded label and version 0. save writes the marker, a fixed
 * decoded label and version 1, not the fields. label is set only by load.
 */
package com.norsavia.internal2;

import com.norsavia.shared.iface.ServiceState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PersistedServiceState implements ServiceState {

    private String label;
    private int version;
    private static final byte[] encodedTable = new byte[] {82, -34, -54, 54, -7, 4, -6, 1, -3, 4, -4, 7, -7, 2, -2, -3, 1, -3, 5, 1, -4};
    private static int seedValue = 108;

    public VersionNumber getVersionString() {
        return new VersionNumber(label);
    }

    public int getVersion() {
        return version;
    }

    @Override
    public void load(InputStream inputStream) throws IOException {
        DataInputStream dis = new DataInputStream(inputStream);

        // The marker int is consumed either way; an empty stream makes readInt throw EOFException,
        // not take the fallback.
        if (dis.readInt() == 0xB3357E3D) {
            label = dis.readUTF();
            version = dis.readInt();
        } else {
            int start = encodedTable[7] - 1;
            byte seed = encodedTable[7];
            label = decodeString(start, seed, seed).intern();
            version = 0x0;
        }
    }

    @Override
    public void save(OutputStream outputStream) throws IOException {
        DataOutputStream dos = new DataOutputStream(outputStream);

        dos.writeInt(0xB3357E3D);
        int seed = encodedTable[7] - 1;
        // Writes a fixed decoded label rather than label, so a later load reads back that label
        // and version 1.
        dos.writeUTF(decodeString(seed, seed, seed).intern());
        dos.writeInt(0x1);
    }

    // Builds a string from the encoded table: each character adds the next table delta plus one
    private static String decodeString(int step, int value, int str) {
        byte[] encoder = encodedTable;
        int currValue = (step * 4) + 52;
        int stringBegin = 12 - (str * 8);
        int len = 10 - value;
        int charIndex = 0;
        byte[] buf = new byte[len];

        while (true) {
            buf[charIndex++] = (byte) currValue;
            if (charIndex == len) {
                return new String(buf, 0);
            }
            currValue += encoder[stringBegin++] + 1;
        }
    }
}
