package com.norsavia.internal2;

/**
 * Contains the activation result:
 * whether it can be trusted, result code and text, and the license record associated with the current key.
 */
public class LicenseCheckResult {

    /**
     * True if the result can be trusted.
     */
    private boolean trusted;

    /**
     * Result code.
     */
    private int code;

    /**
     * Result text.
     */
    private String message;

    /**
     * License record.
     */
    private LicenseRecord record;

    /**
     * Create an empty untrusted result with code 0.
     */
    public LicenseCheckResult() {
        // Code 0 makes isSuccess return true for this empty result, even though it is untrusted
        // and has no record.
        this(false, 0, null, null);
    }

    /**
     * @param trusted Is the result trusted?
     * @param code    Result code.
     * @param message Optional message.
     * @param record  Optional license record.
     */
    public LicenseCheckResult(boolean trusted, int code, String message, LicenseRecord record) {
        this.trusted = trusted;
        this.code = code;
        this.message = message;
        this.record = record;
    }

    /**
     * Create an error result.
     */
    public LicenseCheckResult(int code, String message) {
        // Passing code 0 here still counts as success.
        this(false, code, message, null);
    }

    /**
     * Returns true if the activation was successful (code == 0).
     *
     * @return <tt>true</tt> on success.
     */
    public boolean isSuccess() {
        // Success depends only on the code; trust is separate. LicenseManager replaces its record
        // only when both hold.
        return this.code == 0;
    }

    /**
     * Returns true if the result can be trusted.
     *
     * @return result in boolean format.
     */
    public boolean isTrusted() {
        return trusted;
    }

    /**
     * Result code. Allows identifying failures.
     *
     * @return result code (int).
     */
    public int getCode() {
        return code;
    }

    /**
     * Result text.
     *
     * @return result text (String).
     */
    public String getMessage() {
        return message;
    }

    public LicenseRecord getRecord() {
        // Null for error results and for the empty result.
        return record;
    }
}
