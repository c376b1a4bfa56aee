/*
 * Background thread that runs an external command through Runtime.exec, stores the process on its
 * owner, and reads the process output line by line. Each line with a parsable tag goes to the
 * owner's listeners under the listeners lock. A listener with a null tag sees every line, others
 * only lines whose lowercased tag equals theirs, and a listener returning true stops that line
 * from reaching the rest. When the output ends, the process is destroyed; if any line arrived, a
 * new command is started and reading resumes. The thread ends when running is cleared or a pass
 * reads nothing.
 */
package com.norsavia.internal2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Locale;

class LogcatReaderThread extends Thread {

    final LogcatMonitor owner;

    LogcatReaderThread(LogcatMonitor owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        String interestingLine;
        boolean nextLineIsInteresting = false;

        try {
            // Runs a first command whose process is not kept, then starts the process whose output
            // is read below.
            Runtime.getRuntime().exec(decodeString(0, 0, 1).intern());
            owner.logProcess = Runtime.getRuntime().exec(decodeString(seed & 0xf, 0, -keyBytes[28]).intern());
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // Set only after logProcess is assigned, so the first pass of the loop has a process to
        // read.
        owner.running.set(true);

        while (owner.running.get()) {
            InputStream in = owner.logProcess.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(in, Charset.defaultCharset());
            BufferedReader reader = new BufferedReader(inputStreamReader);
            try {
                while ((interestingLine = reader.readLine()) != null) {
                    // Records that this pass read at least one line; the check after the inner
                    // loop uses it to decide whether to restart.
                    nextLineIsInteresting = true;
                    String tag = owner.parseTag(interestingLine);
                    if (tag == null) {
                        continue;
                    }

                    synchronized (owner.listeners) {
                        for (LogcatListener listener : owner.listeners) {
                            if (listener.getTag() == null) {
                                if (listener.onLogLine(interestingLine)) {
                                    break;
                                }
                            } else if (listener.getTag().equals(tag.toLowerCase(Locale.ENGLISH)) && listener.onLogLine(interestingLine) == true) {
                                break;
                            }
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (owner.logProcess != null) {
                owner.logProcess.destroy();
            }
            // A pass with no lines ends the thread, and logProcess is cleared so stopReader later
            // finds nothing to destroy.
            if (nextLineIsInteresting == false) {
                owner.logProcess = null;
                StreamUtils.closeQuietly(reader);
                return;
            }
            nextLineIsInteresting = false;
            try {
                Runtime.getRuntime().exec(decodeString(0, 0, 1).intern());
                // Restarts with a command built from different decode arguments than the first
                // start.
                owner.logProcess = Runtime.getRuntime().exec(decodeString(seed & 0xa, 0, 0).intern());
            } catch (IOException e) {
                e.printStackTrace();
                StreamUtils.closeQuietly(reader);
                return;
            }
        }
        // Reached after running is cleared; the current process is destroyed and dropped from the
        // owner.
        if (owner.logProcess != null) {
            owner.logProcess.destroy();
            owner.logProcess = null;
        }
    }

    /**
     * Produces 3*lengthFactor+6 bytes starting at 108-2*charOffset. Each later byte adds
     * keyBytes[keyIndex]-6, with keyIndex starting at the given index plus 4. For lengthFactor 1
     * that is 9 characters.
     */
    private static String decodeString(int keyIndex, int charOffset, int lengthFactor)
    {
        byte[] key = keyBytes;
        int length = 3 * lengthFactor + 6;
        int value = 108 - 2 * charOffset;
        int index = 0;
        keyIndex += 4;
        byte[] result = new byte[length];
        while (true)
        {
            result[index] = (byte) value;
            if (++index == length)
            {
                return new String(result, 0);
            }
            value = value + key[keyIndex] - 6;
            keyIndex++;
        }
    }

    private static final byte[] keyBytes = new byte[] {
        35, -7, 78, 5, 9, -2, 2, 4, 25, -78, 19, 60, 9, -2, 2, 4, 25, 9, -2, 2, 4, 25, -78, 19, 79, -80, 72, 22, -3, 2, 7
    };

    /**
     * Masked to pick a decode index. 253 & 0xf is 13 for the first start, and 253 & 0xa is 8 for
     * the restart.
     */
    private static int seed = 253;
}
