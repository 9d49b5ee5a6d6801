// Replacement for SQLCipher's compiled query (see SQLiteDatabase): it holds the SQL with the
// arguments bound to it and runs on Android's SQLite. Members as the app calls them.
package net.sqlcipher.database;

import android.database.Cursor;

public class SQLiteQuery {
    private final SQLiteDatabase database;
    private final String sql;
    private final String[] args;

    public SQLiteQuery(SQLiteDatabase database, String sql, String[] args) {
        this.database = database;
        this.sql = sql;
        this.args = args == null ? new String[0] : args.clone();
    }

    /** Binds the argument of the given place, counted from 1. */
    public void bindString(int index, String value) {
        args[index - 1] = value;
    }

    /** The rows of the query. */
    public Cursor run() {
        return database.db.rawQuery(sql, args);
    }

    /** Closes the query: it keeps no statement open, so nothing is left to free. */
    public void close() {
    }
}
