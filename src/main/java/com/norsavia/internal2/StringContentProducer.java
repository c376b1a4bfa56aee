package com.norsavia.internal2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.http.entity.ContentProducer;

/**
 * Writes a fixed string as an HTTP entity body, encoded with the charset named by the decoded
 * constant.
 */
public class StringContentProducer
    implements ContentProducer {

    private final String text;

    public StringContentProducer(String text) {
        this.text = text;
    }

    public void writeTo(OutputStream outputstream)
        throws IOException {
        OutputStreamWriter outputstreamwriter = new OutputStreamWriter(outputstream, new StringBuilder(decode(0, -1, 0)).toString().intern());
        outputstreamwriter.write(text);
        // Flush rather than close. The buffered characters must reach the stream, and closing the
        // writer would also close the stream the caller owns.
        outputstreamwriter.flush();
    }

    private static final byte encodedCharset[] =
             new byte[]{
                     (byte)55, (byte)59, (byte)28, (byte)-124, (byte)-6, (byte)7,
                    (byte)18, (byte)-18
            };
    private static int tag = 74;

    // Decodes an obfuscated string constant from encodedCharset.
    private static String decode(int p, int q, int r) {
        final byte data[] = encodedCharset;
        int value = 85 - 4 * p;
        int index = q + 4;
        final int length = 3 * r + 5;
        final byte result[] = new byte[length];
        int pos = 0;
        while (true) {
            index++;
            result[pos] = (byte)value;
            if (pos == length - 1) {
                return new String(result, 0x0);
            }
            value = value - data[index] - 7;
            pos++;
        }
    }
}
