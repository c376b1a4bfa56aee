/*
 * Holds one header section in two collections that share the same entry objects. headerList keeps
 * every entry in arrival order for output, while headersByName groups entries under their exact
 * name for lookup and removal. The stream constructor parses lines until StreamUtils2.readLine
 * returns null, and writeTo emits the entries in list order followed by a blank line. addHeader
 * and removeHeader always update both collections together, which keeps the two views consistent.
 */
package com.norsavia.internal2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A header section: an ordered list of name-value pairs, also looked up by name.
 */
public class HeaderMap {

    /**
     * Splits each line at its first colon, so a value may itself contain colons. Both parts are
     * trimmed, and a line with no colon aborts with an IOException.
     */
    HeaderMap(InputStream in) throws IOException {
        String header;
        while ((header = StreamUtils2.readLine(in)) != null) {
            int i = header.indexOf(':');
            if (i == -1) {
                throw new IOException();
            }

            String headerName = header.substring(0, i);
            String headerValue = header.substring(i + 1);

            DebugLog.verbose(decodeText(3, 1, separatorData[2] - 1).intern() + header);
            addHeader(headerName.trim(), headerValue.trim());
        }
    }

    /**
     * Lookups are case-sensitive because the map keys are the names exactly as added.
     */
    boolean containsHeader(String headerName) {
        ArrayList<HeaderEntry> headers = headersByName.get(headerName);
        return headers != null;
    }

    /**
     * With duplicate names the most recently added entry wins: after adding A=1 and then A=2 this
     * returns "2". The list is never empty, because a list is only created when an entry is added
     * to it.
     */
    String getHeaderValue(String headerName) {
        ArrayList<HeaderEntry> headers = headersByName.get(headerName);
        if (headers != null) {
            HeaderEntry header = headers.get(headers.size()-1);
            return header.value;
        } else {
            return null;
        }
    }

    /**
     * Entries are appended, never replaced, so a repeated name produces several output lines.
     */
    public void addHeader(String headerName, String headerValue) {
        HeaderEntry header = new HeaderEntry(headerName, headerValue);
        headerList.add(header);

        ArrayList<HeaderEntry> headers = headersByName.get(headerName);
        if (headers == null) {
            headers = new ArrayList<HeaderEntry>(1);
            headersByName.put(headerName, headers);
        }

        headers.add(header);
    }

    /**
     * Drops every entry with that name from both collections and reports whether any existed.
     */
    public boolean removeHeader(String headerName) {
        ArrayList<HeaderEntry> headers = headersByName.remove(headerName);
        if (headers != null) {
            for (HeaderEntry header : headers) {
                headerList.remove(header);
            }
            return true;
        }
        return false;
    }

    public void writeTo(OutputStream out) throws IOException {
        for (HeaderEntry h : headerList) {
            // Writes name, a decoded separator, then value in the default charset. The mask keeps
            // only the low three bits of paddingSeed for the decodeText arguments.
            out.write(new StringBuilder(h.name).append(decodeText(7 & paddingSeed, (7 & paddingSeed) - 1, (7 & paddingSeed) - 1).intern()).append(h.value).toString().getBytes(Charset.defaultCharset()));
            out.write(lineEnd);
        }
        // This extra lineEnd ends the section, and it is written even for an empty map.
        out.write(lineEnd);
    }

    private final Map<String, ArrayList<HeaderEntry>> headersByName = new LinkedHashMap<String, ArrayList<HeaderEntry>>();
    private final List<HeaderEntry> headerList = new ArrayList<HeaderEntry>();
    private final static byte[] separatorData = {115, -94, 27, -73, -13, -13, 13, -10};
    private static int paddingSeed = 89;
    /**
     * Must stay below separatorData: static initialisers run in textual order, so moving this line
     * above the table would make decodeText read a null array.
     */
    private final static byte[] lineEnd = decodeText(0, 0, 0 | 0x2d).intern().getBytes(Charset.defaultCharset());

    // Decodes an obfuscated string from the table above.
    private static String decodeText(int index, int length, int value) {
        byte[] encoded = separatorData;
        index = 7 - index;
        length += 2;
        int pos = 0;
        value = 58 - value;
        byte[] decoded = new byte[length];
        length--;
        while (true) {
            decoded[pos] = (byte) value;
            if (pos++ == length) {
                return new String(decoded, 0);
            }
            value = value - encoded[index] - 13;
            index++;
        }
    }


}
