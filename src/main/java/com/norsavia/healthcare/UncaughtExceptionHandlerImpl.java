/*
 * Reports crashes and then passes them on. uncaughtException prints the throwable's stack trace
 * into a byte buffer, hands it to HealthcareReportManager and then calls defaultHandler if one is
 * set. getJavaStacktrace logs each frame of the calling thread and returns the frames joined into
 * default-charset bytes. Both the log pattern and the separator come from decodeString.
 */
package com.norsavia.healthcare;

import android.util.Log;

import com.dorrarex.components.healthcare.HealthcareReportManager;
import com.dorrarex.components.utils.annotations.NotObfuscated;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

@NotObfuscated
public class UncaughtExceptionHandlerImpl implements Thread.UncaughtExceptionHandler {
    private static final String className = UncaughtExceptionHandlerImpl.class.getSimpleName();

    /**
     * The loop starts at index 3 to skip the innermost entries, which include the getStackTrace
     * call and this method. The result is a byte[] returned as Object.
     */
    @NotObfuscated
    public static Object getJavaStacktrace() {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        StringBuilder sb = new StringBuilder();
        for (int i = 3; i < trace.length; i++) {
            StackTraceElement el = trace[i];
            Log.e(className, String.format(decodeString(stringTable[6], stringTable[6] - 1, stringTable[6]).intern(), el.toString()));
            sb.append(el.toString());
            // After each frame it appends the value of a system property whose name decodeString
            // produces.
            sb.append(System.getProperty(decodeString(stringTable[6], stringTable[6] | 12, stringTable[6]+1).intern()));
        }
        return sb.toString().getBytes(Charset.defaultCharset());
    }

    /**
     * Set by outside code. It is volatile so that the crashing thread sees the latest value, and
     * null means the crash is reported but not passed on.
     */
    public volatile Thread.UncaughtExceptionHandler defaultHandler;

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        byte[] buff = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // If the charset name is refused, buff stays null and sendReport receives null.
            e.printStackTrace(new PrintStream(baos, false, Charset.defaultCharset().name()));
            buff = baos.toByteArray();
        } catch (UnsupportedEncodingException ueEx) {
        }
        // The report is sent before delegating because the platform's default handler normally
        // ends the process.
        new HealthcareReportManager().sendReport(buff);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }
    }

    private static final byte[] stringTable = new byte[] {
            59, -50, -116, -99, 18, -15, 0, -3, -23, -16, -13, 6, -24, -54,
            -37, -6, 67, -14, -6, -20, -66, 58, -25, 0, -26, 6, -28, 8, -16, -8
    };

    private static int key = 0x34;

    /**
     * Decodes an obfuscated string from {@link #stringTable}.
     */
    private static String decodeString(int length, int index, int value) {
        byte[] data = stringTable;
        index += 4;
        int current = 36 * value;
        current += 72;
        int size = 4 * length;
        size += 14;
        int pos = 0;
        byte[] string = new byte[size];
        size--;
        int previous = 0;
        int delta = 0;
        int emit;
        if (data == null) {
            previous = index;
            delta = size;
            emit = 0;
        } else {
            emit = 1;
        }
        while (true) {
            if (emit != 0) {
                index++;
                string[pos] = (byte) current;
                if (pos == size) {
                    return new String(string, 0);
                }
                previous = current;
                pos++;
                delta = data[index];
                emit = 0;
                continue;
            }
            current = previous + delta + 11;
            emit = 1;
        }
    }
}
