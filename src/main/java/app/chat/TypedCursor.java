package app.chat;

import android.database.Cursor;

/**
 * A cursor that gives each column's type (Cursor.getType).
 */
public interface TypedCursor extends Cursor {
}
