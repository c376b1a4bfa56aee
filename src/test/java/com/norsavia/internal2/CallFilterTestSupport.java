package com.norsavia.internal2;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.norsavia.antispam.CallFilterEvent;
import com.norsavia.antispam.CallFilterEventOrigin;
import com.norsavia.antispam.CallFilterItem;
import com.norsavia.antispam.CustomFilter;
import com.norsavia.antispam.impl.AntiSpamStorage;
import com.norsavia.shared.iface.ServiceState;
import com.norsavia.shared.iface.ServiceStateStorage;

import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test code for the call filter: a host storage in memory, the control built past its licence
 * check, a recording host filter, a provider of positional rows and a GSM SMS PDU.
 */
final class CallFilterTestSupport {
    private CallFilterTestSupport() {
    }

    /** The host's storage, kept in memory. */
    static final class MemoryStorage implements ServiceStateStorage {
        byte[] bytes;

        @Override
        public void read(ServiceState state) throws IOException {
            state.load(bytes == null ? null : new ByteArrayInputStream(bytes));
        }

        @Override
        public void write(ServiceState state) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            state.save(out);
            bytes = out.toByteArray();
        }
    }

    /** Records what the filter is told; answers onBothLists with {@link #answer}. */
    static final class RecordingFilter implements CustomFilter {
        final List<String> calls = new ArrayList<String>();
        int answer = 1;

        @Override
        public void onBlackList(CallFilterItem item, CallFilterEvent event, CallFilterEventOrigin origin) {
            calls.add("black " + event.getNumber() + " " + origin);
        }

        @Override
        public void onWhiteList(CallFilterItem item, CallFilterEvent event, CallFilterEventOrigin origin) {
            calls.add("white " + event.getNumber() + " " + origin);
        }

        @Override
        public void onEventBlocked(CallFilterEvent event, CallFilterEventOrigin origin) {
            calls.add("blocked " + event.getNumber() + " " + origin);
        }

        @Override
        public int onBothLists(CallFilterEvent event, boolean firstNotice, CallFilterEventOrigin origin) {
            calls.add("both " + event.getNumber() + " " + firstNotice + " " + origin);
            return answer;
        }
    }

    /**
     * Builds the control past its licence check: the constructor's statements after
     * LicenseChecker.check(), on an instance allocated without the constructor.
     */
    static CallFilterControlImpl newControl(Context context, ServiceStateStorage storage, CustomFilter filter)
            throws Exception {
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        CallFilterControlImpl control = (CallFilterControlImpl) unsafe.getClass()
                .getMethod("allocateInstance", Class.class).invoke(unsafe, CallFilterControlImpl.class);
        ReflectionHelpers.setField(control, "serviceState", storage);
        ReflectionHelpers.setField(control, "customFilter", filter);
        ReflectionHelpers.setField(control, "context", context);
        ReflectionHelpers.setField(control, "antiSpamStorage", AntiSpamStorage.newInstance(context, storage));
        return control;
    }

    /** Drops the process-wide monitor so that each test starts a new one on its own context. */
    static void resetMonitor() {
        ReflectionHelpers.setStaticField(CommEventMonitor.class, "instance", null);
    }

    /** Waits until the monitor's start task has loaded both baselines. */
    static void awaitBaselines(CommEventMonitor monitor) throws InterruptedException {
        for (int i = 0; i < 500 && ReflectionHelpers.getField(monitor.callLogObserver, "knownCallIds") == null; i++) {
            Thread.sleep(10);
        }
        synchronized (monitor.callLogObserver) {
            // loadKnownCallIds holds this lock until its query is done
        }
    }

    static CallFilterItemImpl item(int eventType, String text, String phone) {
        return new CallFilterItemImpl(eventType, text, phone);
    }

    /**
     * A provider whose rows are values in the order of the projection that the code asks for,
     * cut to its length. It records the updates and deletes it gets.
     */
    public static final class RowsProvider extends ContentProvider {
        final List<Object[]> rows = new ArrayList<Object[]>();
        final List<Uri> updates = new ArrayList<Uri>();
        final List<String> deletes = new ArrayList<String>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : rows) {
                cursor.addRow(Arrays.copyOf(row, projection.length));
            }
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            updates.add(uri);
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            deletes.add(uri + " " + Arrays.toString(args));
            return 1;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /**
     * A GSM SMS-DELIVER PDU from +12345678901 with the 7-bit text "hello" (3GPP TS 23.040).
     */
    static byte[] helloPdu() {
        return new byte[] {
                0x00,                                           // no SMSC
                0x04,                                           // SMS-DELIVER
                0x0B, (byte) 0x91, 0x21, 0x43, 0x65, (byte) 0x87, 0x09, (byte) 0xF1, // +12345678901
                0x00, 0x00,                                     // PID, DCS 7-bit
                0x52, 0x21, 0x51, 0x11, 0x00, 0x00, 0x00,       // time stamp
                0x05, (byte) 0xE8, 0x32, (byte) 0x9B, (byte) 0xFD, 0x06 // "hello"
        };
    }
}
