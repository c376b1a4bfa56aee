package com.norsavia.securestorage.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteException;

import com.dorrarex.components.utils.annotations.PublicAPI;

import java.io.Closeable;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * A password-protected database over the platform's SQLite. The password is enforced on open: a
 * new database stores a salted PBKDF2 hash of it, and every later open must give the same
 * password. The pages themselves stay plain here (the encrypting SQLite engine is not part of
 * this build).
 */
@PublicAPI
public final class SQLiteDatabase implements Closeable {
    /** Open flag: read only. */
    public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;
    /** Open flag: create the database file when it is missing. */
    public static final int CREATE_IF_NECESSARY = android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;

    private static final int ITERATIONS = 10000;
    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Opens the database at path with its password; flags are the platform's open flags.
     *
     * @throws SQLiteException if the password is wrong or the file is no password-protected
     *                         database.
     */
    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        android.database.sqlite.SQLiteDatabase db =
                android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, flags);
        try {
            checkPassword(db, password, (flags & OPEN_READONLY) != 0);
        } catch (RuntimeException e) {
            db.close();
            throw e;
        }
        return new SQLiteDatabase(db);
    }

    private static void checkPassword(android.database.sqlite.SQLiteDatabase db, String password, boolean readOnly) {
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type=? AND name=?",
                new String[] {"table", "password_hash"});
        boolean known;
        try {
            known = c.moveToFirst();
        } finally {
            c.close();
        }
        if (!known) {
            if (readOnly) {
                throw new SQLiteException("file is not a password-protected database");
            }
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            db.execSQL("CREATE TABLE password_hash(salt BLOB, hash BLOB)");
            db.execSQL("INSERT INTO password_hash VALUES (?, ?)", new Object[] {salt, hash(password, salt)});
            return;
        }
        c = db.rawQuery("SELECT salt, hash FROM password_hash", null);
        try {
            if (!c.moveToFirst() || !MessageDigest.isEqual(hash(password, c.getBlob(0)), c.getBlob(1))) {
                throw new SQLiteException("wrong password");
            }
        } finally {
            c.close();
        }
    }

    private static byte[] hash(String password, byte[] salt) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public SQLiteStatement compileStatement(String sql) {
        return new SQLiteStatement(db.compileStatement(sql));
    }

    /** Runs one statement that returns no rows, with its values bound. */
    public void execSQL(String sql, Object[] bindArgs) {
        db.execSQL(sql, bindArgs);
    }

    /** Runs a query with its values bound as strings. */
    public AbstractCursor rawQuery(String sql, String[] selectionArgs) {
        final Cursor rows = db.rawQuery(sql, selectionArgs);
        return new AbstractCursor() {
            @Override public int getCount() { return rows.getCount(); }
            @Override public String[] getColumnNames() { return rows.getColumnNames(); }
            @Override public boolean onMove(int oldPosition, int newPosition) { return rows.moveToPosition(newPosition); }
            @Override public String getString(int column) { return rows.getString(column); }
            @Override public short getShort(int column) { return rows.getShort(column); }
            @Override public int getInt(int column) { return rows.getInt(column); }
            @Override public long getLong(int column) { return rows.getLong(column); }
            @Override public float getFloat(int column) { return rows.getFloat(column); }
            @Override public double getDouble(int column) { return rows.getDouble(column); }
            @Override public byte[] getBlob(int column) { return rows.getBlob(column); }
            @Override public int getType(int column) { return rows.getType(column); }
            @Override public boolean isNull(int column) { return rows.isNull(column); }
            @Override public void close() { super.close(); rows.close(); }
        };
    }

    @Override
    public void close() {
        db.close();
    }
}
