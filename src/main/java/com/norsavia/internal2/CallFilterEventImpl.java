/*
 * Holds the body and number of an event passed to a call filter. setNumber compares the incoming
 * number with one fixed string built by decodeString. On a match the event is marked private and
 * its number is stored as null; otherwise the number is kept as given.
 */
package com.norsavia.internal2;

import com.norsavia.antispam.CallFilterEvent;

class CallFilterEventImpl implements CallFilterEvent {
    private String body;
    private String number;
    private boolean privateNumber;

    @Override
    public String getBody() {
        return body;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setNumber(String number) {
        byte b = encodedBytes[4];
        // The comparison string is rebuilt on every call; intern() then returns the canonical
        // instance, but equals still compares by content.
        String cmpValue = decodeString(b, b, b).intern();
        if(cmpValue.equals(number)) {
            this.privateNumber = true;
            // A private number is never stored, so getNumber returns null for it while isPrivate
            // returns true.
            this.number = null;
        } else {
            this.privateNumber = false;
            this.number = number;
        }
    }

    @Override
    public boolean isPrivate() {
        return this.privateNumber;
    }

    private final static byte encodedBytes[] = { 9, 48, 37, -44, 0 };
    private static int seed = 86;

    /**
     * Builds the string one byte at a time: the first byte comes from p, and each later byte is
     * the previous one plus a step read from encodedBytes plus 5. The output length is 2 * q + 2.
     */
    private static String decodeString ( int q, int r, int p ) {
        int m = 0;
        int ch = 4 * p;
        ch += 45;
        int end = 2 * q;
        end += 2;
        byte buf[] = encodedBytes;
        r = 4 - 4 * r;
        byte str[] = new byte[end];
        boolean cyclic = false;
        int prevChar = 0;
        if ( buf == null ) {
            prevChar = end;
            q = ch;
        } else {
            cyclic = true;
        }
        while ( true ) {
            if ( cyclic ) {
                str[m++] = (byte) ch;
                if ( m == end ) {
                    return new String( str, 0 );
                }
                prevChar = ch;
                q = buf[r];
                cyclic = false;
            } else {
                ++r;
                ch = prevChar + q + 5;
                cyclic = true;
            }
        }
    }//end decodeString

}
