package com.norsavia.internal2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.dorrarex.components.utils.HashUtils;
import com.norsavia.antispam.CallFilterEventOrigin;

/**
 * A blocked-call event tied to a stored row. rowId -1 means no row is stored.
 */
public class BlockedCallRecord extends MonitorEvent {
    public int callType;
    public long groupId;
    public String number;
    public byte[] payload;
    public long rowId = -1;
    public long timestamp;
    private static final byte[] stringTable = {11, -32, -122, -8, 13, -11, 21, -60, 2, -12, 10, -13, -4, 3, -5, 10, -5, -39, 2, -31, 33, 13, -10, -36, 68, -3, 19, -15, -40, 2, 12, -1, 6, -15, 9, 6, -58, -11, 0, 68, -6, 6, -68, 52, 12, -1, 8, -17, 13, 1, -18, 19, -11, 6, -1, 5, -68, -13, -4, 3};
    private static int key = 21;

    @Override
    public int hashCode() {
        // Address, number and flag feed the hash; a null address or number throws here. The
        // timestamp is left out, since equals takes times under 10000 apart as one event.
        return HashUtils.combineHash(HashUtils.combineHash(HashUtils.combineHash(23, this.address.hashCode()), this.number.hashCode()), this.flagged ? 0 : 1);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof BlockedCallRecord) {
            BlockedCallRecord other = (BlockedCallRecord) obj;
            // Timestamps closer than 10000 count as the same event, for example 20000 and 29999;
            // address, number and flag must match exactly.
            if (Math.abs(other.timestamp - this.timestamp) < 10000 && other.address.equals(this.address) && other.number.equals(this.number) && other.flagged == this.flagged) {
                return true;
            }
        }
        return false;
    }

    public BlockedCallRecord(Context context, CallFilterEventOrigin eventOrigin) {
        super(context, eventOrigin);
    }

    public BlockedCallRecord(Context context, long groupId, CallFilterEventOrigin eventOrigin) {
        super(context, eventOrigin);
        this.groupId = groupId;
    }

    @Override
    public void handle(boolean blockGroup) {
        ContentResolver contentResolver;
        // The event is marked ready and aborted even when there is no stored row to change.
        markReady();
        this.aborted = true;
        // Without a stored row, every provider update and delete is skipped, but the package
        // restart below still runs.
        if (this.rowId != -1) {
            contentResolver = this.context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(decodeString(stringTable[38], stringTable[30], stringTable[8]).intern(), Integer.valueOf(1));
            // The update matches on both the row id and the timestamp.
            contentResolver.update(CallFilterContract.callFilterUri, values, decodeString(48, stringTable[13], stringTable[38]).intern(), new String[]{String.valueOf(this.rowId), String.valueOf(this.timestamp)});
            if (blockGroup) {
                // A positive group id deletes the whole group. Otherwise only the row is deleted,
                // filtered by this number.
                if (this.groupId > 0) {
                    CallFilterContract.deleteById(contentResolver, this.groupId);
                } else {
                    contentResolver.delete(Uri.parse(decodeString(27, stringTable[38], -stringTable[47]).intern() + this.rowId), decodeString(key | 32, stringTable[0], -stringTable[50]).intern(), new String[]{this.number});
                }
            } else {
                // Without blockGroup, the row at rowId is deleted with no extra filter.
                contentResolver.delete(Uri.parse(decodeString(27, stringTable[38], -stringTable[47]).intern() + this.rowId), null, null);
            }
        }
        DeviceHelper.restartPackage(this.context);
    }

    // Decodes an obfuscated string from the table.
    private static String decodeString(int size, int offset, int charOffset) {
        // The first byte is 116 - charOffset, output length is 28 - 2 * offset, and table reads
        // start at 57 - size.
        int value = 116 - charOffset;
        int tableIndex = 57 - size;
        byte[] d = stringTable;
        int length = 28 - 2 * offset;
        int index = 0;
        byte[] out = new byte[length];
        length--;
        int previous = 0;
        int delta = 0;
        boolean write;
        if (d == null) {
            previous = tableIndex;
            delta = value;
            write = false;
        } else {
            write = true;
        }
        while (true) {
            if (write) {
                out[index] = (byte) value;
                if (index == length) {
                    return new String(out, 0);
                }
                previous = value;
                index++;
                delta = d[tableIndex];
                write = false;
                continue;
            }
            // Each next byte is the previous byte plus the current table entry.
            value = previous + delta;
            tableIndex++;
            write = true;
        }
    }
}
