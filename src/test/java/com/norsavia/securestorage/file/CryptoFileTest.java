package com.norsavia.securestorage.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.norsavia.SdkTestSupport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CryptoFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File file;

    @Before
    public void setUp() throws IOException {
        SdkTestSupport.loadNatives();
        file = new File(folder.getRoot(), "secret.bin");
        write(false, "hello");
    }

    private void write(boolean append, String text) throws IOException {
        try (CryptoFileOutputStream out = new CryptoFileOutputStream(file, append, "s1")) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String readAll(CryptoFileInputStream in) throws IOException {
        byte[] buffer = new byte[64];
        int n = 0;
        int r;
        while ((r = in.read(buffer, n, buffer.length - n)) > 0) {
            n += r;
        }
        return new String(buffer, 0, n, StandardCharsets.UTF_8);
    }

    @Test
    public void writtenBytesReadBackAndStayEncryptedOnDisk() throws IOException {
        String onDisk = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(onDisk.contains("hello"));
        try (CryptoFileInputStream in = new CryptoFileInputStream(file, "s1")) {
            assertEquals(5, in.available());
            assertEquals("hello", readAll(in));
            assertEquals(-1, in.read());
        }
    }

    @Test
    public void wrongSecretMissingFileAndEmptySecretAreRefused() {
        assertThrows(CryptoFileException.class, () -> new CryptoFileInputStream(file, "s2"));
        assertThrows(CryptoFileException.class, () -> new CryptoFileOutputStream(file, true, "s2"));
        assertThrows(FileNotFoundException.class, () -> new CryptoFileInputStream(new File(folder.getRoot(), "none"), "s1"));
        assertThrows(IllegalArgumentException.class, () -> new CryptoFileInputStream(file, ""));
    }

    @Test
    public void appendSkipAndTruncate() throws IOException {
        write(true, " world");
        try (CryptoFileInputStream in = new CryptoFileInputStream(file, "s1")) {
            assertEquals(2, in.skip(2));
            assertEquals(4, in.skip(4));
            assertEquals(5, in.available());
            assertEquals("world", readAll(in));
        }
        try (CryptoFile handle = CryptoFile.getInstanceForAppending(file, "s1")) {
            handle.seek(0, 0);
            handle.write("!".getBytes(StandardCharsets.UTF_8), 0, 1);
            assertEquals(12, handle.getSize());
            handle.setSize(4);
        }
        try (CryptoFileInputStream in = new CryptoFileInputStream(file, "s1")) {
            assertEquals("hell", readAll(in));
        }
    }

    @Test
    public void writingAgainStartsAFreshFile() throws IOException {
        write(false, "abc");
        try (CryptoFileInputStream in = new CryptoFileInputStream(file, "s1")) {
            assertEquals("abc", readAll(in));
        }
    }
}
