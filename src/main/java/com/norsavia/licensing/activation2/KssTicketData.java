/*
 * Wraps a JSON license ticket and lazily turns one base64 field into payload bytes. The value from
 * getFormat picks the decompression, and the value from getCompressionMode decides whether the
 * bytes are checked natively as a signed CMS container against a certificate from the base license
 * file and then extracted. Both byte arrays are cached after the first full success, and the JSON
 * view and the hex digest are computed from the extracted bytes.
 */
package com.norsavia.licensing.activation2;

import android.util.Base64;

import com.dorrarex.components.utils.HashUtils;
import com.norsavia.internal2.Ticket;
import com.norsavia.internal2.StreamUtils;
import com.norsavia.internal2.StringUtils;
import com.norsavia.internal2.LicenseUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class KssTicketData implements Ticket {

    /**
     * Source bytes from which decodeString builds the JSON key names, the digest name and the
     * error messages. Entry 24 is 0 and serves as a zero argument in several calls.
     */
    private static final byte[] encodedBlob = new byte[] {119, -62, -58, 3, -28, -18, 20, -43, 3, -2, -1, 14,
	    -13, 1, 11, -5, 2, 27, -36, 10, 12, -24, 4, -2, 0, -7, 10, 79, -66, -11, 3, -2, -1, 14, -13, 1,
	    11, -5, 2, 53, 27, -9, -5, 52, -85, 18, -12, 10, 4, -2, 7, 3, -18, 12, -5, 2, 79, -68, -12, 1,
	    4, -2, 82, -21, 3, -6, 6, -4, 8, 27, -33, 12, 0, 12, 8, 17, -9, -5, 52, -68, -18, 5, 3, 18, -1,
	    -16, 85, -68, -12, 1, 4, -2, 82};
    private static int seedValue = 118;

    public int getFormat() throws JSONException {
	// With entry 14 = 11, entry 3 = 3 and entry 24 = 0, the key is 15 bytes built from deltas
	// starting at entry 7. Its value selects the decompression, not the CMS check.
	return ticketObject.getInt(decodeString(encodedBlob[14], encodedBlob[3], encodedBlob[24]));
    }

    public int getCompressionMode() throws JSONException {
	// seedValue >>> 1 is 59 only while seedValue keeps 118. This value decides whether
	// verifyAndExtract runs the CMS check.
	return ticketObject.getInt(decodeString(encodedBlob[50], seedValue >>> 1, -encodedBlob[85]));
    }

    @Override
    public String getTicketKey() {
	// Returns the whole ticket JSON text, not a single field.
	return ticketObject.toString();
    }

    @Override
    public JSONObject getTicketJson() throws JSONException, IOException {
	// Parsed from the extracted bytes using the platform default charset.
	return new JSONObject(new String(getDecodedData(), Charset.defaultCharset()));
    }

    @Override
    public String getTicketType() throws JSONException, IOException {
	// Hex of a digest over the extracted bytes, with the algorithm name taken from the table.
	return StringUtils.toHex(HashUtils.digest2(getDecodedData(),
		decodeString(encodedBlob[24], encodedBlob[24] | 0x45,
			-encodedBlob[85])));
    }

    static private byte[] decodeAndDecompress(final String base64Data,
	    final int compressionMode) throws IOException {
	final byte[] raw = Base64.decode(base64Data, Base64.DEFAULT);
	InputStream is = null;
	// Mode 0 returns the base64-decoded bytes as they are, mode 1 inflates raw deflate with no
	// zlib header, mode 2 gunzips, and any other mode throws with the mode number appended to the
	// message.
	switch (compressionMode) {
	    case 0:
		break;
	    case 1:
		is = new InflaterInputStream(new ByteArrayInputStream(raw), new Inflater(true));
		break;
	    case 2:
		is = new GZIPInputStream(new ByteArrayInputStream(raw));
		break;
	    default:

		throw new IOException(
			new StringBuilder()
				.append(decodeString(encodedBlob[75],
						encodedBlob[75],
						encodedBlob[45]))
					.append(Integer.toString(compressionMode))
					.toString());
	}
	if (is != null) {
	    try {
		// The stream is closed in finally, even when the read fails.
		return StreamUtils.readBytes(is);
	    } finally {
		is.close();
	    }
	}
	return raw;
    }

    static private byte[] verifyAndExtract(byte[] raw,
	    int compressionMode,
	    long timeFromBootSource) throws IOException {
	byte[] data = raw;
	// For any mode other than 1 the input is returned unchanged.
	if (compressionMode == 1) {
	    // Payload is a signed CMS container
	    final InputStream stream = LicenseUtils.getBaseFile().openCertificate();
	    final String[] trustedRootCert;
	    try {
		trustedRootCert = new String[] {StringUtils.readToString(stream)};
	    } finally {
		stream.close();
	    }
	    // Throws if the native check returns false or the extracted payload is null or empty.
	    if (!verifyCms(raw, trustedRootCert, timeFromBootSource)) {
		throw new IOException(decodeString(encodedBlob[6] - 1,
					37,
					encodedBlob[24]));
	    }
	    data = extractCms(raw);
	    if ((data == null) || (data.length == 0)) {
		throw new IOException(decodeString(encodedBlob[11],
					72,
					encodedBlob[24]));
	    }
	}
	return data;
    }

    /**
     * Both fields are assigned only after both steps succeed, so a failure caches nothing and the
     * next call starts over.
     */
    private final void ensureLoaded() throws JSONException, IOException {
	if (rawData == null) {
	    final byte[] raw = decodeAndDecompress(ticketObject.getString(decodeString(encodedBlob[24],
		    encodedBlob[24],
		    encodedBlob[13])), getFormat());
	    final byte[] decoded = verifyAndExtract(raw, getCompressionMode(), timestamp);
	    // rawData keeps the decompressed bytes before CMS extraction, and decodedData keeps them
	    // after.
	    rawData = raw;
	    decodedData = decoded;
	}
    }

    @Override
    public byte[] getTicketData() throws JSONException, IOException {
	ensureLoaded();
	// For mode 1 this is the still-signed container, not the extracted payload.
	return rawData;
    }

    private byte[] getDecodedData() throws JSONException, IOException {
	ensureLoaded();
	return decodedData;
    }

    /**
     * timestamp is only passed to verifyCms as the time from the boot source.
     */
    public KssTicketData(JSONObject ticket, long timestamp) {
	ticketObject = ticket;
	this.timestamp = timestamp;
    }

    /**
     * Throws JSONException when the text is not a JSON object.
     */
    public KssTicketData(String Ticket, long timestamp) throws JSONException {
	this(new JSONObject(Ticket),timestamp);
    }

    final private JSONObject ticketObject;
    final private long timestamp;

    private byte[] rawData;

    private byte[] decodedData;

    private static native boolean verifyCms(byte[] ticket, String[] trustedRootCerts, long timeFromBootSource);

    private static native byte[] extractCms(byte[] ticket);

    // Decodes an obfuscated string from encodedBlob
    private static String decodeString(int length, int index, int value) {
	int pos = -1;
	value += 67;
	byte[] data = encodedBlob;
	length += 4;
	index += 4;
	byte[] out = new byte[length];
	length--;
	while (true) {
	    pos++;
	    out[pos] = (byte) value;
	    if (pos == length) {
		return new String(out, 0).intern();
	    }
	    int delta = data[index];
	    index++;
	    value = value - delta + 1;
	}
    }
   
}
