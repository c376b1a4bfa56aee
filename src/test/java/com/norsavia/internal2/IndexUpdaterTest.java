package com.norsavia.internal2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorrarex.components.updater.Index;
import com.norsavia.SdkTestSupport;
import com.norsavia.stubs.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Index updates from the loopback update server: download, no change and the failure paths.
 */
@RunWith(RobolectricTestRunner.class)
public class IndexUpdaterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File site;
    private File bases;
    private File staging;
    private UpdateServer server;
    private final List<String> states = new ArrayList<String>();

    private final UpdaterCallback callback = new UpdaterCallback() {
        @Override
        public boolean onStateChanged(int state, int subcode, ScanRequest request) {
            if (state != -1) {
                states.add(state + "," + subcode);
            }
            return false;
        }

        @Override
        public void onFileDownloaded2(ComponentId fileInfo, int result) {
            states.add(fileInfo.getComponent() + "/" + fileInfo.getName() + ":" + result);
        }
    };

    @Before
    public void setUp() throws Exception {
        site = tmp.newFolder("site");
        bases = tmp.newFolder("bases");
        staging = new File(bases, "staging");
        server = new UpdateServer(site);
        server.writeKeyFile(new TestDevice(tmp.getRoot()).getCacheDir());
        SdkTestSupport.loadNatives();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Serves an index with one file, whose listed hash is that of hashedBody. */
    private void serve(String body, String hashedBody) throws Exception {
        write("{\"date\": 1765000000000, \"flags\": {\"t\": true}, \"entries\": ["
                + entry("a.bin", 1765000000000L, body, hashedBody) + "]}");
    }

    /** Serves an index with a.bin and b.bin, b.bin and the index with the given date. */
    private void serveTwo(long date, String body) throws Exception {
        write("{\"date\": " + date + ", \"entries\": [" + entry("a.bin", 1765000000000L, "a", "a") + ", "
                + entry("b.bin", date, body, body) + "]}");
    }

    /** Puts the file on the server and gives its index entry. */
    private String entry(String name, long date, String body, String hashedBody) throws Exception {
        new File(site, "files").mkdir();
        Files.write(new File(site, "files/" + name).toPath(), body.getBytes(StandardCharsets.UTF_8));
        return "{\"name\": \"" + name + "\", \"component\": \"av\", \"date\": " + date
                + ", \"url\": \"files/" + name + "\", \"hash\": \"" + sha256(hashedBody) + "\"}";
    }

    private static String sha256(String text) throws Exception {
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256")
                .digest(text.getBytes(StandardCharsets.UTF_8))));
    }

    private void write(String index) throws Exception {
        Files.write(new File(site, UpdateServer.INDEX).toPath(), index.getBytes(StandardCharsets.UTF_8));
    }

    private IndexUpdater updater;

    private List<String> update(File cache, File output, String url) {
        return update(cache, output, url, false);
    }

    private List<String> update(File cache, File output, String url, boolean offlineOnly) {
        states.clear();
        updater = new IndexUpdater(cache, output, new ResolvingUpdateTransport(RuntimeEnvironment.getApplication()));
        updater.update(url, new TestDevice(tmp.getRoot()), callback, offlineOnly);
        return states;
    }

    /** The index that a run saved in the folder, found without its file name. */
    private static Index savedIndex(File dir) {
        for (File file : dir.listFiles()) {
            Object saved = file.isFile() ? ObjectFileStore.load(file) : null;
            if (saved instanceof Index) {
                return (Index) saved;
            }
        }
        return null;
    }

    @Test
    public void downloadPutsTheFileInItsComponentAndSavesTheIndex() throws Exception {
        serve("base body", "base body");
        assertEquals("[0,0, 5,0, 1,0, av/a.bin:41, 2,0]", update(bases, staging, server.getUrl()).toString());
        assertArrayEquals("base body".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(staging, "av/a.bin").toPath()));
        Index saved = savedIndex(staging);
        assertEquals(1765000000000L, saved.getDate().getTime());
        assertEquals(1765000000000L, saved.get("a.bin").getDate().getTime());
        assertTrue(updater.getFlags().get("t").isEnabled());
    }

    @Test
    public void inlineBodyIsWrittenWithoutARequest() throws Exception {
        // The entry's URL names no file on the server: only the body in the index can give it.
        write("{\"date\": 1765000000000, \"entries\": [{\"name\": \"b.bin\", \"component\": \"av\","
                + " \"date\": 1765000000000, \"url\": \"missing/b.bin\", \"body\": \"aW5saW5l\","
                + " \"hash\": \"" + sha256("inline") + "\"}]}");
        assertEquals("[0,0, 5,0, 1,0, av/b.bin:41, 2,0]", update(bases, staging, server.getUrl()).toString());
        assertArrayEquals("inline".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(staging, "av/b.bin").toPath()));
    }

    @Test
    public void secondRunAgainstTheSavedIndexFindsNothingNew() throws Exception {
        serve("base body", "base body");
        update(bases, staging, server.getUrl());
        File next = tmp.newFolder("next");
        assertEquals("[0,0, 5,0, 1,0, 4,1]", update(staging, next, server.getUrl()).toString());
        assertFalse(new File(next, "av").exists());
    }

    @Test
    public void onlyChangedEntriesAreFetchedAndTheSavedIndexKeepsTheOthers() throws Exception {
        serveTwo(1765000000000L, "b");
        update(bases, staging, server.getUrl());
        serveTwo(1766000000000L, "b2");
        File next = tmp.newFolder("next");
        assertEquals("[0,0, 5,0, 1,0, av/b.bin:41, 2,0]", update(staging, next, server.getUrl()).toString());
        Index saved = savedIndex(next);
        assertEquals(sha256("a"), saved.findHash("a.bin"));
        assertEquals(sha256("b2"), saved.findHash("b.bin"));
    }

    @Test
    public void offlineOnlyRunDropsTheCachedIndexAndFetchesEverything() throws Exception {
        serveTwo(1765000000000L, "b");
        update(bases, staging, server.getUrl());
        serveTwo(1766000000000L, "b2");
        File next = tmp.newFolder("next");
        assertEquals("[0,0, 5,0, 1,0, 5,0, 1,0, av/a.bin:41, av/b.bin:41, 2,0]",
                update(staging, next, server.getUrl(), true).toString());
        assertTrue(savedIndex(staging) == null);
    }

    @Test
    public void serverDownIsAConnectionFailure() throws Exception {
        String url = server.getUrl();
        server.close();
        assertEquals("[0,0, 5,0, 4,5]", update(bases, staging, url).toString());
    }

    @Test
    public void malformedIndexIsAnIndexError() throws Exception {
        write("{\"date\": 1765000000000, \"entries\": [{\"name\": \"a.bin\"}]}");
        assertEquals("[0,0, 5,0, 4,2]", update(bases, staging, server.getUrl()).toString());
    }

    @Test
    public void hashMismatchIsRetriedThenASignatureFailure() throws Exception {
        serve("tampered body", "base body");
        String attempt = "5,0, 1,0, av/a.bin:42, ";
        assertEquals("[0,0, " + attempt + attempt + attempt + "4,6]", update(bases, staging, server.getUrl()).toString());
        assertTrue(savedIndex(staging) == null);
    }

    @Test
    public void indexSignedByAnotherKeyIsRetriedThenASignatureFailure() throws Exception {
        serve("base body", "base body");
        UpdateServer other = new UpdateServer(site);
        other.writeKeyFile(new TestDevice(tmp.getRoot()).getCacheDir());
        other.close();
        assertEquals("[0,0, 5,0, 5,0, 5,0, 4,6]", update(bases, staging, server.getUrl()).toString());
        assertFalse(new File(staging, "av").exists());
    }

    /** The device description that the payload of each request is built from. */
    static final class TestDevice implements DeviceInfo {
        private final File dir;

        TestDevice(File dir) {
            this.dir = dir;
        }

        public int getScreenDensity() { return 160; }
        public String getLocale() { return ""; }
        public short getBatteryLevel() { return 1; }
        public String getOsVersion() { return ""; }
        public String getModel() { return ""; }
        public File getDataDir() { return dir; }
        public File getCacheDir() { return new File(dir, "keys"); }
        public String getSerial() { return ""; }
        public int getSdkLevel() { return 1; }
        public String getTimeZone() { return ""; }
        public String getDeviceId() { return ""; }
        public String getMacAddress() { return ""; }
        public String getAndroidId() { return ""; }
        public String getWifiName() { return ""; }
        public String getCountry() { return ""; }
    }
}
