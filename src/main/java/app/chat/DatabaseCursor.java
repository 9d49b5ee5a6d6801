package app.chat;

import android.database.CursorWrapper;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQuery;

/**
 * The default cursor of a direct query: the rows of the query with its bound arguments.
 */
final class DatabaseCursor extends CursorWrapper implements TypedCursor {

    DatabaseCursor(SQLiteDatabase database, CursorDriver driver, String editTable, SQLiteQuery query) {
        // Only the query is run. The database, driver and editTable are not kept.
        super(query.run());
    }
}
