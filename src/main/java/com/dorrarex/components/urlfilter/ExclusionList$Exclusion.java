/*
 * Turns one user exclusion string into its raw text, a host name and a case-insensitive regular
 * expression. The constructor parses the text as a URL to get the host. buildPattern rewrites the
 * text through decoded replacements and wraps it in decoded start and end parts. matches tests a
 * whole URL against that expression.
 */
package com.dorrarex.components.urlfilter;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

/**
 * Internal helper class to keep URL and it's hostname, provides pattern matching for URL
 */
public class ExclusionList$Exclusion implements Serializable{
    /**
     * Serialization compares this value when reading stored instances, so changing it makes
     * instances written earlier unreadable.
     */
    private static final long serialVersionUID = -4197219835740844103L;
    private final String mUrl;
    private final String mName;
    private final Pattern mPattern;

    public ExclusionList$Exclusion(final String exclusion) {
        String name = exclusion;
        try {
            final URL url;
            final int schemeLength = encodedBytes[14] + 1;
            final int schemeIndex = -encodedBytes[34];
            // When the exclusion lacks this decoded substring, a decoded prefix is prepended
            // before parsing; otherwise the string is parsed as given.
            if (!exclusion.contains(decode(schemeLength, schemeIndex, schemeIndex | 8))) {
                final StringBuilder builder = new StringBuilder();
                final byte prefixLength = encodedBytes[23];
                final int prefixIndex = -encodedBytes[29];
                url = new URL(builder.append(decode(prefixLength, prefixIndex, prefixIndex - 5))
                        .append(exclusion).toString());
            } else {
                url = new URL(exclusion);
            }
            // replaceAll treats the first decoded string as a regular expression and deletes each
            // match from the host.
            name = url.getHost().replaceAll(decode(-encodedBytes[29], encodedBytes[25], encodedBytes[33]), "");
        } catch (final MalformedURLException e) {
            e.printStackTrace();
                // The constructor returns here, but the finally block still assigns all three
                // fields, so mName stays equal to the raw exclusion.
                return;
        } finally {
            this.mUrl = exclusion;
            this.mName = name;
            this.mPattern = ExclusionList$Exclusion.buildPattern(exclusion);
        }
    }

    /**
     * Gets exclusion hostname
     * @return Base name for this exclusion
     */
    public String getName() {
        return this.mName;
    }

    /**
     * Gets full exclusion URL
     * @return Full URL for this exclusion
     */
    public String getUrl() {
        return this.mUrl;
    }

    /**
     * Return hostname for this exclusion
     * @return Exclusion hostname
     */
    public String getHost() {
        return this.mName;
    }

    /**
     * Test whether given URL matches current exclusion
     * @param url string to match
     * @return true if url matches current exclusion
     */
    public boolean matches(final String url) {
        // matches() requires the whole URL to fit the pattern, not just a substring, and ignores
        // case as compiled.
        return this.mPattern.matcher(url).matches();
    }

    /**
     * Build pattern corresponding to user exclusion.
     * Patterns can contain asterisks (*),
     * in which cases it should be converted before matching
     */
    private static Pattern buildPattern(final String exclusion) {
        boolean useBothSides;
        final byte seed = encodedBytes[14];
        // Two passes, each replacing every match of a decoded expression with a decoded
        // replacement, run before any ending or star handling below.
        String transformedText =
                exclusion.replaceAll(decode(seed, seed | 0x24, encodedBytes[4]),
                        decode(encodedBytes[14] + 1, -encodedBytes[14], encodedBytes[4]))
                        .replaceAll(decode(encodedBytes[14], 46, encodedBytes[4]),
                                decode(encodedBytes[14] + 1, encodedBytes[14], encodedBytes[4]));

        // decodeOffset | 6 is 30 while the field holds 24. A matching ending is rewritten in place
        // and sets useBothSides, so the end part is not appended again.
        if (transformedText.endsWith(decode(encodedBytes[14], decodeOffset | 6, encodedBytes[33]))) {
            final String suffix = decode(encodedBytes[14] + 1, encodedBytes[45], encodedBytes[33]);
            final byte endLength = encodedBytes[23];
            transformedText =
                    transformedText.replaceFirst(suffix, decode(endLength, endLength | 0x19, encodedBytes[17]));
            useBothSides = true;
        } else {
            // Otherwise useBothSides is set only when a '*' remains, and only the first star match
            // is rewritten.
            useBothSides = transformedText.indexOf('*') != -1;
            if (useBothSides) {
                final byte starSeed = encodedBytes[14];
                final String star = decode(starSeed, starSeed | 0x2c, encodedBytes[4]);
                final int replacementLength = encodedBytes[14] + 1;
                transformedText =
                        transformedText.replaceFirst(star,
                                decode(replacementLength, replacementLength + 1, encodedBytes[30]));
            }
        }

        final StringBuffer patternBuilder = new StringBuffer(transformedText);
        final int schemeLength = encodedBytes[14] + 1;
        final int schemeIndex = -encodedBytes[34];
        // indexOf returns -1 when the substring is absent, so absence and a match before index 3
        // both take the first prefix.
        if (transformedText.indexOf(decode(schemeLength, schemeIndex, schemeIndex | 8)) < 3) {
            final int prefixLength = -encodedBytes[5];
            final byte prefixIndex = encodedBytes[37];
            patternBuilder.insert(0, decode(prefixLength, prefixIndex, prefixIndex - 1));
        } else {
            final int prefixLength = encodedBytes[14] - 1;
            final int prefixIndex = -encodedBytes[29];
            patternBuilder.insert(0, decode(prefixLength, prefixIndex, prefixIndex + 5));
        }
        if (!useBothSides) {
            final byte endLength = encodedBytes[23];
            patternBuilder.append(decode(endLength, endLength | 0x19, encodedBytes[17]));
        }

        return Pattern.compile(patternBuilder.toString(), Pattern.CASE_INSENSITIVE);
    }

    /**
     * Builds last + 1 bytes. The first byte is 104 - valueSeed, and each later byte is the
     * previous one plus encodedBytes at the next index, starting at index + 5, minus 12. For
     * example, last 1, index 0 and valueSeed 4 give 100, then 100 + encodedBytes[5] - 12. last
     * must be at least 0 or the first write fails.
     */
    private static String decode(int last, int index, final int valueSeed) {
        int position = -1;
        int value = 104 - valueSeed;
        final byte[] source = encodedBytes;
        last++;
        index += 4;
        final byte[] result = new byte[last];
        last--;
        int previous = 0;
        int delta = 0;
        int state;
        if (source == null) {
            previous = value;
            delta = last;
            state = 0;
        } else {
            state = 1;
        }
        while (true) {
            if (state != 0) {
                position++;
                result[position] = (byte) value;
                index++;
                if (position == last) {
                    return new String(result, 0).intern();
                }
                previous = value;
                delta = source[index];
                state = 0;
                continue;
            }
            value = previous + delta - 12;
            state = 1;
        }
    }

    @SuppressWarnings("null")
    private static final byte[] encodedBytes = { 93, -27, -54, -23, 12, -17, 12, -34, 8, 33, 24, 12, 8, -42, 1, 12, -42, 64,
            39, -64, 27, 1, 12, 6, 34, 40, 15, -24, 18, -5, 58, -39, 33, 57, -38, 7, 19, 11, 8, 11, 13, 6, -17, 1, 12, 28, 41, -38,
            16, 8, -38, -34 };

    private static int decodeOffset = 24;

}
