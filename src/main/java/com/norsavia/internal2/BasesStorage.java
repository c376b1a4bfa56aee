/*
 * Holds one process-wide remote database session and a bases directory, and answers status queries
 * about the bases over that session. open builds a fresh instance that opens a stream, starts a
 * session, gets the remote database object and validates the directory; the instance is published
 * only if no error string comes back. Each query writes an integer opcode (0, 1 or 2) and its
 * arguments on a channel from the database object, then reads a success flag and an int.
 * checkBases combines that status with the index loader.
 */
package com.norsavia.internal2;

import java.io.File;
import java.io.IOException;

public final class BasesStorage {

    private RemoteInvocation database;
    private RemotingChannel session;
    /**
     * Volatile so getBasesDirectory sees the latest value without locking; writes happen inside
     * setBasesDirectory's synchronized block.
     */
    private volatile File basesDirectory;

    private static BasesStorage instance;

    // Use getInstance() instead
    private BasesStorage() {
        // this method is intentionally empty
    }

    /**
     * If open never succeeded, this lazily creates an unopened instance whose database is null,
     * for which getStatus returns 0.
     */
    public static synchronized BasesStorage getInstance() {
        if (instance == null) {
            instance = new BasesStorage();
        }

        return instance;
    }

    /**
     * Returns null on success; on an error the static instance becomes null, replacing any
     * previously opened one.
     */
    public static synchronized String open(DatabaseOpener databaseOpener, String pathToBases, OpenOptions options) {
        BasesStorage instance = new BasesStorage();
        String error = instance.openBases(databaseOpener, pathToBases, options);
        if (error != null) {
            instance = null;
        }
        BasesStorage.instance = instance;
        return error;
    }

    private String openBases(DatabaseOpener databaseOpener, String pathToBases, OpenOptions options) {
        Channel stream;
        SessionManager manager = new SessionManager();
        try {
            stream = databaseOpener.openStream(options.getFilesPath(), manager);
        } catch (IOException ex) {
            // When the stream can't be opened, a message is returned and no session is started.
            return decode(35, 70, 5);
        }
        session = (RemotingChannel) manager.startSession(stream);
        database = (RemoteInvocation) session.callRemote(decode(67, 18, 22));
        final File baseDir = new File(pathToBases);
        // The directory check sends a query, so it has to come after database is assigned.
        return this.setBasesDirectory(baseDir);
    }

    /**
     * Opcode 1 query: writes the path and period, and returns the reply's int if its leading
     * boolean is true, else -3; checkBases reads the result as two status bytes.
     */
    public int queryStatus(String upgradePath, long certificateControlPeriod) {
        MessageChannel tunnel = this.database.fetchResponse();
        tunnel.writeInt(1);
        tunnel.writeString(upgradePath);
        tunnel.writeLong(certificateControlPeriod);
        ParsedMessage rsp = tunnel.receive();
        int status = -3;
        if (rsp.readBoolean()) {
            status = rsp.readInt();
        }
        return status;
    }

    /**
     * Same wire layout as queryStatus with opcode 0; the caller treats any nonzero result,
     * including -3 for no reply, as an error.
     */
    private int queryBaseStatus(String basesPath, long last_signature_check_error_ts) {
        MessageChannel tunnel, t = this.database.fetchResponse();
        tunnel = t;
        t.writeInt(0);
        tunnel.writeString(basesPath);
        tunnel.writeLong(last_signature_check_error_ts);
        ParsedMessage rsp = tunnel.receive();
        int s = -3;
        if (rsp.readBoolean()) {
            s = rsp.readInt();
        }
        return s;
    }

    /**
     * Opcode 2 takes no arguments; a missing database, a null reply or a false flag all give 0,
     * which can't be told apart from a real zero status.
     */
    public int getStatus() {
        if (this.database != null) {
            MessageChannel tunnel = this.database.fetchResponse();
            tunnel.writeInt(2);
            ParsedMessage rsp = tunnel.receive();
            if (rsp != null && rsp.readBoolean()) {
                return rsp.readInt();
            }
        }
        return 0;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (this.database != null) {
                this.database.release();
            }
            if (this.session != null) {
                this.session.shutdown();
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * Returns null when the path is an existing directory whose opcode 0 query gives 0, and also
     * when it is an existing plain file, which leaves the directory unchanged. A missing path is
     * created and stored but still returns a message with the path appended; if creation fails
     * nothing is stored.
     */
    public String setBasesDirectory(File basesPath) {
        String error = null;
        synchronized (this) {
            if (basesPath.exists()) {
                if (basesPath.isDirectory()) {
                    this.basesDirectory = basesPath;
                    // The directory has to be assigned before collectInfo, which reads it.
                    BasesInfo _basesInfo = this.collectInfo(false);
                    long created_at_sec = _basesInfo.getTimeSeconds();
                    int status = this.queryBaseStatus(basesPath.getAbsolutePath(), created_at_sec);
                    if (status != 0) {
                        error = decode(35, 90, 3) + status;
                    }
                }
            } else {
                boolean success = basesPath.mkdirs();
                if (success) {
                    this.basesDirectory = basesPath;
                    error = decode(35, 90, 3) + basesPath;
                } else {
                    error = decode(35, -1, 4) + basesPath;
                }
            }
        }
        return error;
    }

    public File getBasesDirectory() {
        return this.basesDirectory;
    }

    /**
     * Throws unless a directory is set. Returns 0 when all is well, 32 for a nonzero bits 8..15 or
     * an unloaded index, 33 for a nonzero low byte alone, and 6 for both. For example, 0x0101
     * gives 32 then 6, 0x0001 gives 33, and the no-reply value -3 has both bytes set and gives 6.
     * Only a 0 result reloads the facade of the AntivirusImpl singleton.
     */
    public int checkBases() {
        int result = 0;
        if (this.basesDirectory == null) {
            throw new IllegalStateException(
                    BasesStorage.class.getSimpleName() + decode(0, 55, 0));
        }
        BasesInfo _bi = this.collectInfo(false);
        int status = this.queryStatus(this.basesDirectory.getAbsolutePath(), _bi.getTimeSeconds());
        BaseIndexLoader baseIndexLoader = BaseIndexLoader.getInstance();
        boolean indexLoaded = baseIndexLoader.load();
        if (status != 0 || !indexLoaded) {
            if ((status >> 8 & 0xFF) != 0 || !indexLoaded) {
                result = 32;
            }
            if ((status & 0xFF) != 0) {
                result = result == 32 ? 6 : 33;
            }
        }
        if (result == 0) {
            AntivirusImpl av = (AntivirusImpl) AntivirusImpl.getInstance();
            av.getUdsFacade().reload();
        }
        return result;
    }

    /**
     * Public callers get the variant that may send the opcode 2 query when the bases lack signed
     * info.
     */
    public BasesInfo getBasesInfo() {
        return this.collectInfo(true);
    }

    /**
     * With signed info, the count holds the signed version and the time the signed date.
     * Otherwise, the time is the index date and the count is the opcode 2 status when async_req is
     * true, else 0. The stamp is the threat count, and the size comes from calculateSize.
     */
    private BasesInfo collectInfo(boolean async_req) {
        if (this.basesDirectory == null) {
        }
        long totalSize = this.calculateSize();
        ThreatDatabaseInfo thrDbInfo = ThreatDatabaseInfo.create(this.basesDirectory);
        long thrScanFactor = thrDbInfo.getThreatCount();
        if (thrDbInfo.hasSignedInfo()) {
            BasesInfo _bi = new BasesInfo(thrDbInfo.getSignedDate(), thrDbInfo.getSignedVersion(), totalSize, thrScanFactor);
            return _bi;
        } else {
            int status = async_req ? this.getStatus() : 0;
            return new BasesInfo(thrDbInfo.getIndexDate(), status, totalSize, thrScanFactor);
        }
    }

    /**
     * Sums the lengths of plain files directly inside the directory whose names the FileCrcCache
     * contains; subdirectories are not descended, and a null listing gives 0.
     */
    private long calculateSize() {
        long totalSize = 0;
        if (this.basesDirectory != null && this.basesDirectory.listFiles() != null) {
            FileCrcCache signedBasesCache;
            signedBasesCache = new FileCrcCache(this.basesDirectory.getAbsolutePath());
            for (File file : this.basesDirectory.listFiles()) {
                if (!file.isDirectory() && signedBasesCache.containsFile(file.getName())) {
                    totalSize += file.length();
                }
            }
        }
        return totalSize;
    }

    // Decodes an obfuscated string from the data table.
    private static String decode(int value, int offset, int length) {
        length += 16;
        value += 32;
        int position = 0;
        byte[] source = data;
        offset += 4;
        byte[] chars = new byte[length];
        length--;
        int previous = 0;
        int step = 0;
        boolean emit;
        if (source == null) {
            previous = offset;
            step = value;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                offset++;
                chars[position] = (byte) value;
                if (position == length) {
                    return new String(chars, 0).intern();
                }
                previous = value;
                position++;
                step = source[offset];
                emit = false;
                continue;
            }
            value = previous + -step - 3;
            emit = true;
        }
    }

    private static final byte[] data = {89, 103, 117, -3, -33, -16, -3, -4, -8, 81, -70,
            -18, 10, 1, -22, 12, 66, -71, -8, -12, -4, 54, 23, -15, -1, 60, -64, 7, -24, 0, 12, -10, 58, -54, -16, -9,
            8, -16, 10, -12, -6, -1, 66, -62, -7, -6, 1, 59, -23, -34, -21, 11, -17, 29, -36, 2, -6, 14, -9, -1, -81,
            -4, -8, 81, -76, -8, 2, -14, 8, 5, -14, 0, -20, 18, -2, -33, -16, -3, -4, -8, 81, -74, -1, -18, 81, -70,
            -15, -2, -3, 6, -1, -20, 8, -9, -2, -33, -16, -3, -4, -8, 81, -79, -6, 11, -6, 65, -69, -2, -21, 11, -17,
            54, 23};
    private static int seed = 20;
}
