package com.norsavia.internal2;

import com.norsavia.antivirus.SuspiciousThreatType;
import com.norsavia.antivirus.ThreatType;

/**
 * Tells the kind of a threat from its virus name.
 */
final class ThreatTypeMapper {

    private ThreatTypeMapper() {
    }

    static ThreatType classify(String virusName) {
        if (StringUtils.isEmpty(virusName)) {
            return ThreatType.None;
        }
        if (virusName.contains(ThreatType.Adware.name())) {
            return ThreatType.Adware;
        }
        if (virusName.contains(ThreatType.Riskware.name())) {
            return ThreatType.Riskware;
        }
        return ThreatType.Malware;
    }

    /**
     * null when the name is not that of a suspicious object.
     */
    static SuspiciousThreatType getSuspiciousType(String virusName) {
        if (virusName != null && virusName.startsWith(SuspiciousThreatType.Suspicious.name())) {
            return SuspiciousThreatType.Suspicious;
        }
        return null;
    }
}
