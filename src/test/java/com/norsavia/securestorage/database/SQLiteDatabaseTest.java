package com.norsavia.securestorage.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SQLiteDatabaseTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private String path;

    @Before
    public void setUp() {
        path = folder.getRoot() + "/secure.db";
    }

    @Test
    public void rowsWrittenWithThePasswordReadBackAfterReopen() {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, "pw", null, SQLiteDatabase.CREATE_IF_NECESSARY)) {
            db.execSQL("CREATE TABLE t(a TEXT, b INTEGER)", new Object[0]);
            db.execSQL("INSERT INTO t VALUES (?, ?)", new Object[] {"x", 7});
        }
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, "pw", null, SQLiteDatabase.OPEN_READONLY);
             AbstractCursor rows = db.rawQuery("SELECT a, b FROM t WHERE b = ?", new String[] {"7"})) {
            assertTrue(rows.moveToFirst());
            assertEquals("x", rows.getString(0));
            assertEquals(7, rows.getLong(1));
        }
    }

    @Test
    public void wrongPasswordAndUnprotectedFileAreRefused() {
        SQLiteDatabase.openDatabase(path, "pw", null, SQLiteDatabase.CREATE_IF_NECESSARY).close();
        assertThrows(SQLiteException.class, () -> SQLiteDatabase.openDatabase(path, "bad", null, 0));
        String plain = folder.getRoot() + "/plain.db";
        android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(plain, null).close();
        assertThrows(SQLiteException.class, () -> SQLiteDatabase.openDatabase(plain, "pw", null, SQLiteDatabase.OPEN_READONLY));
    }
}
