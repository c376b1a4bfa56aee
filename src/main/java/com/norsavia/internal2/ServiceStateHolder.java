/*
 * Process-wide holder of persisted service settings, created once by init and then fetched through
 * getInstance. The constructor has the storage read the state through a ServiceStateSerializer,
 * which fills this object's package-private fields directly. The SettingsAccessor methods read and
 * write those same fields one at a time. reset hands the serializer to storage.write to persist
 * the current values. init must run before getInstance, and failed reads or writes are only
 * logged.
 */
package com.norsavia.internal2;

import android.util.Log;

import com.norsavia.shared.iface.ServiceStateStorage;

import java.io.IOException;

public final class ServiceStateHolder implements SettingsAccessor {
    /**
     * Volatile so the double-checked test in init never exposes a half-built holder to another
     * thread.
     */
    private static volatile ServiceStateHolder instance = null;
    /**
     * Header read ahead of the field data; its version decides which field groups
     * ServiceStateSerializer.load reads.
     */
    final PersistedServiceState header;
    /**
     * Set to true by ServiceStateSerializer.load once the header has been read, so the constructor
     * can tell a header failure from a later one.
     */
    boolean loaded;

    /**
     * State fields are written by the setters below and directly by ServiceStateSerializer.load.
     * Volatile makes each single value visible across threads, but a group of fields is not
     * updated atomically. Non-zero defaults (rank and deadline -1, code -1, visible true,
     * description empty) stay whenever a load fails or stops before reaching them.
     */
    volatile boolean enabled;
    volatile long lastUpdated;
    volatile long sequence;
    volatile long rank = -1;
    volatile long deadline = -1;
    volatile String label;
    volatile String tag;
    volatile long size;
    volatile long count;
    volatile byte[] payload;
    volatile boolean dirty;
    volatile String owner;
    volatile String region;
    volatile boolean locked;
    volatile long limit;
    volatile long offset;
    volatile long epoch;
    volatile String description = "";
    volatile int retries;
    volatile int flags;
    volatile long stamp;
    volatile boolean visible = true;
    volatile boolean verified;
    volatile long ttl;
    volatile int level;
    volatile long weight;
    volatile int priority;
    volatile short code = -1;
    volatile int index;
    volatile boolean active;
    volatile long baseline;
    volatile int phase;

    /**
     * Initialised before the constructor body runs, so it is ready when the constructor calls
     * storage.read; it holds a back-reference to this holder.
     */
    private final ServiceStateSerializer serializer = new ServiceStateSerializer(this);
    private final ServiceStateStorage storage;
    private static final byte[] table;
    private static int seed;
    static
    {
        seed = 207;
        table = new byte[]{92, -117, 79, 61, 64, 12, -11, -69, 33, 0, 50, -18, 12, -83, 28, -30, 4,
                -6, 10, -85, 82, -12, 6, 5, -10, -9, -69, 65, 2, -70, 66, -3, 10, -1, -8, -2, -69, 65, 2, 0, 8, 2, -14, -70,
                70, -3, 14, -34, 17, 14, -1, -12, 4, -8, 11, -76, 0, -11, 20, -4, -16, 6, 26, 7, 2, -8, -2, -69, 83, -6,
                -80, 81, -14, -5, 2, -69, 82, -15, 12, 3, -14, -7, 1, -70, 82, 0, -20, 18, -16, -70, 69, 8, 2, -83, 69, 2,
                2, -8, -70, 66, 14, -14, -5, 18, -16, -2, -69, 86, -15, 10, -13, -73, 50, -16, 6, -44, 26, 7, 2, -8, -2,
                -69, 83, -6, -80, 82, -19, 20, -18, -70, 82, -15, 14, -1, -12, 4, -8, 11};
    }

    /**
     * Only the first call creates the instance; later calls are ignored even when they pass a
     * different storage.
     */
    public static void init(ServiceStateStorage apkStorage) {
        if (instance == null) {
            synchronized (ServiceStateHolder.class) {
                if (instance == null) {
                    instance = new ServiceStateHolder(apkStorage);
                }
            }
        }
    }

    /**
     * Throws IllegalStateException until init has run.
     */
    public static ServiceStateHolder getInstance() {
        if (instance == null) {
            throw new IllegalStateException(decodeString(table[9], table[54], -table[110]));
        }
        return instance;
    }

    private ServiceStateHolder(ServiceStateStorage storage) {
        this.storage = storage;
        this.header = new PersistedServiceState();

        // Cleared before reading so that the flag reflects only this read attempt.
        this.loaded = false;
        try {
            storage.read(this.serializer);
        } catch (IOException e) {
            // Logs only when the header was read before the failure, adding the header's version
            // string and version number; a failure inside the header itself is swallowed silently.
            // Any fields already loaded keep their values.
            if (this.loaded) {
                String tag = decodeString(-table[15], 52, 52 - 3);
                StringBuilder creator = new StringBuilder().append(decodeString(35, 57, table[9]))
                        .append(this.header.getVersionString());
                int start = -table[111];
                byte length = table[33];
                Log.e(tag, creator.append(decodeString(start, length, length & 0x2a))
                        .append(this.header.getVersion()).toString());
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isFlagA() {
        return this.enabled;
    }

    @Override
    public void setFlagA(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void setLongA(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    /**
     * Returns sequence, the field setLongB writes; lastUpdated from setLongA is read only by the
     * serializer.
     */
    @Override
    public long getLongA() {
        return this.sequence;
    }

    @Override
    public void setLongB(long sequence) {
        this.sequence = sequence;
    }

    /**
     * Returns rank, which setLongC writes; deadline from setLongD is read only by the serializer.
     */
    @Override
    public long getLongB() {
        return this.rank;
    }

    @Override
    public void setLongC(long rank) {
        this.rank = rank;
    }

    @Override
    public void setLongD(long deadline) {
        this.deadline = deadline;
    }

    @Override
    public String getTextA() {
        return this.label;
    }

    @Override
    public void setTextA(String label) {
        this.label = label;
    }

    @Override
    public String getTextB() {
        return this.tag;
    }

    @Override
    public void setTextB(String tag) {
        this.tag = tag;
    }

    @Override
    public void setLongE(long size) {
        this.size = size;
    }

    /**
     * Getter letters trail the setter letters here: getLongF reads size (set by setLongE) and
     * getLongG reads count (set by setLongF).
     */
    @Override
    public long getLongF() {
        return this.size;
    }

    @Override
    public void setLongF(long count) {
        this.count = count;
    }

    @Override
    public long getLongG() {
        return this.count;
    }

    @Override
    public void setDataA(byte[] payload) {
        this.payload = payload;
    }

    @Override
    public byte[] getDataA() {
        return this.payload;
    }

    @Override
    public boolean isFlagB() {
        return this.dirty;
    }

    @Override
    public void setFlagB(boolean dirty) {
        this.dirty = dirty;
    }

    @Override
    public String getTextC() {
        return this.owner;
    }

    @Override
    public void setTextC(String owner) {
        this.owner = owner;
    }

    @Override
    public String getTextD() {
        return this.region;
    }

    @Override
    public void setTextD(String region) {
        this.region = region;
    }

    @Override
    public long getLongI() {
        return this.epoch;
    }

    @Override
    public void setLongH(long epoch) {
        this.epoch = epoch;
    }

    @Override
    public boolean isFlagC() {
        return this.locked;
    }

    @Override
    public void setFlagC(boolean locked) {
        this.locked = locked;
    }

    @Override
    public String getTextE() {
        return this.description;
    }

    @Override
    public void setTextF(String description) {
        this.description = description;
    }

    @Override
    public void setLongJ(long limit) {
        this.limit = limit;
    }

    @Override
    public long getLongK() {
        return this.offset;
    }

    @Override
    public void setLongL(long offset) {
        this.offset = offset;
    }

    @Override
    public int getCountA() {
        return this.retries;
    }

    @Override
    public void setCountA(int retries) {
        this.retries = retries;
    }

    /**
     * Not part of SettingsAccessor's overrides; it reads flags, which setCountB writes.
     */
    public int getFlags() {
        return this.flags;
    }

    @Override
    public void setCountB(int flags) {
        this.flags = flags;
    }

    @Override
    public void setLongM(long stamp) {
        this.stamp = stamp;
    }

    @Override
    public long getLongN() {
        return this.stamp;
    }

    @Override
    public boolean isFlagD() {
        return this.visible;
    }

    @Override
    public void setFlagD(boolean visible) {
        this.visible = visible;
    }

    @Override
    public boolean isFlagE() {
        return this.verified;
    }

    @Override
    public void setFlagE(boolean verified) {
        this.verified = verified;
    }

    @Override
    public long getLongO() {
        return this.ttl;
    }

    @Override
    public void setLongP(long ttl) {
        this.ttl = ttl;
    }

    @Override
    public int getCountB() {
        return this.level;
    }

    @Override
    public void setCountC(int level) {
        this.level = level;
    }

    @Override
    public long getLongQ() {
        return this.weight;
    }

    @Override
    public void setLongR(long weight) {
        this.weight = weight;
    }

    @Override
    public int getCountD() {
        return this.priority;
    }

    @Override
    public void setCountD(int priority) {
        this.priority = priority;
    }

    @Override
    public short getShortA() {
        return this.code;
    }

    @Override
    public void setShortA(short code) {
        // Values above 255 are stored as 0, while negative values are kept. For example 300
        // becomes 0, and -1 stays -1.
        this.code = code <= 255 ? code : 0;
    }

    @Override
    public int getCountE() {
        return this.index;
    }

    @Override
    public void setCountF(int index) {
        this.index = index;
    }

    @Override
    public boolean isFlagF() {
        return this.active;
    }

    @Override
    public void setFlagF(boolean active) {
        this.active = active;
    }

    @Override
    public long getLongS() {
        return this.baseline;
    }

    @Override
    public void setLongT(long baseline) {
        this.baseline = baseline;
    }

    @Override
    public int getCountG() {
        return this.phase;
    }

    @Override
    public void setCountH(int phase) {
        this.phase = phase;
    }

    /**
     * Persists the current fields rather than clearing them. Synchronized so two concurrent calls
     * never write through the storage at once; setters are not locked, so values may change during
     * a write.
     */
    @Override
    public synchronized void reset() {
        try {
            this.storage.write(this.serializer);
        } catch (IOException e) {
            // A write failure is logged and swallowed, so callers cannot tell whether the state
            // was saved.
            String tag = decodeString(-table[15], 52, 52 - 3);
            int mask = 0x23 | 0x4c;
            Log.e(tag, decodeString(35, mask, mask & 0xb0));
            e.printStackTrace();
        }
    }

    // Decodes an obfuscated string from the table.
    private static String decodeString(int charOffset, int tableIndex, int lengthOffset) {
        byte[] data = table;
        // The first char is 105 minus charOffset, and the array length is 55 minus lengthOffset.
        // The index is advanced four places before the loop and then once per emitted char.
        int value = 105 - charOffset;
        int pos = 0;
        tableIndex += 4;
        int last = 55 - lengthOffset;
        byte[] chars = new byte[last];
        last--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (data == null) {
            previous = last;
            delta = value;
            emit = false;
        } else {
            emit = true;
        }
        // Each later char is the previous char plus the next table byte plus 1. The result is
        // interned, so equal results share one String instance.
        while (true) {
            if (emit) {
                chars[pos] = (byte) value;
                int current = pos;
                tableIndex++;
                pos++;
                if (current == last) {
                    return new String(chars, 0).intern();
                }
                previous = value;
                delta = data[tableIndex];
                emit = false;
                continue;
            }
            value = previous + delta + 1;
            emit = true;
        }
    }
}
