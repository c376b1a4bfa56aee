package android.net.http;

import android.content.ContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

/**
 * Stand-in for the platform's android.net.http.AndroidHttpClient, which Android 15's classes no
 * longer hold: only the static gzip and date helpers that SecureHttpClient hands on to.
 */
public final class AndroidHttpClient {

    /** Smaller bodies are not worth compressing. */
    public static long DEFAULT_SYNC_MIN_GZIP_BYTES = 256;

    /** Two-digit years read as the platform reads them: 70 to 99 as 19xx, 00 to 69 as 20xx. */
    private static final Date TWO_DIGIT_YEAR_START = new Date(0);

    private AndroidHttpClient() {
    }

    public static void modifyRequestToAcceptGzipResponse(HttpRequest request) {
        request.addHeader("Accept-Encoding", "gzip");
    }

    public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
        InputStream content = entity.getContent();
        Header encoding = entity.getContentEncoding();
        if (content != null && encoding != null && encoding.getValue().contains("gzip")) {
            return new GZIPInputStream(content);
        }
        return content;
    }

    public static AbstractHttpEntity getCompressedEntity(byte[] data, ContentResolver resolver) throws IOException {
        if (data.length < getMinGzipSize(resolver)) {
            return new ByteArrayEntity(data);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream zipper = new GZIPOutputStream(bytes)) {
            zipper.write(data);
        }
        AbstractHttpEntity entity = new ByteArrayEntity(bytes.toByteArray());
        entity.setContentEncoding("gzip");
        return entity;
    }

    public static long getMinGzipSize(ContentResolver resolver) {
        return DEFAULT_SYNC_MIN_GZIP_BYTES;
    }

    public static long parseDate(String dateString) {
        try {
            return DateUtils.parseDate(dateString, null, TWO_DIGIT_YEAR_START).getTime();
        } catch (DateParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
