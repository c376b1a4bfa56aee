/*
 * Parses one request line, checked against a case-insensitive pattern, into a method, a target URL
 * and a version. Only four method names are accepted. A CONNECT target gets a prefix before
 * TargetUrl parses it. toString writes the line back with the target in origin, absolute or
 * authority form, picked from the viaProxy flag and the method.
 */
package com.norsavia.internal2;

import com.dorrarex.components.webfilter.Request;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProxyRequestLine {

    private static final byte[] encodedTable = { 
            59, -50, -116, -99, 3, 4, -3, -73, -10, 83, -78, -1, -5, 84, -83, -2, 5, 0, 1, -3, -2, 15, 1, -12, 1, 0, 9, 2, -17, 2, -15, -12, 0, 4, 54, 11, 0, 
            -62, -2, 13, -7, -3, 7, 55, -61, 10, -18, 3, 11, -13, -1, 8, -14, 75, -62, -3, 12, 2, -11, -3, -3, 7, 43, 11, 0, -12, 0, 4, -3, 57, 11, 0, -52, 
            -27, 76, 2, -51, -23, 72, 3, -52, 9, 40, 2, -22, -29, -23, 52, 23, -32, -12, 0, 4, -12, 45, -45, -8, -23, 74, -76, 33, 46, -46, -8, -23, 74, -76, 
            84, -27, -8, -3, 7, 1, 68, -84, 5, 79, -80, 15, -17, -1, 14, 69, -82, 13, -12, -4, 16, -14, -1, 58, 26, -24, -15, 12, -7, 11, 68, 1, -4, -1    }; 
    private static int bias = 187; 
       
    // Decodes an obfuscated string from the byte table.
    private static String decodeString(int valueKey, int index, int last) { 
        byte[] table = encodedTable;
        // Each output byte is the previous byte minus the next table entry, starting at
        // table[index + 5]; last is the final position, so last + 1 bytes are made and the result
        // is interned.
        int value = 104 - valueKey;
        index += 4;
        byte[] result = new byte[last + 1];
        int pos = 0;
        while (true) {
            index++;
            result[pos] = (byte) value;
            if (pos == last) {
                return new String(result, 0).intern();
            }
            pos++;
            value -= table[index];
        }
    } 	
    
    /**
     * Parsed from group 2 after the method-specific rewrite; getRequestUri reads its host, port,
     * file or full string.
     */
    private final TargetUrl target;
    private final Request.Method method;
    /**
     * The name exactly as received, kept so that toString reproduces the client's spelling and
     * case rather than the enum name.
     */
    private final String methodName;
    private final String version;
    private final boolean viaProxy; 

    /**
     * Built once at class load; groups 1, 2 and 3 feed the method name, the target and the version
     * in the constructor.
     */
    private static final Pattern LINE_PATTERN1 = Pattern.compile(decodeString(64, 64 + 3, 36), Pattern.CASE_INSENSITIVE);

	
    public ProxyRequestLine(String line, boolean viaProxy) throws MalformedURLException,
            URISyntaxException {
        // matches requires the whole line to fit the pattern, not just a prefix.
        Matcher matcher = LINE_PATTERN1.matcher(line);
        if (!matcher.matches()) {
            // Both keys come from the static bias, so the message text depends on bias staying at
            // its initial value.
            int start = bias & 0x66;
            throw new IllegalArgumentException(
                    decodeString(start, start | 0x45, -encodedTable[132]) + line); 
        }

        methodName = matcher.group(1);
        // Only four method names map to Request.Method, compared case-insensitively. Any other
        // name throws UnsupportedOperationException that includes it.
        if (methodName.equalsIgnoreCase(decodeString(encodedTable[100],
                 -encodedTable[132], encodedTable[27]))) {
            this.method = Request.Method.GET;   
        } else if (methodName.equalsIgnoreCase(decodeString(37, -encodedTable[46],
                encodedTable[42] - 1))) {
            this.method = Request.Method.CONNECT;
        } else if (methodName.equalsIgnoreCase(decodeString(-encodedTable[132], 133, encodedTable[4]))) {
            this.method = Request.Method.POST;
        } else if (methodName.equalsIgnoreCase(decodeString(-encodedTable[89],
                encodedTable[11], encodedTable[4]))) {
            this.method = Request.Method.HEAD;
        } else {
            int start = -encodedTable[73];
            int index = start | 0x64;
            throw new UnsupportedOperationException(decodeString(start, index, index & 6)
                		 + methodName + decodeString(encodedTable[78], encodedTable[27], encodedTable[127]));
        }

        // The target is rewritten before TargetUrl parses it, so equals and toString on the result
        // see the rewritten form.
        String target = matcher.group(2);
        if (this.method == Request.Method.CONNECT) {
            // CONNECT targets usually carry only host and port, so a fixed prefix is added to give
            // TargetUrl a string it can parse.
            target = decodeString(encodedTable[17], encodedTable[17] | 60, encodedTable[42]) + target;
        } else {
            // replace swaps every occurrence of the prefix in the target, not only the leading
            // one.
            if (target.startsWith(decodeString(encodedTable[17], encodedTable[131],
                    encodedTable[131] + 2))) {
                target = target.replace(decodeString(encodedTable[17],
                        encodedTable[131], encodedTable[131] + 2),
                        decodeString(encodedTable[27], encodedTable[34], encodedTable[34] & 15)
                        );
            }
        }
        this.target = new TargetUrl(target);
        this.version = matcher.group(3);
        this.viaProxy = viaProxy;
    }

    public Request.Method getMethod() {
        return method;
    }

    public TargetUrl getTarget() {
        return target;
    }

    @Override
    public String toString() {
        // Two identical separator calls surround the request URI, rebuilding method, URI and
        // version in that order.
        StringBuilder builder = new StringBuilder(methodName);
        builder.append(decodeString(encodedTable[78], encodedTable[27], encodedTable[17]))
               .append(getRequestUri())
               .append(decodeString(encodedTable[78], encodedTable[27], encodedTable[17]))
               .append(version);
        return builder.toString();
    }

    /**
     * The form depends on whether the line is sent to a proxy; without one, only the file part
     * (path plus query) of the target is sent.
     */
    private String getRequestUri() {
        if (viaProxy) {
            if (method == Request.Method.CONNECT) {
                // authority-form
                return target.getHost() + ':' + target.getPort();
            } else {
                // absolute-form
                return target.toString(); 
            }
        } else {
            // origin-form
            return target.getFile(); 
        }
    }

    /**
     * Static accessor for the flag set in the constructor.
     */
    public static boolean isViaProxy(ProxyRequestLine line) {
        return line.viaProxy;
    }
}
