package com.norsavia.securestorage.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.hardware.fingerprint.FingerprintManager;

import com.norsavia.SdkTestSupport;
import com.norsavia.securestorage.database.SQLiteDatabase;
import com.norsavia.securestorage.file.CryptoFileException;
import com.norsavia.securestorage.file.CryptoFileInputStream;
import com.norsavia.securestorage.file.CryptoFileOutputStream;
import com.norsavia.stubs.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FingerprintOperationHelperTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Context context;
    private File file;

    /** Answers each scan the way the test asks: a recognised finger, or the user's cancel. */
    private final class Finger implements FingerprintOperationObserver {
        final boolean succeed;
        int starts;
        int stops;

        Finger(boolean succeed) {
            this.succeed = succeed;
        }

        @Override
        public void onFingerprintInputStart(OperationController controller) {
            starts++;
            if (succeed) {
                ((ShadowFingerprintManager) Shadow.extract(context.getSystemService(FingerprintManager.class)))
                        .authenticationSucceeds();
            } else {
                controller.cancelOperation();
            }
        }

        @Override
        public void onFingerprintInputStop() {
            stops++;
        }
    }

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.loadNatives();
        AndroidKeyStoreProvider.install();
        context = RuntimeEnvironment.getApplication();
        file = new File(folder.getRoot(), "notes.bin");
        try (CryptoFileOutputStream out = new CryptoFileOutputStream(file, "s1")) {
            out.write("hello".getBytes(StandardCharsets.UTF_8));
        }
        FingerprintOperationHelper.updateSecretKey(context);
    }

    private String readWithFinger(Finger finger) throws Exception {
        try (CryptoFileInputStream in = new CryptoFileInputStream(context, file, finger)) {
            byte[] buffer = new byte[16];
            return new String(buffer, 0, in.read(buffer, 0, buffer.length), StandardCharsets.UTF_8);
        }
    }

    private static FingerprintOperationError errorOf(ThrowingRunnable call) {
        return assertThrows(FingerprintOperationException.class, call::run).getFingerprintOperationError();
    }

    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void secretAddedWithAFingerUnlocksTheFile() throws Exception {
        Finger finger = new Finger(true);
        FingerprintOperationHelper.addFingerprintToCryptoFile(context, file.getPath(), "s1", finger);
        assertEquals("hello", readWithFinger(finger));
        assertEquals(2, finger.starts);
        assertEquals(2, finger.stops);
        assertTrue(FingerprintOperationHelper.removeFingerprint(file.getPath()));
        assertEquals(FingerprintOperationError.PasswordFileError, errorOf(() -> readWithFinger(finger)));
    }

    @Test
    public void cancelledScanAndLostKeyFail() throws Exception {
        FingerprintOperationHelper.addFingerprintToCryptoFile(context, file.getPath(), "s1", new Finger(true));
        Finger cancelling = new Finger(false);
        assertEquals(FingerprintOperationError.OperationCancel, errorOf(() -> readWithFinger(cancelling)));
        assertEquals(1, cancelling.stops);
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        for (String alias : Collections.list(store.aliases())) {
            store.deleteEntry(alias);
        }
        assertEquals(FingerprintOperationError.PermanentKeyInvalidated, errorOf(() -> readWithFinger(new Finger(true))));
    }

    @Test
    public void wrongPasswordFailsBeforeAnyScan() throws IOException {
        Finger finger = new Finger(true);
        assertThrows(CryptoFileException.class,
                () -> FingerprintOperationHelper.addFingerprintToCryptoFile(context, file.getPath(), "s2", finger));
        String db = folder.getRoot() + "/secure.db";
        SQLiteDatabase.openDatabase(db, "pw", null, SQLiteDatabase.CREATE_IF_NECESSARY).close();
        assertThrows(SQLiteException.class, () -> FingerprintOperationHelper.addFingeprintToDb(context, db, "bad", finger));
        assertEquals(0, finger.starts);
        assertEquals(2, folder.getRoot().list().length);
    }

    @Test
    public void fingerprintAddedToADatabaseWritesItsKeyFile() throws Exception {
        String db = folder.getRoot() + "/secure.db";
        SQLiteDatabase.openDatabase(db, "pw", null, SQLiteDatabase.CREATE_IF_NECESSARY).close();
        int before = folder.getRoot().list().length;
        FingerprintOperationHelper.addFingeprintToDb(context, db, "pw", new Finger(true));
        assertEquals(before + 1, folder.getRoot().list().length);
        assertTrue(FingerprintOperationHelper.removeFingerprint(db));
        assertEquals(before, folder.getRoot().list().length);
    }

    @Test
    public void hardwareAndEnrolmentComeFromTheFingerprintManager() {
        ShadowFingerprintManager manager = Shadow.extract(context.getSystemService(FingerprintManager.class));
        manager.setIsHardwareDetected(true);
        manager.setHasEnrolledFingerprints(false);
        assertTrue(FingerprintOperationHelper.isHardwareDetected(context));
        assertFalse(FingerprintOperationHelper.hasEnrolledFingerprints(context));
        manager.setHasEnrolledFingerprints(true);
        assertTrue(FingerprintOperationHelper.hasEnrolledFingerprints(context));
    }
}
