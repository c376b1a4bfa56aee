/*
 * Asks an optional CustomFilter for an integer decision on each monitored event and acts on it
 * through applyResult. BlockedCallRecord events with callType 0 and CallBlocker events with
 * blockMode 0 are decided at once. SMS records of callType 1 and mode 3 CallBlocker events are
 * decided only when an equal event is still pending in the CommEventMonitor given to
 * setListStorage.
 */
package com.norsavia.internal2;

import com.norsavia.antispam.CustomFilter;

import java.util.Iterator;

/**
 * Passes monitored events to a {@link CustomFilter} and applies its result.
 * Pending events are looked up in the {@link CommEventMonitor} and removed from it once handled.
 */
class ListRecordFilter implements UnlistedEventListener {

    /**
     * This must be set before processRecord receives a callType 1 record or a mode 3 CallBlocker,
     * because those paths iterate it.
     */
    private CommEventMonitor listStorage;

    public ListRecordFilter() {}

    public void setListStorage(CommEventMonitor listStorage) {
        this.listStorage = listStorage;
    }

    private void applyResult(MonitorEvent monitorEvent, int result) {
        // Result 1 marks the event ready and result 2 handles it with true. Any other value, such
        // as 0 or 3, throws IllegalStateException with a message that puts the result between two
        // strings built by decodeString.
        switch (result) {
        case 1:
            monitorEvent.markReady();
            break;
        case 2:
            monitorEvent.handle(true);
            break;
        default:
            StringBuilder sb = new StringBuilder();
            byte b2 = encodedBytes[43];
            sb.append(decodeString(b2, b2, b2).intern())
                    .append(result);
            byte b = encodedBytes[19];
            throw new IllegalStateException(sb.append(decodeString(b, b, b).intern()).toString());
        }
    }

    /**
     * Handles a {@link MonitorEvent}, asking the filter for a result if one is set
     * @param event event to analyze
     */
    @Override
    public void processRecord(MonitorEvent event, CustomFilter filter) {
        // Events of other classes, and callType or blockMode values other than those tested below,
        // pass through with no action.
        if (event instanceof BlockedCallRecord) {
            BlockedCallRecord record = (BlockedCallRecord) event;
            int result;
            if (record.callType == 0) {
                // With no filter the result defaults to 1, so the event is marked ready. Immediate
                // paths pass true to onBothLists, and matched paths pass false.
                result = 1;
                if(filter != null) {
                    result = filter.onBothLists(CallFilterEventConverter.convert(event), true, event.getOrigin());
                }
                applyResult(event, result);
            } else if (record.callType == 1) {
                // Only the first pending SMS record equal to this one is handled. The result is
                // applied to the incoming event, the matched pending record is removed, and the
                // loop stops. With no match, nothing happens.
                Iterator<BlockedCallRecord> i = listStorage.getSmsEvents();
                while (i.hasNext()) {
                    BlockedCallRecord currRecord = i.next();
                    if (currRecord.equals(record)) {
                        result = 1;
                        if(filter != null) {
                            result = filter.onBothLists(CallFilterEventConverter.convert(event), false, event.getOrigin());
                        }
                        applyResult(event, result);
                        listStorage.removeSmsEvent(currRecord);
                        break;
                    }
                }
            }
        } else if (event instanceof CallBlocker) {
            CallBlocker record = (CallBlocker) event;
            int result;
            if (record.blockMode == 0) {
                result = 1;
                if(filter != null) {
                    result = filter.onBothLists(CallFilterEventConverter.convert(event), true, event.getOrigin());
                }
                applyResult(event, result);
            } else if (record.blockMode == 3) {
                // A retry count of 2 ends processing with no result applied, and any matching
                // pending call event stays in place.
                if (record.retryCount == 2){
                    return;
                }
                // Mode 3 is matched by equals (the address) against pending call events, and the match is removed
                // after its result is applied.
                Iterator<CallBlocker> i = listStorage.getCallEvents();
                while (i.hasNext()) {
                    CallBlocker currRecord = i.next();
                    if (currRecord.equals(record)) {
                        result = 1;
                        if(filter != null) {
                            result = filter.onBothLists(CallFilterEventConverter.convert(event), false, event.getOrigin());
                        }
                        applyResult(event, result);
                        listStorage.removeCallEvent(currRecord);
                        break;
                    }
                }
            }
        }
    }
    private final static byte encodedBytes[] = { 45, 58, 112, 89, 13, -52, -22, -8, -7, 8, 7, 67, -67, -4, 68, -51, 12, -6, 4,
            1, -18, 51, -80, -4, 81, -42, 1, -8, -2, -4, 12, -26, 2, -4, -2, -9, 8, 77, -68, 1, -12, -1, 9, 0, -3,
            -9, 74, -83, 12, -15, -3, 8, -9, 83 };
    private static int seed = 197;

    /**
     * Produces the two strings for the exception message: each byte is the previous byte minus a
     * step read from encodedBytes minus 1, and the output size is 4 * length + 24.
     */
    private static String decodeString ( int length, int p, int q ) {
        int chPos = 0;
        int ch = 85 - 39 * p;
        length = 4 * length + 24;
        byte buf[] = encodedBytes;
        q = 30 - 27 * q;
        byte str[] = new byte[length];
        int prevChar = 0;
        int step = 0;
        boolean cyclic = false;
        if ( buf == null ) {
            prevChar = ch;
            step = q;
        } else {
            cyclic = true;
        }
        while ( true ) {
            if ( cyclic ) {
                q++;
                str[chPos++] = (byte) ch;
                if ( chPos == length ) {
                    return new String( str, 0 );
                }
                prevChar = ch;
                step = buf[q];
                cyclic = false;
            } else {
                ch = prevChar + -step - 1;
                cyclic = true;
            }
        }
    }//end decodeString
}
