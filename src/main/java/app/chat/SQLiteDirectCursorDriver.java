/*
 * Creates cursors for one fixed SQL statement on a SQLCipher database. Each newCursor call builds
 * a query with the given arguments and binds them as strings. It then returns either a
 * DatabaseCursor or a cursor from the supplied factory. The driver keeps the last cursor and query
 * it made, and releaseCursor only forgets the cursor.
 */
package app.chat;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQuery;

public final class SQLiteDirectCursorDriver implements CursorDriver {
    private SQLiteDatabase database;
    private TypedCursor cursor;
    private String editTable;
    private SQLiteQuery query;
    private String sql;

    public SQLiteDirectCursorDriver(SQLiteDatabase database, String sql, String editTable) {
        this.database = database;
        this.editTable = editTable;
        this.sql = sql;
    }

    @Override
    public final TypedCursor newCursor(CursorSource.Factory factory, String[] args) {
        SQLiteQuery newQuery = new SQLiteQuery(this.database, this.sql, args);
        try {
            int n = (args == null) ? 0 : args.length;
            for (int i = 0; i < n; i++) {
                // Bind indexes start at 1, so args[0] fills the first placeholder.
                newQuery.bindString(i + 1, args[i]);
            }
            if (factory == null) {
                this.cursor = new DatabaseCursor(this.database, this, this.editTable, newQuery);
            } else {
                this.cursor = factory.createCursor();
            }
            this.query = newQuery;
            // Clearing the local marks the query as handed over, so the finally block leaves it
            // open.
            newQuery = null;
            return this.cursor;
        } finally {
            // Only reached with a query left when creating the cursor failed.
            if (newQuery != null) {
                newQuery.close();
            }
        }
    }

    @Override
    public final void releaseCursor() {
        this.cursor = null;
    }

    @Override
    public final String toString() {
        return "SQLiteDirectCursorDriver: " + this.sql;
    }
}
