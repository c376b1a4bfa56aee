/*
 * Handles each scan-event message. It reads the fields in a fixed order, builds a MalwareVerdict,
 * or a MalwareVerdictWithSource when a label was given, and passes it with the origin to the
 * ScanEventCallback. It then writes the callback's code and virus name back as the reply. As a
 * ConnectionOptions it can serve as ScanSession's event source.
 */
package com.norsavia.internal2;

import com.norsavia.antivirus.ThreatType;
import com.norsavia.antivirus.impl.ScanOrigin;
import com.norsavia.antivirus.impl.VerdictDanger;
import com.norsavia.antivirus.impl.VerdictType;

public final class VerdictReader implements ConnectionOptions {
	
	private final String label;
	private final int flags;
	private final ScanEventCallback source;
	private final ScanOrigin origin;
	
	public VerdictReader(ScanEventCallback source, int flags, ScanOrigin origin) {
		this(source, null, flags, origin);
	}

	public VerdictReader(ScanEventCallback source, String label, int flags, ScanOrigin origin) {
	    this.source = source;
	    this.label = label;
	    this.flags = flags;
	    this.origin = origin;
	}
	
	@Override
	public void invoke(ParsedMessage res, MessageWriter out) {
		// The read order must match the sender's write order, since the fields carry no names.
		int type = res.readInt();
		int id = res.readInt();
		String file = res.readString();
		String virusName = res.readString();
		String path = res.readString();
		int danger = res.readInt();
		int verdictType = res.readInt();
		int score = res.readInt();

		// An empty virus name falls back to the file name.
		if (StringUtils.isEmpty(virusName)) {
			virusName = file;
		}
		
		ThreatType threatType = ThreatType.None;
		// The path is classified only for event types 1 and 3; every other type stays None.
		if(type == 1 || type == 3) {
			threatType = ThreatTypeMapper.classify(path);
		}

		// The flag is true only when danger is exactly -77.
		boolean flag = (danger == -77);

		MalwareVerdict verdict = null;
		
		if (this.label == null) {
			// The constructor takes path, virusName and file in that order; score feeds
			// VerdictDanger, while the raw danger is passed last.
			verdict = new MalwareVerdict(path, virusName, file, flag,
                    VerdictType.fromInt(verdictType), VerdictDanger.fromInt(score), danger);
		} else {
			verdict = new MalwareVerdictWithSource(path, virusName, file, this.label, flag,
                    VerdictType.fromInt(verdictType), VerdictDanger.fromInt(score), danger);
		}

		// The cloud check is marked failed only when neither bit 0x200 nor bit 0x400 of flags is
		// set. For example, flags 0 marks it, while 0x200 or 0x400 leaves it unmarked.
		if ((this.flags & 0x200) == 0) {
			if ((this.flags & 0x400) == 0) {
				verdict.markCloudCheckFailed();
			}
		}

		ThreatRecord record = source.onScanEvent(type, id, verdict, threatType, danger, origin);
		// The reply holds the callback's code followed by its virus name.
		out.writeInt(record.code);
		out.writeString(record.virusName);
	}
	
}
