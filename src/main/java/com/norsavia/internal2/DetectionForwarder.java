/*
 * Turns an engine message that carries a path, a virus name and an object name into a high-danger
 * MalwareVerdict, and hands it to the registered handler.
 */
package com.norsavia.internal2;

import com.norsavia.antivirus.impl.VerdictDanger;
import com.norsavia.antivirus.impl.VerdictType;

final class DetectionForwarder implements ConnectionOptions {
    private ActivityResultHandler listener;

    DetectionForwarder() {
    }

    @Override
    public void invoke(ParsedMessage engineResponse, MessageWriter eventSink) {
        // The three strings are read in this fixed order from the message, so reordering these
        // reads would mix up the fields.
        String path = engineResponse.readString();
        String virusName = engineResponse.readString();
        String objectName = engineResponse.readString();
        // When the object name is empty, the path is used as the object name instead.
        if (StringUtils.isEmpty(objectName)) {
            objectName = path;
        }
        // With no handler set, the message is still read, but nothing is reported.
        if (listener != null) {
            MalwareVerdict verdict = new MalwareVerdict(virusName, objectName, path, VerdictType.UndefinedH, VerdictDanger.High, -1);
            listener.onThreatDetected(verdict);
        }
    }

    public void setListener(ActivityResultHandler handler) {
        listener = handler;
    }

}
