/*
 * Handles one emulator result delivered as an Intent: it resolves the scanned file name, compares
 * expectedHash with four constant strings, and reports to the EmulatorManager through its static
 * helpers. The detection branch reads threat details from intent extras, notifies the manager's
 * scan listener while the manager is running, and posts OAS statistics. The other branches queue a
 * state change or post raw heuristic statistics, or both. Any exception after name resolution,
 * such as a missing or non-numeric extra, is swallowed, so the task ends silently.
 */
package com.norsavia.internal2;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.dorrarex.components.statistics.oas.OasStatisticsSender.OasStatisticsDetectType;
import com.dorrarex.components.statistics.raw.RawStatisticsSender.RawStatisticsRecordType;
import com.norsavia.antivirus.ScannerEventListener;
import com.norsavia.antivirus.ThreatType;
import com.norsavia.antivirus.impl.EmulatorManager;
import com.norsavia.antivirus.impl.VerdictDanger;
import com.norsavia.antivirus.impl.VerdictType;

import java.io.File;

public class EmulatorScanTask implements Runnable {

    /**
     * Shared manager; its state, listener, flags and context are read through EmulatorManager
     * static accessors.
     */
    final EmulatorManager manager;
    final String packageName;
    final String expectedHash;
    final Intent intent;

    public EmulatorScanTask(EmulatorManager manager, String packageName, String expectedHash, Intent intent) {
        this.manager = manager;
        this.packageName = packageName;
        this.expectedHash = expectedHash;
        this.intent = intent;
    }

    @Override
    public void run() {
        String fileName = "";
        String path = "";
        // A target path starting with the file separator marks a file scan; anything else is
        // treated as an installed package.
        boolean isFilePath = EmulatorManager.getTargetPath(manager).startsWith(File.separator);
        if (isFilePath) {
            // Prefers the target name over the path and uses it as both the file name and the
            // path.
            String target = EmulatorManager.getTargetName(manager) != null ? EmulatorManager.getTargetName(manager) : EmulatorManager.getTargetPath(manager);
            fileName = target;
            path = target;
        } else {
            // The package lookup runs only when both a package name and a hash are present; an
            // unknown package leaves both strings empty, yet the hash branches below still run.
            if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(expectedHash)) {
                try {
                    PackageManager packageManager = EmulatorManager.getContext(manager).getPackageManager();
                    ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
                    // The publicly readable APK path becomes the reported file name.
                    fileName = info.publicSourceDir;
                    path = fileName;
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
        }

        try {
            // The else-if chain runs at most one branch; a null or unmatched hash posts nothing.
            if (decode(1, 8, 382).equals(expectedHash)) {
                EmulatorManager.postRawStatistics(manager, fileName, "", decode(0, 14, 488), true, 0, RawStatisticsRecordType.Heuristic, 0);
            } else if (decode(1, 7, data[525] - 1).equals(expectedHash)) {
                // Queues the Result state for this hash before posting statistics.
                EmulatorManager.enqueueEvent(manager, expectedHash, EmulatorManager.State.Result);
                EmulatorManager.postRawStatistics(manager, fileName, "", decode(0, 15, data[219]), true, 0, RawStatisticsRecordType.Heuristic, 0);
            } else if (decode(1, 7, 313).equals(expectedHash)) {
                String threat = this.intent.getStringExtra(decode(1, 7, seed | 0x44));
                // Severity, result type and verdict arrive as string extras and are parsed, so a
                // missing or non-numeric value throws and ends the task in the catch below.
                int severity = Integer.parseInt(this.intent.getStringExtra(decode(1, 6, 134)));
                int resultType = Integer.parseInt(this.intent.getStringExtra(decode(1, 0, 530)));
                int verdict = Integer.parseInt(this.intent.getStringExtra(decode(1, 4, 420)));
                // Boolean.valueOf gives false for a null or non-"true" extra, so missing flags
                // mean not quarantined and no event submission.
                boolean isQuarantined = Boolean.valueOf(this.intent.getStringExtra(decode(1, 6, 98)));
                boolean needSubmitEvent = Boolean.valueOf(this.intent.getStringExtra(decode(1, 7, 348)));
                // Type and danger are int extras that default to the UndefinedH and High codes
                // when absent.
                VerdictType type = VerdictType.fromInt(this.intent.getIntExtra(decode(1, 2, 460), VerdictType.UndefinedH.getCode()));
                VerdictDanger danger = VerdictDanger.fromInt(this.intent.getIntExtra(decode(1, 0, 176), VerdictDanger.High.getCode()));
                // The listener is notified only in the Running state and only for threats not
                // already quarantined; event submission and OAS statistics below run either way.
                if (EmulatorManager.getState(manager) == EmulatorManager.State.Running) {
                    ScannerEventListener listener = EmulatorManager.getListener(manager);
                    if (listener != null) {
                        if (!isQuarantined) {
                            MalwareVerdict detected;
                            // File scans report a MalwareVerdict; package scans report an
                            // ApplicationThreatInfo that also carries the package name.
                            if (isFilePath) {
                                detected = new MalwareVerdict(threat, fileName, path, type, danger, severity);
                            } else {
                                detected = new ApplicationThreatInfo(threat, fileName, path, packageName, type, danger, severity);
                            }
                            ThreatType threatType = ThreatTypeMapper.classify(threat);
                            // Event 1 is sent first; event 3 follows unless the manager flags
                            // equal 2.
                            listener.onScanEvent(1, 0, detected, threatType);
                            if (EmulatorManager.getFlags(manager) != 2) {
                                listener.onScanEvent(3, 0, detected, threatType);
                            }
                        }
                    }
                }
                if (needSubmitEvent) {
                    EmulatorManager.postEvent(manager, fileName, threat);
                }
                EmulatorManager.postOasStatistics(manager, fileName, threat, isQuarantined, severity, resultType, verdict, OasStatisticsDetectType.Emulator);
            } else if (decode(1, 6, 0).equals(expectedHash)) {
                String threat = this.intent.getStringExtra(decode(1, 7, 211));
                EmulatorManager.enqueueEvent(manager, expectedHash, EmulatorManager.State.Trouble);
                EmulatorManager.postRawStatistics(manager, fileName, threat, decode(0, 10, 278), true, 0, RawStatisticsRecordType.Heuristic, 0);
            }
        } catch (Exception ignored) {
        }

    }

    // Decodes an obfuscated string from the data table.
    private static String decode(int value, int lengthOffset, int indexOffset) {
        int index = 534 - indexOffset;
        int position = -1;
        byte[] source = data;
        int length = 43 - lengthOffset;
        int current = 34 * value;
        current += 65;
        byte[] chars = new byte[length];
        length--;
        int previous = 0;
        int step = 0;
        boolean emit;
        if (source == null) {
            previous = index;
            step = current;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                position++;
                chars[position] = (byte) current;
                if (position == length) {
                    return new String(chars, 0).intern();
                }
                previous = current;
                step = source[index];
                emit = false;
                continue;
            }
            index++;
            current = previous + -step - 3;
            emit = true;
        }
    }

    private static final byte[] data = {109, 31, 28, 9, -15, -1, 60, -64, 7, -21, 0, 8,
            -16, -4, 5, -17, 72, -58, -11, -11, 6, 8, -22, 2, -6, 65, -26, -22, 1, -1, 14, -33, 10, 10, -1, -15, -6, 11,
            -17, 10, -20, 10, -13, 7, -9, -2, -7, -11, -11, 24, -10, -48, 7, -17, 0, 3, 2, 18, -7, 34, -40, -36, 16,
            -20, -5, 67, -54, 48, -72, 7, -6, 4, -12, -9, -15, -1, 60, -64, 7, -21, 0, 8, -16, -4, 5, -17, 72, -58, -11,
            -11, 6, 8, -22, 2, -6, 65, -26, -22, 1, -1, 14, -33, 6, 14, -16, 11, -8, 3, -20, -14, 8, -8, 6, 8, -15, -1,
            60, -64, 7, -21, 0, 8, -16, -4, 5, -17, 72, -58, -11, -11, 6, 8, -22, 2, -6, 65, -26, -22, 1, -1, 14, -33,
            10, 10, -1, -15, -6, 11, -19, -8, 6, 8, -15, -1, 60, -64, 7, -21, 0, 8, -16, -4, 5, -17, 72, -58, -11, -11,
            6, 8, -22, 2, -6, 65, -22, -5, -20, 8, -9, -2, -20, 9, -4, 16, -20, -5, -15, -1, 60, -64, 7, -21, 0, 8, -16,
            -4, 5, -17, 72, -58, -11, -11, 6, 8, -22, 2, -6, 65, -26, -22, 1, -1, 14, -33, 9, 11, -12, 7, -15, 27, -33,
            -15, -1, 60, -64, 7, -21, 0, 8, -16, -4, 5, -17, 72, -58, -11, -11, 6, 8, -22, 2, -6, 65, -22, -5, -20, 8,
            -9, -2, -20, 24, -4, -18, 12, -1, -20, -7, -11, -11, 24, -10, -48, 7, -17, 0, 3, 2, 18, -7, 34, -26, -54,
            18, -5, -14, -7, 8, -9, -2, 61, -54, 48, -72, 7, -6, 4, -12, -9, -15, -1, 60, -64, 7, -21, 0, 8, -16, -4, 5,
            -17, 72, -58, -11, -11, 6, 8, -22, 2, -6, 65, -26, -22, 1, -1, 14, -33, 6, 14, -16, 11, -8, 3, -20, -15, -1,
            60, -64, 7, -21, 0, 8, -16, -4, 5, -17, 72, -58, -11, -11, 6, 8, -22, 2, -6, 65, -26, -22, 1, -1, 14, -33,
            8, -1, 0, -9, 16, -13, 4, -15, -1, 60, -64, 7, -21, 0, 8, -16, -4, 5, -17, 72, -58, -11, -11, 6, 8, -22, 2,
            -6, 65, -26, -22, 1, -1, 14, -33, 6, 14, -16, 11, -8, 3, -20, -14, 24, 0, -16, 4, -1, -16, -15, -1, 60, -64,
            7, -21, 0, 8, -16, -4, 5, -17, 72, -58, -11, -11, 6, 8, -22, 2, -6, 65, -26, -22, 1, -1, 14, -33, 10, 10,
            -1, -15, -6, 11, -8, 2, -15, -1, 60, -64, 7, -21, 0, 8, -16, -4, 5, -17, 72, -58, -11, -11, 6, 8, -22, 2,
            -6, 65, -26, -22, 1, -1, 14, -33, 19, -13, -3, 7, -6, 4, -12, -9, -15, -1, 60, -64, 7, -21, 0, 8, -16, -4,
            5, -17, 72, -58, -11, -11, 6, 8, -22, 2, -6, 65, -22, -5, -20, 8, -9, -2, -20, 10, 10, -17, -5, 6, -11, -7,
            -11, -11, 24, -10, -48, 7, -17, 0, 3, 2, 18, -7, 34, -40, -36, 2, -4, 63, -54, 48, -72, 7, -6, 4, -12, -9,
            -15, -1, 60, -64, 7, -21, 0, 8, -16, -4, 5, -17, 72, -58, -11, -11, 6, 8, -22, 2, -6, 65, -22, -5, -20, 8,
            -9, -2, -20, 8, -1, 0, -9, 16, -13, 4};
    private static int seed = 178;
}
