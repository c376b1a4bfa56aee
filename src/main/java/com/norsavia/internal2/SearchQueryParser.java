/*
 * Recognizes search-service hosts with one regex, built at class load from three SearchEngine
 * entries, and pulls a target URL out of the request's query string. Each engine's name becomes an
 * alternative in the pattern and a key in serviceNames. That key maps to the query-parameter
 * prefix whose value holds the URL, and parseSearchQuery uses the name captured from the host to
 * pick it.
 */
package com.norsavia.internal2;

import android.text.TextUtils;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Search queries parser.
 *
 */
 class SearchQueryParser {
    /**
     * encodedTable must stay declared before patterns and the static block, since both call
     * decodeString while the class loads and static initializers run in textual order.
     */
    private static final byte[] encodedTable = {8, -75, -68, -79, -41, 56, -35, 4, 62, -67, 67, 30, -35, 7, 60, 17, 2, 10, 18,
            5, 17, 11, 24, 35, -1, 13, 16, 57, 20, 13, 16, 25, 34, -3, 20, 9, -9, 27, -2, 21, 0, 17, -3};
    private static int seed = 67;

    private static final Map<String, String> serviceNames = new HashMap<>();
    private static Pattern urlPattern;

    private static final SearchEngine[] patterns = new SearchEngine[]{
            new SearchEngine(decodeString(encodedTable[21], encodedTable[13], encodedTable[18]), decodeString(encodedTable[28], encodedTable[35], encodedTable[7])),
            new SearchEngine(decodeString(encodedTable[37], encodedTable[13], encodedTable[40]), decodeString(encodedTable[28], encodedTable[35], encodedTable[7])),
            new SearchEngine(decodeString(32, encodedTable[13] - 1, encodedTable[13]), decodeString(encodedTable[22] - 1, encodedTable[0], encodedTable[0] | 0x12))
    };

    static {
        byte b = encodedTable[21];
        StringBuilder hostsTemp = new StringBuilder(decodeString(b, b + 1, 81));
        for (SearchEngine pattern : patterns) {
            hostsTemp.append(pattern.name);
            // Every name but the last is followed by '|', so the names form alternatives between
            // the decoded prefix and suffix.
            if (!(pattern == patterns[patterns.length - 1])) {
                hostsTemp.append('|');
            }
            serviceNames.put(pattern.name, pattern.queryPrefix);
        }
        byte suffixStart = encodedTable[24];
        byte suffixOffset = encodedTable[40];
        hostsTemp.append(decodeString(suffixStart, suffixOffset, suffixOffset | 0x50));
        urlPattern = Pattern.compile(hostsTemp.toString());
    }

    /**
     * Parse raw search request URL <code>input</code>. Look for the real target URL in search query, search service.
     *
     * @param input raw search request.
     * @return the target url found in the query, or null if there is no valid target URL.
     */
    public TargetUrl parseSearchQuery(TargetUrl input) {
        // find looks for the pattern anywhere in the host, not only as a full match.
        Matcher matcher = urlPattern.matcher(input.getHost());
        if (matcher.find()) {
            String query = input.getUrl().getQuery();
            // Capture group 1 is the matched engine name, and it must equal a serviceNames key
            // exactly for a prefix to be found.
            String group = matcher.group(1);
            if (TextUtils.isEmpty(query) || TextUtils.isEmpty(group)) {
                return null;
            }
            byte b = encodedTable[21];
            // String.split treats the decoded separator as a regex.
            String[] params = query.split(decodeString(b, b + 1, seed | 0x10));
            String queryPrefix = (String) serviceNames.get(group);
            if (params == null || queryPrefix == null) {
                return null;
            }
            for (String param : params) {
                if (param.startsWith(queryPrefix)) {
                    String target = param.substring(queryPrefix.length());
                    if (!TextUtils.isEmpty(target)) {
                        try {
                            // A bad percent escape, an unknown charset or a TargetUrl constructor
                            // failure lands in the catch, and the loop moves on.
                            return new TargetUrl(URLDecoder.decode(target, decodeString(encodedTable[26], encodedTable[0], encodedTable[23] + 1)));
                        } catch (Throwable e) {
                            // try the next parameter
                        }
                    }
                }
            }
            return null;
        }
        return null;
    }

    // Decodes a string from the delta-encoded table.
    private static String decodeString(int start, int size, int first) {
        // The output has 13-size characters; the first is 121-first, and each next one is the
        // previous minus a table byte plus 10, read from index start+5 onward; results are
        // interned.
        int value = 121 - first;
        int index = start + 4;
        int length = 13 - size;
        int pos = -1;
        byte[] table = encodedTable;
        byte[] out = new byte[length];
        int last = length - 1;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (table == null) {
            previous = last;
            delta = index;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                pos++;
                out[pos] = (byte) value;
                index++;
                if (pos == last) {
                    return new String(out, 0).intern();
                }
                previous = value;
                delta = table[index];
                emit = false;
                continue;
            }
            value = previous + -delta + 10;
            emit = true;
        }
    }
}
