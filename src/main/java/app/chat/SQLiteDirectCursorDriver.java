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
    public final TypedCursor newCursor(CursorSource.Factory queryObj, String[] args) {
        // Argument i is bound to parameter i + 1 because SQLite parameter indexes start at 1. A
        // null argument array binds nothing.
        SQLiteQuery _query = new SQLiteQuery(this.database, this.sql, args);
        try {
            int n = (args == null) ? 0 : args.length;
            for (int i = 0; i < n; i++) {
                String a = args[i];
                _query.bindString(i + 1, a);
            }
            if (queryObj == null) {
                this.cursor = new DatabaseCursor(this.database, this, this.editTable, _query);
            } else {
                this.cursor = queryObj.createCursor();
            }
            // The driver takes ownership of the query here. Clearing the local stops the finally
            // block from closing a query that is now in use.
            this.query = _query;
            _query = null;
            return this.cursor;
        } finally {
            // Only reached with a query left when creating the cursor failed.
            if (_query != null) {
                _query.close();
            }
        }
    }

    @Override
    public final void releaseCursor() {
        // Only the cursor reference is dropped. The query stays held by the driver.
        this.cursor = null;
    }

    @Override
    public final String toString() {
        return "SQLiteDirectCursorDriver: " + this.sql;
    }
}
