package com.norsavia.securestorage.database.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norsavia.securestorage.database.AbstractCursor;
import com.norsavia.securestorage.database.CursorWindow;
import com.norsavia.securestorage.database.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        db = SQLiteDatabase.openDatabase(folder.getRoot() + "/secure.db", "pw", null, SQLiteDatabase.CREATE_IF_NECESSARY);
        db.execSQL("CREATE TABLE t(a TEXT, b INTEGER, c REAL, d BLOB)", new Object[0]);
        db.execSQL("INSERT INTO t VALUES (?, ?, ?, ?)", new Object[] {"x", 1, 0.5, new byte[] {9}});
        db.execSQL("INSERT INTO t VALUES (?, ?, ?, ?)", new Object[] {"y", 2, null, null});
        db.execSQL("INSERT INTO t VALUES (?, ?, ?, ?)", new Object[] {"x", 3, 1.5, new byte[] {8}});
    }

    @After
    public void tearDown() {
        db.close();
    }

    @Test
    public void longForQueryBindsItsArguments() {
        assertEquals(2, DatabaseUtils.longForQuery(db, "SELECT count(*) FROM t WHERE a = ?", new String[] {"x"}));
        assertEquals(DatabaseUtils.STATEMENT_SELECT, DatabaseUtils.getSqlStatementType("  select 1"));
    }

    @Test
    public void fillWindowCopiesFromThePositionAndRestoresTheCursor() {
        try (AbstractCursor rows = db.rawQuery("SELECT a, b, c, d FROM t ORDER BY b", null);
             CursorWindow window = new CursorWindow("rows")) {
            rows.moveToPosition(0);
            DatabaseUtils.cursorFillWindow(rows, 1, window);
            assertEquals(0, rows.getPosition());
            assertEquals(1, window.getStartPosition());
            assertEquals(2, window.getNumRows());
            assertEquals("y", window.getString(1, 0));
            assertTrue(window.isNull(1, 2));
            assertEquals(3, window.getLong(2, 1));
            assertEquals(1.5, window.getDouble(2, 2), 0);
            assertEquals(8, window.getBlob(2, 3)[0]);
        }
        assertEquals(90, DatabaseUtils.cursorPickFillWindowStartPosition(100, 30));
        assertEquals(0, DatabaseUtils.cursorPickFillWindowStartPosition(5, 30));
    }
}
