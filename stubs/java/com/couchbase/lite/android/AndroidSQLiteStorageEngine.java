/*
 * Every public call takes the same reentrant lock around the single JDBC connection. A thread
 * inside beginTransaction keeps other threads out until the matching outermost endTransaction,
 * while its own nested calls get through because the lock is reentrant. Statements are prepared
 * per call with ? arguments. Queries copy all rows into a RowsCursor, and JDBC errors are turned
 * into Couchbase SQLException carrying SQLite's primary result code.
 */
package com.couchbase.lite.android;

import android.content.Context;

import com.couchbase.lite.internal.database.ContentValues;
import com.couchbase.lite.storage.Cursor;
import com.couchbase.lite.storage.SQLException;
import com.couchbase.lite.storage.SQLiteStorageEngine;
import com.couchbase.lite.support.security.SymmetricKey;

import org.sqlite.Collation;
import org.sqlite.SQLiteException;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for Couchbase Lite's Android storage engine, whose native SQLite code does not load on
 * a JVM. Same class name and constructor, so the library's unchanged AndroidContext picks it up;
 * the work is done by SQLite through org.xerial:sqlite-jdbc, with the REVID collation that the
 * revs and localdocs tables name. No encryption. One connection: a transaction holds a lock that
 * every other call waits for, so threads take turns as with a single SQLite connection.
 */
public class AndroidSQLiteStorageEngine implements SQLiteStorageEngine {

    private final ReentrantLock mLock = new ReentrantLock();
    private Connection mConnection;
    private int mTransactionDepth;
    private boolean mLevelSuccessful;
    private boolean mTransactionFailed;

    public AndroidSQLiteStorageEngine(Context context) {
    }

    @Override
    public boolean open(String path, SymmetricKey encryptionKey) throws SQLException {
        lock();
        try {
            if (isOpen()) { return true; }
            mConnection = DriverManager.getConnection("jdbc:sqlite:" + path);
            Collation.create(mConnection, "REVID", new RevIdCollation());
            return true;
        } catch (java.sql.SQLException e) {
            throw toStorageException(e);
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public int getVersion() {
        final Cursor cursor = rawQuery("PRAGMA user_version", null);
        try {
            return cursor.moveToNext() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    @Override
    public void setVersion(int version) {
        execSQL("PRAGMA user_version = " + version);
    }

    @Override
    public boolean isOpen() {
        try {
            return mConnection != null && !mConnection.isClosed();
        } catch (java.sql.SQLException e) {
            return false;
        }
    }

    /**
     * Nested calls join the outer transaction, which commits only if every level was marked
     * successful. The calling thread holds the lock until the outermost endTransaction.
     */
    @Override
    public void beginTransaction() {
        lock();
        if (mTransactionDepth == 0) {
            mTransactionFailed = false;
            try {
                execSQL("BEGIN IMMEDIATE");
            } catch (SQLException e) {
                mLock.unlock();
                throw e;
            }
        }
        mTransactionDepth++;
        mLevelSuccessful = false;
    }

    @Override
    public void setTransactionSuccessful() {
        mLevelSuccessful = true;
    }

    @Override
    public void endTransaction() {
        try {
            if (!mLevelSuccessful) { mTransactionFailed = true; }
            mLevelSuccessful = false;
            mTransactionDepth--;
            if (mTransactionDepth == 0) {
                execSQL(mTransactionFailed ? "ROLLBACK" : "COMMIT");
            }
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public void execSQL(String sql) throws SQLException {
        execSQL(sql, new Object[0]);
    }

    @Override
    public void execSQL(String sql, Object[] bindArgs) throws SQLException {
        if (sql.trim().isEmpty()) { return; }
        lock();
        try (PreparedStatement statement = prepare(sql, bindArgs)) {
            statement.execute();
        } catch (java.sql.SQLException e) {
            throw toStorageException(e);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * The rows are read at once, so no statement stays open behind the returned cursor.
     */
    @Override
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        lock();
        try (PreparedStatement statement = prepare(sql, selectionArgs)) {
            final List<Object[]> rows = new ArrayList<Object[]>();
            if (statement.execute()) {
                try (ResultSet resultSet = statement.getResultSet()) {
                    final int columns = resultSet.getMetaData().getColumnCount();
                    while (resultSet.next()) {
                        final Object[] row = new Object[columns];
                        for (int i = 0; i < columns; i++) { row[i] = resultSet.getObject(i + 1); }
                        rows.add(row);
                    }
                }
            }
            return new RowsCursor(rows);
        } catch (java.sql.SQLException e) {
            throw toStorageException(e);
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public long insert(String table, String nullColumnHack, ContentValues values) {
        try {
            return insertWithOnConflict(table, nullColumnHack, values, CONFLICT_NONE);
        } catch (SQLException e) {
            return -1;
        }
    }

    @Override
    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) throws SQLException {
        return insertWithOnConflict(table, nullColumnHack, values, CONFLICT_NONE);
    }

    /**
     * Returns the new row id, or -1 when no row was inserted (an ignored conflict).
     */
    @Override
    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        final StringBuilder sql = new StringBuilder("INSERT");
        if (conflictAlgorithm == CONFLICT_IGNORE) { sql.append(" OR IGNORE"); }
        if (conflictAlgorithm == CONFLICT_REPLACE) { sql.append(" OR REPLACE"); }
        sql.append(" INTO ").append(table).append(" (");
        final List<Object> args = new ArrayList<Object>();
        if (values == null || values.size() == 0) {
            sql.append(nullColumnHack).append(") VALUES (NULL)");
        } else {
            final StringBuilder placeholders = new StringBuilder();
            for (Map.Entry<String, Object> entry : values.valueSet()) {
                if (!args.isEmpty()) { sql.append(','); placeholders.append(','); }
                sql.append(entry.getKey());
                placeholders.append('?');
                args.add(entry.getValue());
            }
            sql.append(") VALUES (").append(placeholders).append(')');
        }
        lock();
        try (PreparedStatement statement = prepare(sql.toString(), args.toArray())) {
            if (statement.executeUpdate() == 0) { return -1; }
            try (Statement query = mConnection.createStatement();
                 ResultSet rowId = query.executeQuery("SELECT last_insert_rowid()")) {
                return rowId.next() ? rowId.getLong(1) : -1;
            }
        } catch (java.sql.SQLException e) {
            throw toStorageException(e);
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        final StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
        final List<Object> args = new ArrayList<Object>();
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            if (!args.isEmpty()) { sql.append(','); }
            sql.append(entry.getKey()).append("=?");
            args.add(entry.getValue());
        }
        return executeChanges(sql, args, whereClause, whereArgs);
    }

    @Override
    public int delete(String table, String whereClause, String[] whereArgs) {
        return executeChanges(new StringBuilder("DELETE FROM ").append(table),
                new ArrayList<Object>(), whereClause, whereArgs);
    }

    @Override
    public void close() {
        lock();
        try {
            if (mConnection != null) { mConnection.close(); }
        } catch (java.sql.SQLException e) {
            throw toStorageException(e);
        } finally {
            mConnection = null;
            mLock.unlock();
        }
    }

    @Override
    public boolean supportEncryption() {
        return false;
    }

    @Override
    public byte[] derivePBKDF2SHA256Key(String password, byte[] salt, int rounds) {
        return null;
    }

    private void lock() {
        mLock.lock();
    }

    private int executeChanges(StringBuilder sql, List<Object> args, String whereClause, String[] whereArgs) {
        if (whereClause != null && !whereClause.isEmpty()) {
            sql.append(" WHERE ").append(whereClause);
            if (whereArgs != null) {
                for (String whereArg : whereArgs) { args.add(whereArg); }
            }
        }
        lock();
        try (PreparedStatement statement = prepare(sql.toString(), args.toArray())) {
            return statement.executeUpdate();
        } catch (java.sql.SQLException e) {
            throw toStorageException(e);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Booleans are stored as 1 and 0, as Android's SQLite binding does.
     */
    private PreparedStatement prepare(String sql, Object[] args) throws java.sql.SQLException {
        if (!isOpen()) { throw new SQLException("The database is not open"); }
        final PreparedStatement statement = mConnection.prepareStatement(sql);
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                Object arg = args[i];
                if (arg instanceof Boolean) { arg = ((Boolean) arg) ? 1 : 0; }
                if (arg instanceof Float) { arg = ((Float) arg).doubleValue(); }
                statement.setObject(i + 1, arg);
            }
        }
        return statement;
    }

    /**
     * Keeps SQLite's primary result code (SQLITE_CONSTRAINT is 19), which Couchbase checks.
     */
    private static SQLException toStorageException(java.sql.SQLException e) {
        final int code = e instanceof SQLiteException
                ? ((SQLiteException) e).getResultCode().code & 0xff
                : SQLException.SQLITE_ERROR;
        final SQLException storageException = new SQLException(code, e.getMessage());
        storageException.initCause(e);
        return storageException;
    }

    /**
     * Revision ids "generation-digest": the numeric generation first, then the digest as text.
     * Ids without that shape compare as plain text.
     */
    static class RevIdCollation extends Collation {
        @Override
        protected int xCompare(String rev1, String rev2) {
            final int generation1 = generation(rev1);
            final int generation2 = generation(rev2);
            if (generation1 < 0 || generation2 < 0) { return rev1.compareTo(rev2); }
            if (generation1 != generation2) { return generation1 < generation2 ? -1 : 1; }
            return rev1.substring(rev1.indexOf('-') + 1).compareTo(rev2.substring(rev2.indexOf('-') + 1));
        }

        private static int generation(String revId) {
            final int dash = revId.indexOf('-');
            try {
                return dash > 0 ? Integer.parseInt(revId.substring(0, dash)) : -1;
            } catch (NumberFormatException e) {
                return -1;
            }
        }
    }

    /**
     * Android-style cursor over rows already read: before the first moveToNext it stands before
     * the first row.
     */
    private static class RowsCursor implements Cursor {
        private final List<Object[]> mRows;
        private int mPosition = -1;

        RowsCursor(List<Object[]> rows) {
            mRows = rows;
        }

        @Override public boolean moveToNext() {
            if (mPosition < mRows.size()) { mPosition++; }
            return mPosition < mRows.size();
        }

        @Override public boolean isAfterLast() {
            return mRows.isEmpty() || mPosition >= mRows.size();
        }

        @Override public String getString(int column) {
            final Object value = value(column);
            if (value instanceof byte[]) { return new String((byte[]) value, StandardCharsets.UTF_8); }
            return value == null ? null : value.toString();
        }

        @Override public int getInt(int column) {
            return (int) getLong(column);
        }

        @Override public long getLong(int column) {
            final Object value = value(column);
            if (value instanceof Number) { return ((Number) value).longValue(); }
            try {
                return value == null ? 0 : Long.parseLong(getString(column));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        @Override public byte[] getBlob(int column) {
            final Object value = value(column);
            if (value == null || value instanceof byte[]) { return (byte[]) value; }
            return value.toString().getBytes(StandardCharsets.UTF_8);
        }

        @Override public boolean isNull(int column) {
            return value(column) == null;
        }

        @Override public void close() {
        }

        private Object value(int column) {
            return mRows.get(mPosition)[column];
        }
    }
}
