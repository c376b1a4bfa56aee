/*
 * Routes a request path either to a directory listing or to a file, gated by three decoded fixed
 * paths or `isAllowedFile`. `MimeTypes` must also know the path's extension, otherwise the answer
 * is 400. File paths lose a decoded prefix and resolve first against `getDataFile`, then against
 * the app files directory when missing there. `isWithin` keeps the resolved file under the chosen
 * base. Rejected paths and missing files get 404, and any other exception gets 400.
 */
package com.norsavia.internal2;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

/**
 * Serves files over HTTP. Three fixed paths plus any path accepted by isAllowedFile are answered,
 * one of the fixed paths with the block page that WebFilter wrote. Everything else gets 404.
 */
public class FileRequestHandler implements HttpRequestHandler {

    /**
     * Relative names that `isAllowedFile` accepts by exact match after prefix stripping; null
     * means none.
     */
    private static String[] allowedFiles;

    private static final byte[] lookupTable = new byte[]{49, 24, -54, -40, -59, 3, -9, 69, -59, 3, -9, 69, -64, 12, -12, 6, 5, -9, 1, 11, -5, 2, 16, -4, 0, -8, 6, 5, 2, 55, -57, -11, 8, 2, -9, -2, 13, -7, 13, -16, 16, -5, 3, 7, -18, 14, -13, 5, -5, 4, 16, -1, -13, -43, -11, 8, 2, 47, 3, -43, 4, 5, -2, 39, 3, -49, 0, -3, 17, -14, 10, -6, -3, 55, 3, -16, 9, -14, 20, 34, -39, -11, 1, 5, 36, -23, -11, -3, 13, -12, 26, 28, -47, 14, 0, -11, 14, -13, 12, 39, 3, -34, -11, 2, -5, 16, -8, -5, 24, 28, -13, 15, -24, -25, 4, 7, 16, 28, -77, 12, -12, 6, 5, -9, 1, 11, -5, 2, 16, -4, 0, -8, 6, 5, 2, 55, -57, -11, 8, 2, 75, -27, 3, 14, -62, 0, -3, 17, -14, 10, -6, -3, 55, 3, 14, -56, 4, 5, -2, 39, 3, -37, -12, 12, -20, 60, 3, -54, 17, -14, 10, -6, -3, 85, -83, -4, 10, 12, 41, 23, -76, 16, -18, 5, 70, -58, 10, -20, 22, -17, 17, -14, 10, -6, -3, 78, -22, -39, -14, 8, 12, -16, 12, -5, 2, 79, -67, 0, -8, -10, 82, 0, -81, 5, 15, -4, 11, -10, -7, 74, -61, -2, 13, 3, -18, 12, -5, 2, 50, 28, -77, 12, -12, 6, 5, -9, 1, 11, -5, 2, 16, -4, 0, -8, 6, 5, 2, 55, -57, -11, 8, 2, 75, -24, -65, 67, 28, -86, 15, -4, 11, -10, -7, 74, -68, 15, -14, 44, -36, -5, 16, -12, -3, 22, -10, 69, 2, -60, 0, -8, -10, 82, 0, 3, -4, -5, 3, 1, 8, -17, 28, -27, 14, -67, 17, -14, 10, -6, -3, 55, 3, 14, -50, -12, 12, -20, 60, 3, 14, -56, -11, 8, 2, 47, -59, 3, -9, 69, -57, 7, -11, 17, -2, -9, -2, 13, -7, 7, 2, 6, -16, 16, -5, 3, 56, -65, 3, 8, -59, 3, -9, 69, -50, -9, -2, 13, -7, 7, 2, 55, -57, -11, 8, 2};
    private static int spareValue = 78;

    private static final String TAG = FileRequestHandler.class.getSimpleName();
    /**
     * Decoded during class initialization, so it depends on `lookupTable` being declared above it.
     */
    final static byte[] notFoundPage = decodeString((int) lookupTable[0] - 1, (int) lookupTable[24], (int) (lookupTable[36])).getBytes(Charset.defaultCharset());

    /**
     * A subdirectory of `getFilesDir()` named by `getDataFile`, fixed at construction.
     */
    final File filesDir;
    final Context appContext;

    public FileRequestHandler(Context context) {
        appContext = context;
        filesDir = getDataFile(context);
    }

    public void handle(HttpRequest request, HttpResponse response,
                       HttpContext context) throws HttpException, IOException {
        // Holds the request URI, not the method.
        String method = request.getRequestLine().getUri();
        try {
            // `URI.getPath` drops query and fragment and decodes percent escapes, so "%2e%2e"
            // becomes ".." before any check. `isWithin` is what stops such paths.
            String target = new URI(method).getPath();

            // The fixed names are checked first, so they never reach the filesystem probe in
            // `isAllowedFile`.
            if ((target.equals(decodeString((int) lookupTable[5], (int) lookupTable[5] | 232, (int) lookupTable[24]))) || (target.equals(decodeString(309, 237, (int) lookupTable[24]))) || target.equals(decodeString(333, 245, (int) lookupTable[24])) || isAllowedFile(target)) {

                // The lookup uses the text after the last dot of the full path; an allowed path
                // with an unknown extension still gets 400.
                String mimeType = MimeTypes.getMimeType(target);

                if (mimeType == null) {
                    sendBadRequest(request, response);
                    return;
                }

                EntityTemplate body = null;

                if (target.equals(decodeString(333, 245, (int) lookupTable[24]))) {
                    body = new EntityTemplate(new ListingProducer(this));
                } else {
                    // Removes as many leading characters as the decoded prefix has, without
                    // checking that they match. A shorter path throws
                    // `StringIndexOutOfBoundsException`, which the generic catch turns into 400.
                    target = target.substring((decodeString((int) lookupTable[51], (int) lookupTable[51] & 257, (int) lookupTable[24])).length());
                    File baseDir = filesDir;
                    File targetFile = new File(baseDir, target);
                    // Falls back to the app files directory only when the file is absent from the
                    // data directory.
                    if (!targetFile.exists()) {
                        baseDir = appContext.getFilesDir();
                        targetFile = new File(baseDir, target);
                    }
                    // Containment is checked against whichever base was finally chosen.
                    if (!isWithin(baseDir, targetFile)) {
                        sendNotFound(request, response);
                        return;
                    }
                    // A missing file raises `FileNotFoundException` here (404).
                    // `FileContentProducer` closes the stream after writing.
                    body = new EntityTemplate(new FileContentProducer(
                            new FileInputStream(targetFile)));
                }

                body.setContentType(mimeType);
                response.setEntity(body);
            } else {
                sendNotFound(request, response);
            }
        } catch (FileNotFoundException e) {
            sendNotFound(request, response);
        } catch (Exception e) {
            sendBadRequest(request, response);
        }
    }

    private void sendBadRequest(HttpRequest request, HttpResponse response) {
        response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
    }

    private void sendNotFound(HttpRequest request, HttpResponse response) {
        response.setStatusCode(HttpStatus.SC_NOT_FOUND);
    }

    /**
     * Accepts a path when it names an existing file inside `filesDir`, or when it exactly matches
     * an `allowedFiles` entry.
     */
    private boolean isAllowedFile(String target) {

        // A path no longer than the prefix is kept whole, so a path exactly as long as the prefix
        // is looked up unchanged.
        if (target.length() > (decodeString((int) lookupTable[51], (int) lookupTable[51] & 257, (int) lookupTable[24])).length()) {
            target = target.substring((decodeString((int) lookupTable[51], (int) lookupTable[51] & 257, (int) lookupTable[24])).length());
        }

        File candidate = new File(filesDir, target);
        // Containment is tested before existence, so a name escaping `filesDir` is never probed.
        if (isWithin(filesDir, candidate) && candidate.exists()) {
            return true;
        }

        if (allowedFiles == null) {
            return false;
        }

        for (String file : allowedFiles) {
            if (target.equals(file)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The appended separator rejects siblings
     * sharing a name prefix: base "/x/files" and file "/x/files2/a" pass a plain `startsWith` but
     * fail against "/x/files/". The base itself is never within.
     */
    static boolean isWithin(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            // A failed canonicalization counts as outside.
            return false;
        }
    }

    public static File getDataFile(Context context) {
        return new File(context.getFilesDir(), decodeString((int) lookupTable[91] + 1, 242, (int) lookupTable[228] + 1));
    }

    // Rebuilds an obfuscated string by walking the lookup table as a chain of differences
    private static String decodeString(int firstIndex, int secondIndex, int thirdIndex) {
        // The first byte is `thirdIndex` + 47. Each later byte subtracts the next table entry and
        // adds 1. For example, `secondIndex` 245 gives a 17-byte string.
        final byte[] table = lookupTable;
        firstIndex += 4;
        thirdIndex += 47;
        final byte[] array = new byte[262 - secondIndex];
        final int lastIndex = array.length - 1;
        int tempIndex = -1;
        while (true) {
            tempIndex++;
            array[tempIndex] = (byte) thirdIndex;
            firstIndex++;
            if (tempIndex == lastIndex) {
                return new String(array, 0).intern();
            }
            thirdIndex = thirdIndex - table[firstIndex] + 1;
        }
    }
}
