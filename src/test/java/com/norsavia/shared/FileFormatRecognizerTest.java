package com.norsavia.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norsavia.SdkTestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileFormatRecognizerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        SdkTestSupport.loadNatives();
    }

    private File zip(String name, String... entries) throws Exception {
        File file = tmp.newFile(name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(entry.getBytes());
                out.closeEntry();
            }
        }
        return file;
    }

    @Test
    public void zipAndApkAreRecognized() throws Exception {
        File apk = zip("app.apk", "classes.dex", "AndroidManifest.xml");
        File zip = zip("data.zip", "res/AndroidManifest.xml.bak", "a.txt");
        File text = tmp.newFile("a.txt");
        Files.write(text.toPath(), "PK plain text".getBytes());

        assertTrue(FileFormatRecognizer.isZip(apk.getPath()));
        assertTrue(FileFormatRecognizer.isApk(apk.getPath()));
        assertTrue(FileFormatRecognizer.isZip(zip.getPath()));
        assertFalse(FileFormatRecognizer.isApk(zip.getPath()));
        assertFalse(FileFormatRecognizer.isZip(text.getPath()));
        assertFalse(FileFormatRecognizer.isZip(new File(tmp.getRoot(), "missing").getPath()));
    }

    @Test
    public void fileINodeIsTheFilesInode() throws Exception {
        File file = tmp.newFile("f");
        assertEquals(((Number) Files.getAttribute(file.toPath(), "unix:ino")).longValue(),
                SdkUtils.getFileINode(file.getPath()));
        assertEquals(-1, SdkUtils.getFileINode(new File(tmp.getRoot(), "missing").getPath()));
    }
}
