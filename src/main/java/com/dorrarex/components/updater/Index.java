package com.dorrarex.components.updater;

import android.util.Base64;

import com.norsavia.internal2.DeviceInfo;
import com.norsavia.internal2.EncryptionResult;
import com.norsavia.internal2.FlagState;
import com.norsavia.internal2.StreamUtils;
import com.norsavia.internal2.UrlConnection;
import com.norsavia.updater.UpdateTransport;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SignatureException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The update index: the dated list of base files that an update server offers, and the targets it
 * switches on or off. The server sends a first line with the Base64 of the index's signature
 * (SHA256withRSA of the rest, checked by {@link SignatureChecker} with the public keys of the key
 * file {@link DeviceInfo#getCacheDir()}), then the index as one JSON object:
 * <pre>
 * {"date": ms, "threats": count, "flags": {"target": true},
 *  "entries": [{"name": .., "component": .., "date": ms, "url": URL relative to the index,
 *               "hash": SHA-256 of the file in hex, "body": Base64 of the file (optional)}]}
 * </pre>
 */
public class Index implements Serializable, Iterable<Index.Entry> {
    private static final long serialVersionUID = 1L;

    private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();
    private Date date = new Date(0);
    private long mobileThreatsCount;
    private transient SignatureChecker checker;

    /**
     * An empty index, older than any served one.
     */
    public Index() {
    }

    /**
     * Fetches and reads the index at the given URL.
     * @param flags receives the targets that the index switches on or off
     * @throws UpdaterConnectionException when the server cannot be reached
     * @throws IndexParserException when the index is malformed
     * @throws SignatureException when no key of the key file signed the index
     */
    public Index(URL url, UpdateTransport transport, DeviceInfo deviceInfo, EncryptionResult config,
            Map<String, FlagState> flags) throws IOException, IndexParserException, SignatureException {
        byte[] data;
        InputStream stream = null;
        try {
            UrlConnection connection = transport.openConnection(url.toExternalForm());
            connection.setUserAgent(config.getMessage());
            stream = connection.getInputStream();
            data = StreamUtils.readBytes(stream);
        } catch (IOException e) {
            throw new UpdaterConnectionException(url.toExternalForm(), e);
        } finally {
            StreamUtils.closeQuietly(stream);
        }
        String text = new String(data, StandardCharsets.UTF_8);
        int lineEnd = text.indexOf('\n');
        byte[] signature;
        try {
            signature = Base64.decode(text.substring(0, Math.max(lineEnd, 0)).trim(), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IndexParserException(url + ": " + e.getMessage());
        }
        text = text.substring(lineEnd + 1);
        checker = SignatureChecker.create(loadKeys(deviceInfo));
        boolean read = false;
        try {
            if (!checker.verifySignature(text, signature)) {
                throw new SignatureException(url.toExternalForm());
            }
            read(text, url, flags);
            read = true;
        } finally {
            if (!read) {
                close();
            }
        }
    }

    /**
     * The public keys of the key file; none when it is missing or unreadable.
     */
    private static byte[][] loadKeys(DeviceInfo deviceInfo) {
        File file = deviceInfo.getCacheDir();
        try {
            OpenSslUtils.Key[] keys = file.exists()
                    ? OpenSslUtils.loadKeysFromFile(deviceInfo.getSdkLevel(), file.getAbsolutePath())
                    : new OpenSslUtils.Key[0];
            byte[][] result = new byte[keys.length][];
            for (int i = 0; i < keys.length; i++) {
                result[i] = keys[i].getKey();
            }
            return result;
        } catch (IOException e) {
            return new byte[0][];
        }
    }

    private void read(String text, URL url, Map<String, FlagState> flags) throws IndexParserException {
        try {
            JSONObject json = new JSONObject(text);
            date = new Date(json.getLong("date"));
            mobileThreatsCount = json.optLong("threats");
            JSONArray list = json.getJSONArray("entries");
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                String body = item.optString("body", null);
                Entry entry = new Entry(item.getString("name"), item.getString("component"),
                        new Date(item.getLong("date")), item.getString("url"), item.getString("hash"),
                        body != null ? Base64.decode(body, Base64.DEFAULT) : null);
                entries.put(entry.name, entry);
            }
            JSONObject targets = json.optJSONObject("flags");
            if (targets != null) {
                for (Iterator<String> names = targets.keys(); names.hasNext(); ) {
                    String name = names.next();
                    FlagState state = new FlagState();
                    state.setEnabled(targets.getBoolean(name));
                    flags.put(name, state);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IndexParserException(url + ": " + e.getMessage());
        }
    }

    /**
     * The entry of that name; for a name the index lacks, an entry dated before any served one.
     */
    public Entry get(String name) {
        Entry entry = entries.get(name);
        return entry != null ? entry : new Entry(name, "", new Date(0), "", null, null);
    }

    public Date getDate() {
        return date;
    }

    public boolean containsHash(String hash) {
        for (Entry entry : entries.values()) {
            if (entry.hash != null && entry.hash.equalsIgnoreCase(hash)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The hash of the named entry, or null when the index lacks it.
     */
    public String findHash(String name) {
        Entry entry = entries.get(name);
        return entry != null ? entry.hash : null;
    }

    public long getMobileThreatsCount() {
        return mobileThreatsCount;
    }

    public void setMobileThreatsCount(long mobileThreatsCount) {
        this.mobileThreatsCount = mobileThreatsCount;
    }

    /**
     * Makes this index describe the bases after the update: the downloaded entries stay, every
     * other entry that the cached index holds is taken from it. Entries that only the cached index
     * holds are kept when keepMissing is set.
     */
    public void merge(Index cached, Map<String, Entry> downloaded, boolean keepMissing) {
        for (Entry entry : cached.entries.values()) {
            if (!downloaded.containsKey(entry.name) && (keepMissing || entries.containsKey(entry.name))) {
                entries.put(entry.name, entry);
            }
        }
    }

    /**
     * Reads the stream and tells whether its hash, as the index's signature checker computes it,
     * is the hash that the named entry gives.
     */
    public boolean verifyAndRemember(String name, InputStream stream) throws IOException {
        String hash = String.format("%064x", new BigInteger(1, checker.calculateHash(name, stream)));
        Entry entry = entries.get(name);
        return entry != null && hash.equalsIgnoreCase(entry.hash);
    }

    /**
     * Releases what the index holds; safe to call more than once.
     */
    public void close() {
        if (checker != null) {
            checker.close();
            checker = null;
        }
    }

    @Override
    public Iterator<Entry> iterator() {
        return entries.values().iterator();
    }

    /**
     * One base file of the index.
     */
    public static class Entry implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String name;
        private final String component;
        private final Date date;
        private final String url;
        private final String hash;
        private final byte[] body;

        Entry(String name, String component, Date date, String url, String hash, byte[] body) {
            this.name = name;
            this.component = component;
            this.date = date;
            this.url = url;
            this.hash = hash;
            this.body = body;
        }

        public String getName() {
            return name;
        }

        /**
         * The subfolder of the output folder that the file goes to.
         */
        public String getComponent() {
            return component;
        }

        public Date getDate() {
            return date;
        }

        public URL getUrl(URL base) throws MalformedURLException {
            return new URL(base, url);
        }

        /**
         * The file itself when the index carries it, else null.
         */
        public byte[] getFileBody() {
            return body;
        }
    }
}
