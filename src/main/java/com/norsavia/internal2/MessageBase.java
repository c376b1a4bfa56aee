package com.norsavia.internal2;

/**
 * Holds the sender, text and validity that parsePdus fills in.
 */
public class MessageBase {
    protected String address;
    protected String body;
    protected boolean valid;

    MessageBase() {
    }

    /**
     * This version does nothing, so valid stays false and address and body stay null.
     */
    public void parsePdus(Object[] pdus) {
    }

    public boolean isValid() {
        return this.valid;
    }

    public String getBody() {
        return this.body;
    }

    public String getAddress() {
        return this.address;
    }
}
