package app.chat;

import android.database.Cursor;
import android.text.TextUtils;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Builds a provider's query on one table: the part that the URI fixes (appendWhere) joined with
 * the caller's selection.
 */
public class QueryBuilder {
    public String table;
    private StringBuilder where;

    public void appendWhere(CharSequence part) {
        if (where == null) where = new StringBuilder();
        where.append(part);
    }

    public Cursor query(SQLiteDatabase db, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String clause = selection;
        if (where != null) {
            // Both parts are bracketed, so an OR in one cannot widen the other: "a=1" and "b=2 OR
            // c=3" give "(a=1) AND (b=2 OR c=3)".
            clause = TextUtils.isEmpty(selection) ? where.toString() : "(" + where + ") AND (" + selection + ")";
        }
        return db.query(table, projection, clause, selectionArgs, null, null, sortOrder);
    }
}
