/*
 * Reads and writes the fields of ServiceStateHolder as one binary record: a PersistedServiceState
 * header followed by DataInput-encoded values in a fixed order. load reads fields in version-gated
 * groups and sets holder.loaded once the header is read. save always writes the header and then
 * every field. The byte payload is framed with a marker byte, a length and an Arrays.hashCode
 * checksum. save's field order must stay identical to load's, since the stream carries no field
 * tags.
 */
package com.norsavia.internal2;

import com.norsavia.shared.iface.ServiceState;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

final class ServiceStateSerializer implements ServiceState {
    /**
     * The holder whose package-private fields load fills and save reads.
     */
    final ServiceStateHolder holder;
    private static final byte[] table;
    private static int seed;
    static
    {
        seed = 29;
        table = new byte[]{34, -127, 35, 28, 18, -20, -66, 66, 11, 2, -1, 2, -6, 3, -16, -2, 30,
                2, -69, 69, 8, 2, -6, -13, 18};
    }

    ServiceStateSerializer(ServiceStateHolder holder) {
        this.holder = holder;
    }

    /**
     * Expects marker byte 42, then an int length. Only a positive length is followed by an int
     * checksum and the bytes; zero or a negative length yields null.
     */
    private byte[] readPayload(DataInputStream reader) throws IOException {
        if (reader.readByte() != 42) {
            throw new IOException(decodeString(-table[10], -table[10], -table[10] - 1).intern());
        }
        byte[] payload = null;
        int length = reader.readInt();
        if (length > 0) {
            int checksum = reader.readInt();
            // Allocation or read failures, including an error from an oversized length or early
            // end of stream, are rethrown as IOException with the cause attached.
            try {
                payload = new byte[length];
                reader.readFully(payload, 0, length);
            } catch (Throwable e) {
                throw new IOException(decodeString(table[10] + 1, table[10] + 1, -table[10]).intern(), e);
            }
            // Rejects bytes whose Arrays.hashCode differs from the stored checksum.
            if (Arrays.hashCode(payload) != checksum) {
                throw new IOException(decodeString(-table[10], -table[10], -table[10] - 1).intern());
            }
        }
        return payload;
    }

    /**
     * Mirror of readPayload: a null or empty array is written as marker plus length 0, with no
     * checksum.
     */
    private void writePayload(DataOutputStream writer, byte[] payload) throws IOException {
        writer.writeByte(42);
        int length = 0;
        if (payload != null) {
            length = payload.length;
        }
        writer.writeInt(length);
        if (length > 0) {
            writer.writeInt(Arrays.hashCode(payload));
            // Writes the bytes from holder.payload, which save also passes in as payload.
            writer.write(this.holder.payload, 0, length);
        }
    }

    @Override
    public void load(InputStream stream) throws IOException {
        BufferedInputStream reader = new BufferedInputStream(stream);
        // The mark lets the stream rewind to its start if the header reports version 0. The header
        // must be consumed within 200 bytes, or BufferedInputStream.reset will throw.
        reader.mark(200);
        holder.header.load(reader);
        // Version 0 means the data starts at the first byte, so the header read is undone and the
        // same bytes are parsed as fields.
        if (holder.header.getVersion() == 0) {
            reader.reset();
        }
        holder.loaded = true;
        DataInputStream dataReader = new DataInputStream(reader);
        holder.enabled = dataReader.readBoolean();
        holder.lastUpdated = dataReader.readLong();
        holder.sequence = dataReader.readLong();
        holder.rank = dataReader.readLong();
        holder.deadline = dataReader.readLong();
        holder.label = dataReader.readUTF();
        holder.tag = dataReader.readUTF();
        holder.size = dataReader.readLong();
        // Each group is read only when major is at least 4 and minor at least the group's number.
        // For example, a 4.6 header reads through stamp, and visible and every later field keep
        // their current holder values.
        VersionNumber version = holder.header.getVersionString();
        if (version.getMajor() >= 4 && version.getMinor() >= 4) {
            holder.count = dataReader.readLong();
            holder.dirty = dataReader.readBoolean();
            holder.payload = readPayload(dataReader);
        }
        if (version.getMajor() >= 4 && version.getMinor() >= 5) {
            holder.owner = dataReader.readUTF();
            holder.region = dataReader.readUTF();
            holder.locked = dataReader.readBoolean();
            holder.limit = dataReader.readLong();
            holder.offset = dataReader.readLong();
            holder.epoch = dataReader.readLong();
            holder.description = dataReader.readUTF();
        }
        if (version.getMajor() >= 4 && version.getMinor() >= 6) {
            holder.retries = dataReader.readInt();
            holder.flags = dataReader.readInt();
            holder.stamp = dataReader.readLong();
        }
        if (version.getMajor() >= 4 && version.getMinor() >= 7) {
            holder.visible = dataReader.readBoolean();
        }
        if (version.getMajor() >= 4 && version.getMinor() >= 8) {
            holder.verified = dataReader.readBoolean();
            holder.ttl = dataReader.readLong();
            holder.level = dataReader.readInt();
            holder.weight = dataReader.readLong();
            holder.priority = dataReader.readInt();
        }
        if (version.getMajor() >= 4 && version.getMinor() >= 9) {
            holder.code = dataReader.readShort();
            holder.index = dataReader.readInt();
            holder.active = dataReader.readBoolean();
        }
        if (version.getMajor() >= 4 && version.getMinor() >= 10) {
            holder.baseline = dataReader.readLong();
            holder.phase = dataReader.readInt();
        }
    }

    @Override
    public void save(OutputStream stream) throws IOException {
        // Writes the header as the holder has it, then every field unconditionally, matching
        // load's full layout.
        holder.header.save(stream);
        DataOutputStream writer = new DataOutputStream(stream);
        writer.writeBoolean(holder.enabled);
        writer.writeLong(holder.lastUpdated);
        writer.writeLong(holder.sequence);
        writer.writeLong(holder.rank);
        writer.writeLong(holder.deadline);
        // Null strings are written as empty ones, so they come back empty rather than null.
        // writeUTF throws if an encoded string exceeds 65535 bytes.
        writer.writeUTF(holder.label == null ? "" : holder.label);
        writer.writeUTF(holder.tag == null ? "" : holder.tag);
        writer.writeLong(holder.size);
        writer.writeLong(holder.count);
        writer.writeBoolean(holder.dirty);
        writePayload(writer, holder.payload);
        writer.writeUTF(holder.owner == null ? "" : holder.owner);
        writer.writeUTF(holder.region == null ? "" : holder.region);
        writer.writeBoolean(holder.locked);
        writer.writeLong(holder.limit);
        writer.writeLong(holder.offset);
        writer.writeLong(holder.epoch);
        writer.writeUTF(holder.description == null ? "" : holder.description);
        writer.writeInt(holder.retries);
        writer.writeInt(holder.flags);
        writer.writeLong(holder.stamp);
        writer.writeBoolean(holder.visible);
        writer.writeBoolean(holder.verified);
        writer.writeLong(holder.ttl);
        writer.writeInt(holder.level);
        writer.writeLong(holder.weight);
        writer.writeInt(holder.priority);
        writer.writeShort(holder.code);
        writer.writeInt(holder.index);
        writer.writeBoolean(holder.active);
        writer.writeLong(holder.baseline);
        writer.writeInt(holder.phase);
    }

    // Decodes an obfuscated string from the table.
    private static String decodeString(int charOffset, int lengthFactor, int tableFactor) {
        int pos = 0;
        // The table index starts at 13 times tableFactor plus 3 and the length is 4 times
        // lengthFactor plus 10. The first char is twice charOffset plus 66, and each later char is
        // the previous one plus the next table byte plus 1.
        int tableIndex = 13 * tableFactor;
        tableIndex += 3;
        int last = 4 * lengthFactor;
        last += 10;
        byte[] data = table;
        int value = 2 * charOffset;
        value += 66;
        byte[] chars = new byte[last];
        last--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (data == null) {
            previous = value;
            delta = tableIndex;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                chars[pos] = (byte) value;
                if (pos == last) {
                    return new String(chars, 0);
                }
                previous = value;
                pos++;
                delta = data[tableIndex];
                emit = false;
                continue;
            }
            tableIndex++;
            value = previous + delta + 1;
            emit = true;
        }
    }
}
