package com.norsavia.antivirus;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Single-bit flags that combine with OR, for example NOTIFY_CLOSE_WRITE | NOTIFY_CLOSE_NOWRITE =
 * 0x18. The values equal the Linux inotify event bits of the same names.
 */
@PublicAPI
public final class MonitorNotifyConstants {
    private MonitorNotifyConstants() {
    }

    /** File was accessed (read)	 */
    public static final int NOTIFY_ACCESS = 0x00000001;

    /** File was modified */
    public static final int NOTIFY_MODIFY = 0x00000002;

    /** Metadata changed */
    public static final int NOTIFY_ATTRIB = 0x00000004;

    /** Writtable file was closed */
    public static final int NOTIFY_CLOSE_WRITE = 0x00000008;

    /** Unwrittable file closed */
    public static final int NOTIFY_CLOSE_NOWRITE = 0x00000010;

    /** File was opened */
    public static final int NOTIFY_OPEN = 0x00000020;

    /** File was moved from X */
    public static final int NOTIFY_MOVED_FROM = 0x00000040;

    /** File was moved to Y */
    public static final int NOTIFY_MOVED_TO = 0x00000080;

    /** Subfile was created */
    public static final int NOTIFY_CREATE = 0x00000100;

    /** Subfile was deleted */
    public static final int NOTIFY_DELETE	= 0x00000200;

    /** Self was deleted */
    public static final int NOTIFY_DELETE_SELF = 0x00000400;

    /** Self was moved */
    public static final int NOTIFY_MOVE_SELF = 0x00000800;
}
