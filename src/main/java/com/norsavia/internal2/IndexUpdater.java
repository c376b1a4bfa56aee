/*
 * Fetches a signed index from one of several candidate URLs, compares it with the index cached on
 * disk, downloads and verifies each changed entry, and saves the merged index into the output
 * directory. update drives the whole flow and reports each step through setState to the listener,
 * which is also polled for cancellation with a state of -1. getUrls runs first in update and may
 * set urlsFromConfig, which changes both the entry date comparison and the merge. Failures end
 * with status 4 and a subcode; connection and I/O errors move on to the next URL, and only the
 * last URL's failure is reported.
 */
package com.norsavia.internal2;

import android.text.TextUtils;

import com.dorrarex.components.io.NotEnoughDiskSpaceException;
import com.dorrarex.components.updater.Index;
import com.dorrarex.components.updater.IndexParserException;
import com.dorrarex.components.updater.TinyUpdater;
import com.dorrarex.components.updater.UpdaterConnectionException;
import com.norsavia.internal.ExtendedUpdaterConstants;
import com.norsavia.updater.UpdateTransport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Updates base using index server.
 */
public final class IndexUpdater implements ScanRequest {
    private static final String TAG = IndexUpdater.class.getSimpleName();

    /**
     * Compared in resolveFile with the first bytes of each downloaded body; its length also sets
     * how many bytes fetchToFile reads ahead before copying the rest.
     */
    private static final byte[] expectedHeader = { 0x7f, 0x45, 0x4c, 0x46 };
    private final File cacheDir;
    private final File outputDir;
    private final UpdateTransport connectionFactory;

    /**
     * Entries downloaded in the current attempt, keyed by entry name; cleared before each URL is
     * processed and handed to Index.merge so the merge knows which entries are new.
     */
    private final Map<String, Index.Entry> pendingEntries = new HashMap<>();

    private UpdateListener listener;

    private boolean verifyDate = true;
    private URL sourceUrl;
    /**
     * lastStatus and lastSubcode are written only by setState, so they hold the last state
     * reported to the listener; cancellation polls with -1 do not change them.
     */
    private int lastStatus;
    private int lastSubcode;
    private EncryptionResult config;
    /**
     * Replaced with a new map on every URL attempt and filled by the Index constructor; it stays
     * null until update has reached its first index download.
     */
    private Map<String, FlagState> flags;
    private ThreatCounter threatCounter;
    /**
     * Set to true by getUrls only when the URLs come from TinyUpdater rather than a test URL;
     * isEntryChanged then accepts only newer entry dates, and merge receives the same flag.
     */
    private boolean urlsFromConfig;

    // Encoded string data read by decodeString
    private static final byte[] stringData = {9, 48, 37, -44, -2, -6, 58, 9, 2, -51, -21, 19, -50, 3, 0, 13, -9, -6, 84,
            -80, 15, -19, 12, 72, -73, -10, 83, -78, -1, -5, 84, -65, 65, -68, -5, -9, 13, 2, -17, 5, -3, -7, -37, -8,
            21, -11, 3, 5, 68, -80, 1, -3, -2, 84, -78, -7, 8, 11, -3, -13, 82, -29, 29, -13, -17, 11, 2, -15, 84, -80,
            15, -19, 12, 72, -73, -10, 83, -78, -7, 9, 0, -5, 10, -1, -19, -72, 7, -18, 83, -73, -5, -8, 21, -11, 3, 5,
            68, -83, 10, 2, -7, 13, -19, -1, 3, 13, -50, 3, 0, 13, -9, -6, 84, -80, 15, -19, 12, 72, -73, -10, 83, -78,
            -7, 9, 0, -30, -13, 78, -78, -1, -5, 84, -67, -15, 13, 4, -19, 15, 69, -70, -3, -3, 7, 69, -7, 2, -78, 76,
            -27, -8, -3, 7, 1, 68, -84, 5, 79, -68, -11, -8, 9, 2, -3, 14, -3, 68, -35, -3, 7, 69, -69, 4, 10, -21, 14,
            3, -16, 3, 68, -61, 7, -8, -13, -17, 11, 2, -15, 84, -80, 15, -19, 12, 72, -73, -10, 83, -78, -1, -5, 84,
            -65, 65, -68, -5, -9, 13, 2, -17, 5, -3, -7, -31, -3, 68, -85, 3, 6, 76, -70, -9, -3, 5, 12, -19, -25, 13,
            -1, -10, 7, 69, -84, 5, 79, -67, -15, 13, 4, -19, 15, 69, -84, 19, -17, 11, 2, -15, 84, -80, 15, -19, 12,
            -51, -21, 19, 3, 7, 2, 17, -13, -5, 3, 1, -3, -2, 84, -67, 2, -13, 0, -1, -5, 84, -66, -3, 69, -78, -7, 9,
            0};
    /**
     * Mixed into several decodeString arguments, so changing it changes the strings those calls
     * produce.
     */
    private static int seed = 53;

    public IndexUpdater(File cacheDir, File outputDir, UpdateTransport connectionFactory) {
        if (connectionFactory == null) {
            // The transport is checked before the directories, so a null factory fails before
            // anything is created on disk.
            throw new IllegalArgumentException(decodeString(stringData[86], stringData[18], 251));
        }
        this.connectionFactory = connectionFactory;

        urlsFromConfig = false;

        // The cache dir is only validated and may be missing, while prepareDir creates the output
        // dir if it is absent.
        validateCacheDir(cacheDir);
        this.cacheDir = cacheDir;

        prepareDir(outputDir);
        this.outputDir = outputDir;
    }

    /**
     * Set whether an index dated more than two days ahead should be rejected.
     * @param verifyDate should the index date be checked
     */
    public void setVerifyDate(boolean verifyDate) {
        this.verifyDate = verifyDate;
    }

    @Override
    public Map<String, ? extends UpdateTarget> getFlags() {
        return flags;
    }

    /**
     * Set threat counter. If specified, make sure that method is called before
     * {@link IndexUpdater#update(String, DeviceInfo, UpdateListener, boolean)}.
     * @param threatCounter objects that counts threats
     */
    public void setThreatCounter(ThreatCounter threatCounter) {
        this.threatCounter = threatCounter;
    }

    /**
     * Check cache dir on validity, throwing exceptions if it is null or
     * an existing file that is not a directory.
     * @param cacheDir
     *            file to check
     * @throws IllegalArgumentException
     *             when file is not expected to be cache dir
     */
    private void validateCacheDir(File cacheDir) {
        if (cacheDir == null) {
            throw new IllegalArgumentException(decodeString(stringData[57], -stringData[166], 101));
        }
        // A missing cache dir is allowed; loadIndex then finds no stored index and falls back to
        // an empty Index.
        if (cacheDir.exists() && !cacheDir.isDirectory()) {
            throw new IllegalArgumentException(decodeString(stringData[14], -stringData[166], stringData[86]));
        }
    }

    /**
     * Check and creates output dir if needed
     * @param outputDir
     *            to check
     * @throws IllegalArgumentException
     *             in case of incorrect outputDir
     */
    private void prepareDir(File outputDir) {
        if (outputDir == null) {
            throw new IllegalArgumentException(decodeString(stringData[22], seed - 1, stringData[6]));
        }
        if (outputDir.exists()) { // exists
            if (!outputDir.isDirectory()) {
                throw new IllegalArgumentException(decodeString(stringData[50], seed - 1, 177));
            }
        } else { // doesn't exist
            // mkdirs returning false, for example because of permissions or a file in the path,
            // aborts construction with IllegalArgumentException.
            if (!outputDir.mkdirs()) {
                throw new IllegalArgumentException(decodeString(stringData[13], seed, 219));
            }
        }
    }

    /**
     * Tell UpdateListener about new state
     * @param status status code
     * @param subcode subcode providing some details about erroneous situation
     */
    private void setState(int status, int subcode) {
        lastStatus = status;
        lastSubcode = subcode;
        // listener is assigned at the start of update, so setState and isCancelled are usable only
        // while an update is running.
        listener.onStateChanged(status, subcode, this);
    }

    public URL getSourceUrl() {
        return sourceUrl;
    }

    /**
     * Returns the subcode of the last reported state.
     * @return subcode
     */
    public int getLastSubcode() {
        return lastSubcode;
    }

    private boolean isEntryChanged(Index.Entry entry, Index updatedIndex, Index cachedIndex) {

        // date or hash in cached index differs from updated one. Entry needs to be updated.
        boolean processEntry;

        // With urlsFromConfig true, the entry counts as changed only when its date is after the
        // cached one; otherwise any different date counts, so with a test URL an older index date
        // also triggers a download.
        final Date cachedBaseDate = cachedIndex.get(entry.getName()).getDate();
        final Date entryDate = entry.getDate();
        final boolean affordableDateChange = urlsFromConfig ? entryDate.after(cachedBaseDate) : (!entryDate.equals(cachedBaseDate));
        // The body has changed when the hash recorded for this name in the cached index no longer
        // appears anywhere in the new index.
        final boolean updatedBodyHasChange = !updatedIndex.containsHash(cachedIndex.findHash(entry.getName()));
        processEntry = affordableDateChange || updatedBodyHasChange;
        return processEntry;
    }

    /**
     * Start update.
     * @param testUrl
     *            test url to fetch index from, or null to get it from tiny
     *            updater
     * @param deviceInfo
     *            description of the device and application
     * @param listener
     *            receives information about the operation state
     */
    public void startUpdate(String testUrl, DeviceInfo deviceInfo,
            UpdateListener listener) {
        update(testUrl, deviceInfo, listener, false);
    }

    public void update(String testUrl, DeviceInfo deviceInfo, UpdateListener listener, boolean offlineOnly) {

        this.listener = listener;
        // The payload is built before any state is reported; Index uses it and fetchToFile sends
        // its message as the User-Agent.
        config = RsaPayloadEncoder.encryptPayload(deviceInfo);

        try {
            int signatureRetries = 0;
            // State 0 marks the start; a failure to build the URL list is reported as 4 with
            // subcode 6 and ends the update.
            setState(0, 0);
            String[] urls;
            try {
                urls = getUrls(testUrl, deviceInfo);
            } catch (RuntimeException e) {
                setState(4, 6);
                return;
            }
            Index updatedIndex = null;
            // The cached index is loaded once before the loop and is replaced with an empty Index
            // only when an offline-only pass needs a retry.
            Index cachedIndex = loadIndex();

            for (int i = 0; i < urls.length; i++) {
                if (isCancelled()) {
                    setState(4, 3);
                    return;
                }
                try {
                    sourceUrl = parseUrl(urls[i]);
                    int port = sourceUrl.getPort();

                    // URL.getPort returns -1 when no port is written, so only explicit ports are
                    // range-checked.
                    if (port != -1 && !isValidPort(port)) {
                        throw new IllegalArgumentException(decodeString(stringData[0], stringData[0] | 0x20, stringData[2]) + port);
                    }
                } catch (MalformedURLException e) {
                    // IllegalArgumentException is not among the exceptions caught below, so a bad
                    // URL or port escapes update to its caller instead of becoming a listener
                    // state.
                    throw new IllegalArgumentException(decodeString(stringData[257], stringData[257] << 1, 206), e);
                }

                try {

                    // Store new index in memory
                    setState(5, 0);
                    // State 5 precedes the index download and state 1 follows it; each attempt
                    // gets fresh flags, and pendingEntries is cleared so that a failed URL leaves
                    // no entries behind.
                    flags = new HashMap<String, FlagState>();
                    updatedIndex = new Index(sourceUrl, connectionFactory, deviceInfo, config, flags);

                    setState(1, 0);
                    pendingEntries.clear();

                    // Example: run today, the limit is today plus two days; an index dated three
                    // days ahead ends the update with state 4 and subcode 4 without trying other
                    // URLs.
                    if (verifyDate) {
                        Calendar calendar = GregorianCalendar.getInstance();
                        calendar.add(Calendar.DATE, 2);
                        if (updatedIndex.getDate().after(calendar.getTime())) {
                            setState(4, 4);
                            return;
                        }
                    }

                    boolean updateIndexFile = false;
                    boolean needToRetry = false;
                    for (Index.Entry entry : updatedIndex) {
                        if (isCancelled()) {
                            setState(4, 3);
                            return;
                        }

                        if (isEntryChanged(entry, updatedIndex, cachedIndex)) {
                            // In offline-only mode the first changed entry stops the scan; nothing
                            // is downloaded, and the else branch below repeats the same URL
                            // online.
                            if (offlineOnly) {
                                needToRetry = true;
                                break;
                            }
                            downloadEntry(entry, sourceUrl, updatedIndex);
                            updateIndexFile = true;
                            pendingEntries.put(entry.getName(), entry);
                        }
                    }

                    if (!needToRetry) {

                        if (updateIndexFile) {
                            // The threat count is stored in the index only when something was
                            // downloaded, and is 0 without a ThreatCounter.
                            long mobileThreatsCount = 0;
                            if (threatCounter != null) {
                                mobileThreatsCount = threatCounter.getCount();
                            }
                            updatedIndex.setMobileThreatsCount(mobileThreatsCount);

                            // Index merging.
                            updatedIndex.merge(cachedIndex, pendingEntries, urlsFromConfig);

                            final File indexFile = new File(outputDir, decodeString(seed >>> 1, -stringData[24], stringData[147]));

                            // A successful save reports 2,0; a failed save reports 4,2; an index
                            // with no changed entries reports 4,1. Every one of these paths
                            // returns, so later URLs are tried only after exceptions.
                            if (ObjectFileStore.save(indexFile, updatedIndex)) {
                                setState(2, 0);
                                return;
                            }

                            setState(4, 2);
                            return;
                        } else {
                            setState(4, 1);
                            return;
                        }
                    } else {
                        // The cached index file is deleted and replaced by an empty Index so every
                        // entry counts as changed; offlineOnly is cleared and i-- makes the loop
                        // revisit the same URL.
                        new File(cacheDir, decodeString(seed >>> 1, -stringData[24], stringData[147])).delete();
                        cachedIndex = new Index();
                        offlineOnly = false;
                        i--;
                    }
                } catch (SignatureException e) {
                    e.printStackTrace();

                    // The counter is shared by all URLs: the first and second signature failures
                    // repeat the current URL, and the third is rethrown and reported by the outer
                    // catch as 4,6.
                    if (signatureRetries > 1) {
                        throw e;
                    } else {
                        i--;  // reset counter to let one more cycle happen
                        signatureRetries++;
                    }
                } catch (UpdaterConnectionException e) {
                    // Connection failures on earlier URLs are ignored so the loop moves on; only a
                    // failure on the last URL is reported, as 4,5.
                    if (i == urls.length - 1) {
                        e.printStackTrace();
                        setState(4, 5);
                    }
                } catch (NotEnoughDiskSpaceException e) {
                    // Rethrown past the IOException catch below so the outer handler can report
                    // the distinct subcode 30.
                    throw e;
                } catch (IOException | IndexParserException e) {
                    // Other I/O and parse errors also move on to the next URL; on the last URL
                    // they reach the outer catch and become 4,2.
                    if (i == urls.length - 1) {
                        throw e;
                    }
                } finally {
                    // Runs after every attempt, including the returns above, so both indexes are
                    // closed and the transport cache is cleared before the next URL or before
                    // leaving.
                    if (updatedIndex != null) {
                        updatedIndex.close();
                    }

                    if (cachedIndex != null) {
                        cachedIndex.close();
                    }

                    if (connectionFactory instanceof Finishable) {
                        ((Finishable) connectionFactory).clearCache();
                    }
                }
            }
        } catch (NotEnoughDiskSpaceException e) {
            e.printStackTrace();
            setState(4, 30);
        } catch (IOException | IndexParserException e) {
            e.printStackTrace();
            setState(4, 2);
        } catch (SignatureException e) {
            e.printStackTrace();
            setState(4, 6);
        }

    }

    private boolean isValidPort(int port) {
        // Accepts 1 to 65535; port 0 and values above 65535 are rejected.
        return port > 0 && port <= 65535;
    }

    private Index loadIndex() {
        // Anything other than a stored Index, including a missing file, yields an empty Index, so
        // callers never get null.
        final Serializable object = ObjectFileStore.load(new File(cacheDir, decodeString(seed >>> 1, -stringData[24], stringData[147])));
        Index deserializedIndex = null;
        if (object instanceof Index) {
            deserializedIndex = (Index) object;
        }

        // Cached index can't be null
        if (deserializedIndex == null) {
            deserializedIndex = new Index();
        }

        return deserializedIndex;
    }

    /**
     * Downloading and verifying single entry.
     * @param entry descriptor of entry to download
     * @param baseUrl base url
     * @param updatedIndex updatedIndex to verify signatures etc
     * @throws IOException exception on bad connection
     * @throws SignatureException exception on bad info
     */
    private void downloadEntry(Index.Entry entry, final URL baseUrl, Index updatedIndex) throws IOException, SignatureException {
        FileInputStream fileInputStream = null;
        final String name = entry.getName();
        final String component = entry.getComponent();
        // The entry URL is resolved against the index URL, after parseUrl may have added its
        // suffix.
        final URL url = entry.getUrl(baseUrl);
        try {
            final File file = fetchToFile(component, name, url, entry.getFileBody());
            fileInputStream = new FileInputStream(file);
            // The written file is reopened and verified against the index; a mismatch is reported
            // to the callback and then thrown as SignatureException, which update uses to retry.
            if (!updatedIndex.verifyAndRemember(name, fileInputStream)) {
                reportProgress(name, component, ExtendedUpdaterConstants.DOWNLOAD_RESULT_SIGNATURE_ERROR);
                throw new SignatureException(decodeString(seed >>> 1, stringData[2] + 1, 161) + url
                        + decodeString(stringData[0], stringData[14], -stringData[19]));
            } else {
                reportProgress(name, component, ExtendedUpdaterConstants.DOWNLOAD_RESULT_SUCCESS);
            }
        } catch (UpdaterConnectionException e) {
            // Each failure kind is reported to the callback with its own result code and then
            // rethrown, so update still decides whether to retry or move on.
            reportProgress(name, component, ExtendedUpdaterConstants.DOWNLOAD_RESULT_CONNECTION_ERROR);
            throw e;
        } catch (IOException e) {
            reportProgress(name, component, ExtendedUpdaterConstants.DOWNLOAD_RESULT_IO_ERROR);
            throw e;
        } finally {
            StreamUtils.closeQuietly(fileInputStream);
        }
    }

    private void reportProgress(String name, String component, int action) {
        // Progress is reported only when the listener also implements UpdaterCallback; other
        // listeners get no per-file events.
        if (listener instanceof UpdaterCallback) {
            ((UpdaterCallback) listener)
                    .onFileDownloaded2(new ComponentId(name, component), action);
        }
    }

    /**
     * Fetch the entry body, either from the given bytes or from the url,
     * into a file in the component's output directory.
     * @param url asked
     * @return the written file
     */
    private File fetchToFile(final String component, String name, final URL url, byte[] body) throws IOException {
        FileOutputStream fileOutputStream = null;
        InputStream urlInputStream = null;

        try {
            long contentLength;

            // A body embedded in the index is used directly, and no connection is opened.
            if (body != null) {
                urlInputStream = new ByteArrayInputStream(body);
                // For a ByteArrayInputStream available() is the full body length, so both sources
                // supply a length for the disk space check.
                contentLength = urlInputStream.available();
            } else {
                try {
                    final UrlConnection urlConnection = connectionFactory.openConnection(url.toExternalForm());
                    urlConnection.setUserAgent(config.getMessage());
                    contentLength = urlConnection.getContentLength();
                    urlInputStream = urlConnection.getInputStream();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new UpdaterConnectionException(decodeString(stringData[22], stringData[2] + 1, 143) + url.toExternalForm(), e);
                }
            }

            final byte[] header = new byte[expectedHeader.length];
            // Up to four bytes are read ahead so resolveFile can inspect them; they are written to
            // the file first, then the remaining stream is copied after them.
            int headerLength = urlInputStream.read(header);

            // A name ending with one fixed suffix is replaced by a fixed name before the output
            // file is resolved.
            if (name.endsWith(decodeString(-stringData[148], stringData[163], 246))) {
                name = decodeString(stringData[44] + 1, stringData[147] - 1, stringData[28]);
            }

            final File file = resolveFile(component, name, contentLength, header);

            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(header, 0, headerLength);
            StreamUtils.copy(urlInputStream, fileOutputStream);
            return file;
        } finally {
            // The output is synced and closed before the input, also when an exception occurred;
            // for the network case the input may still be null here.
            FileUtils2.syncAndClose(fileOutputStream);
            StreamUtils.closeQuietly(urlInputStream);
        }
    }

    /**
     * Append the fixed suffix to the url when its path is not empty and
     * does not end with it yet.
     * @param initialUrl
     *            base url
     * @return modified url
     */
    private URL parseUrl(String initialUrl) throws MalformedURLException {
        URL url = new URL(initialUrl);
        String path = url.getPath();
        // Example: a URL with an empty path is returned unchanged, while one whose path lacks the
        // suffix gets it appended to the whole string, so a query string would come before it.
        if (!path.isEmpty() && !path.endsWith(decodeString(-stringData[125], stringData[20], 120))) {
            return new URL(initialUrl + decodeString(-stringData[125], stringData[20], 120));
        } else {
            return url;
        }
    }

    /**
     * Adjust the file name with a fixed prefix and suffix when the header is
     * an ELF header or the name equals a fixed name, then create the file in
     * the component's subdirectory of the output dir.
     * @return file to write content to
     * @throws IOException
     *             when the file could not be created
     */
    private File resolveFile(final String component, final String name, final long contentLength, final byte[] header) throws IOException {
        final File file;
        final File outputDirectory;
        String fileName = name;

        // Arrays.equals needs all four bytes to match, so a body shorter than four bytes never
        // matches, because the unread slots stay zero.
        if (Arrays.equals(header, expectedHeader) || fileName.equals(decodeString(seed & 0x5e, stringData[147] - 1, 167))) {
            StringBuilder builder = new StringBuilder();

            // The prefix and the suffix are each added only if missing, so a name that already has
            // both keeps its original form.
            if (!fileName.startsWith(decodeString(stringData[62] - 1, stringData[147], 249))) {
                builder.append(decodeString(stringData[62] - 1, stringData[147], 249));
            }

            builder.append(fileName);

            if (!fileName.endsWith(decodeString(stringData[62] - 1, stringData[163], 165))) {
                builder.append(decodeString(stringData[62] - 1, stringData[163], 165));
            }

            fileName = builder.toString();
        }

        // Each component writes into its own subdirectory; mkdirs' result is ignored here because
        // the file's existence is checked after creation.
        outputDirectory = new File(outputDir, component);
        if (!outputDirectory.exists() || !outputDirectory.isDirectory()) {
            outputDirectory.mkdirs();
        }

        file = FileUtils2.createFileWithSpaceCheck(outputDirectory, fileName, contentLength, true);
        if (!file.exists()) {
            // The fixed format string takes the absolute path as its only argument.
            throw new IOException(String.format(decodeString(stringData[86], -stringData[166], 120), file.getAbsolutePath()));
        }

        return file;
    }

    private boolean isCancelled() {
        // A true return from the listener means the user asked to cancel; update then reports 4,3.
        return listener.onStateChanged(-1, 0, this);
    }

    public static boolean isConfigValid(DeviceInfo deviceInfo) {
        return TinyUpdater.isConfigValid(deviceInfo.getDataDir().getAbsolutePath(), deviceInfo.getSdkLevel());
    }

    public String[] getUrls(String testUrl, DeviceInfo deviceInfo) {
        final String[] urls;
        // A non-empty test URL is the only URL tried and leaves urlsFromConfig unchanged;
        // otherwise TinyUpdater supplies the list from the data dir, OS version and SDK level.
        if (!TextUtils.isEmpty(testUrl)) {
            urls = new String[] { testUrl };
        } else {
            urls = TinyUpdater.getUrls(deviceInfo.getDataDir().getAbsolutePath(), deviceInfo.getOsVersion(), deviceInfo.getSdkLevel());
            urlsFromConfig = true;
        }
        return urls;
    }

    /**
     * Produces 31 minus lengthKey bytes: the first is start plus 32, and each following one
     * subtracts stringData at offset+5, offset+6 and so on. For example, lengthKey 28 gives three
     * bytes using two table entries. The hibyte of 0 maps each byte to the char of the same low
     * value, and the result is interned.
     */
    private static String decodeString(int lengthKey, int start, int offset) {
        byte[] data = stringData;
        int length = 31 - lengthKey;
        int index = offset + 4;
        int value = start + 32;
        byte[] bytes = new byte[length];
        for (int i = 0; ; i++) {
            bytes[i] = (byte) value;
            if (i == length - 1) {
                return new String(bytes, 0).intern();
            }
            index++;
            value -= data[index];
        }
    }
}
