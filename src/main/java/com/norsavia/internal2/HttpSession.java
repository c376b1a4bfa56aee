/*
 * Gives callers a blocking request API and keeps the last outcome. It creates a RequestDispatcher
 * that reports back to this object. Each onResult stores the ServerInfo, keeps the response text
 * as the body only on success, and builds a readable report. That report joins a decoded prefix, a
 * phrase chosen by the error code, a separator and at most 200 characters of the message.
 */
package com.norsavia.internal2;

public class HttpSession implements ResultListener {

    private final RequestDispatcher delegate;

    private String body;

    private String report;

    private ServerInfo result;

    public HttpSession(BaseDatabase config, char[] password) {
        delegate = new RequestDispatcher(this);
        delegate.setConfig(config, password);
    }

    /**
     * result is only set by onResult, so calling this before the first request completes throws
     * NullPointerException.
     */
    public int getErrorCode() {
        return result.getPort();
    }

    /**
     * Holds the message text only after a code-0 result. It is reset to null by every other
     * outcome.
     */
    public String getBody() {
        return body;
    }

    public String getReport() {
        return report;
    }

    public ServerInfo getResult() {
        return result;
    }

    /**
     * Returns once the request has finished, because the worker runs it on the calling thread.
     */
    public boolean submit(String url, String request) {
        return delegate.submit(url, request);
    }

    public ServiceCallback createRequest(String url, String request) {
        return delegate.createRequest(url, request);
    }

    @Override
    public void onResult(ServerInfo result) {
        this.result = result;

        final int errorCode = result.getPort();
        String message = result.getHost();

        StringBuilder report = new StringBuilder();

        // Every segment comes from decodeString, and its seed arguments are read from the table
        // itself.
        report.append(decodeString(5 & seed, encodedData[64], -1 + encodedData[64]));

        this.body = null;

        switch (errorCode) {
            case 0:
                report.append(decodeString(encodedData[71], encodedData[20], encodedData[63]));
                this.body = message;
                break;
            case -1:
                report.append(decodeString(encodedData[64], 0x17 | encodedData[64], 51));
                break;
            case -2:
                report.append(decodeString(encodedData[34], encodedData[58], 28 | encodedData[58]));
                break;
            case -3:
                report.append(decodeString(encodedData[34], -1 + encodedData[33], encodedData[13]));
                break;
            case -4:
                report.append(decodeString(encodedData[4], encodedData[23], encodedData[6]));
                break;
            case -5:
                report.append(decodeString(5 & seed, encodedData[10], encodedData[46]));
                break;
            default:
                // Codes with no case of their own, that is anything other than 0 through -5, get a
                // generic phrase.
                report.append(decodeString(encodedData[48], encodedData[11], 37));
        }

        report.append(decodeString(5 & seed, 68 | 5 & seed, -encodedData[9]));

        if (message != null) {
            // Long messages are cut to their first 200 characters. For example, a 350-character
            // message contributes only characters 0 through 199.
            if (message.length() > 200)
                report.append(message.substring(0, 200));
            else
                report.append(message);
        }

        this.report = report.toString();
    }


    private static final byte[] encodedData = {0x64, (byte) 0xb1, (byte) 0xa0, (byte) 0xc7, 0x4, 0x11, 0x14, 0xe, 0x40, (byte) 0xe5, 0x1c, 0x10, 0x3c, 0x2b, 0xc, 0xb, 0x20, 0x4, 0x11, 0xe, 0x16, 0xd, 0x20, 0x12, 0x15, 0x11, 0x18, 0x18, 0x4, 0x11, 0x14, 0xe, (byte) 0xbf, 0x1e, 0x3, 0x14, 0x12, 0x12, 0xc, 0x1f, 0x3c, 0x2b, 0x18, 0x14, 0xe, 0x10, 0x9, 0x1a, 0x5, 0x11, 0x15, 0x1c, 0x4, 0x11, 0x14, 0xe, 0x10, 0xc, 0x22, 0x5, 0x12, 0x11, 0x1a, 0x13, 0x0, 0x20, 0x12, 0x13, 0x4, 0x1c, 0xf, 0xa, 0x11, 0x18, 0x12};

    private static int seed = 0xc3;

    // Rebuilds a string from the delta-encoded table.
    private static String decodeString(int lengthSeed, int valueSeed, int position) {
        position += 4;
        byte[] table = encodedData;
        int value = 101 - valueSeed;
        int size = 12 - lengthSeed;
        int index = 0;
        byte[] out = new byte[size];
        size--;
        int previous = 0;
        int delta = 0;
        int emit;
        if (table == null) {
            previous = value;
            delta = position;
            emit = 0;
        } else {
            emit = 1;
        }
        while (true) {
            if (emit != 0) {
                position++;
                out[index] = (byte) value;
                if (index++ == size) {
                    return new String(out, 0).intern();
                }
                previous = value;
                delta = table[position];
                emit = 0;
                continue;
            }
            value = previous + -delta + 17;
            emit = 1;
        }
    }

}
