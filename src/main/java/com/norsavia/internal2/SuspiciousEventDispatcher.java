/*
 * Gathers suspicious findings per scanning thread and reports them when an object is done, through
 * the single-threaded or the multithreaded listener depending on the constructor used. Each event
 * looks up or creates a SuspiciousTracker keyed by thread id, which is 0 when there is no
 * ScanObjectInfo. Event 13 resets the tracker, 2 checks for a malicious APK, 12 adds an entry, 14
 * marks it finished, and 0 reports the entries. Reporting is skipped when there are no entries, an
 * APK was seen, the first entry's path has a decoded prefix, or SdkUtils trusts its certificate.
 */
package com.norsavia.internal2;

import android.content.Context;
import android.content.pm.Signature;
import android.util.SparseArray;

import com.norsavia.antivirus.ScannerSuspiciousEventListener;
import com.norsavia.antivirus.multithread.MultithreadedScanEventListener;
import com.norsavia.shared.SdkUtils;

public final class SuspiciousEventDispatcher {

    private final ScannerSuspiciousEventListener suspiciousListener;
    private final MultithreadedScanEventListener multithreadedListener;
    /**
     * Trackers are created on demand and never removed by this class.
     */
    private final SparseArray<SuspiciousTracker> trackers = new SparseArray<SuspiciousTracker>();

    private final Context context;
    private final Signature[] signatures;

    /**
     * Chooses both which listener receives reports and whether event 2 takes its object name from
     * objectInfo or from the verdict; the other listener field is null.
     */
    private final boolean multithreaded;

    public SuspiciousEventDispatcher(Context context,
                                     ScannerSuspiciousEventListener listener,
                                     Signature[] signatures) {
        this(context, signatures, listener, null, false);
    }

    public SuspiciousEventDispatcher(Context context,
                                     MultithreadedScanEventListener listener,
                                     Signature[] signatures) {
        this(context, signatures, null, listener, true);
    }

    private SuspiciousEventDispatcher(Context context,
                                      Signature[] signatures,
                                      ScannerSuspiciousEventListener suspiciousListener,
                                      MultithreadedScanEventListener multithreadedListener,
                                      boolean multithreaded) {
        this.context = context;
        this.signatures = signatures;
        this.suspiciousListener = suspiciousListener;
        this.multithreadedListener = multithreadedListener;
        this.multithreaded = multithreaded;
    }

    /**
     * objectInfo is passed as null, so every event from this entry point goes to tracker 0.
     */
    public void dispatch(final MalwareVerdict info, final int eventType, final int eventParameter) {
        dispatchEvent(info, null, eventType, eventParameter);
    }

    /**
     * Dispatches event into proper listener based on capability
     *
     * @param info The info to dispatch
     * @param objectInfo Additional object info
     * @param eventType event type
     * @param eventParameter extra parameter for event
     */
    public void dispatchEvent(final MalwareVerdict info,
                              final ScanObjectInfo objectInfo,
                              final int eventType,
                              final int eventParameter) {
        // Keying by thread id keeps findings from concurrent threads apart.
        int id = (objectInfo == null) ? 0 : objectInfo.getThreadId();
        SuspiciousTracker tracker = trackers.get(id);
        if (tracker == null) {
            tracker = new SuspiciousTracker();
            trackers.put(id, tracker);
        }
        switch (eventType) {
            case 13:
                tracker.reset();
                break;
            case 2:
                if (multithreaded) {
                    // In multithreaded mode the name and the malicious flag come from objectInfo,
                    // otherwise from the verdict.
                    tracker.checkApk(objectInfo.getObjectName(), objectInfo
                            .isMalicious(), eventParameter);
                } else {
                    tracker.checkApk(info.getObjectName(), info.isFlagged(), eventParameter);
                }
                break;
            case 12:
                // The entry is kept only if its virus name maps to a suspicious type.
                tracker.addEntry(info, info.getVirusName());
                break;
            case 14:
                // Sets the flag that later marks every reported entry's cloud check as failed.
                tracker.markFinished();
                break;
            case 0:
                // Do not report if there is an apk or no suspicious findings
                if (tracker.hasNoEntries() || tracker.hasApk()) {
                    break;
                }

                // Only the first entry's path and certificate decide whether the whole batch is
                // suppressed.
                final MalwareVerdict firstVerdict = tracker.getEntries().get(0).threat;
                // do not report if the path has the excluded prefix, or it is a trusted app
                if (firstVerdict.getFileFullPath().startsWith(decodeString(0, 0, (0)).intern())
                        || SdkUtils.checkApkCertificateTrusted(context, firstVerdict, signatures)) {
                    break;
                }

                // Report all suspicious stuff
                for (SuspiciousEntry v : tracker.getEntries()) {
                    // isFinished does not change during the loop, so either all entries are marked
                    // or none are.
                    if (tracker.isFinished()) {
                        v.threat.markCloudCheckFailed();
                    }

                    if (multithreaded) {
                        multithreadedListener.onSuspiciousDetected(objectInfo, v.threat, v.type);
                    } else {
                        suspiciousListener.onScanEvent(v.threat, v.type);
                    }
                }
                break;
            default:
                break;
        }
    }
	private static int seed = 0x06;
	private static final byte[] encodedBytes = { 0x32,-74,38,-59,-42,20,32,25,41,18, };
	
	/**
	 * Starts from the value 47 - 4*idx1 and reads from index 4*idx2 + 4, building 2*idx3 + 7
	 * bytes. Each next value is the previous value minus encodedBytes[index] plus 26. With
	 * arguments (0, 0, 0) this builds 7 bytes and reads indices 4 through 9.
	 */
	private static String decodeString(int idx1, int idx2, int idx3) {
		byte[] encodedData = encodedBytes;
		int index = (4*idx2) + 4;
		int value = 47 - (4*idx1);
		int decodedLen = (2*idx3) + 7;
		byte[] decodedData = new byte[decodedLen];
		int i = 0;
		while (true) {
			decodedData[i] = (byte) value;
			if (i == decodedLen - 1) {
				return new String(decodedData, 0);
			}
			i++;
			value = value - encodedData[index] + 26;
			index++;
		}
	}
}
