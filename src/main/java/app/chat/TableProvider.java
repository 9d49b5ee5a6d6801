/*
 * Maps content URIs onto one table of the app's database. Each subclass supplies its authority
 * suffix, table and allowed columns, and every query, insert, update and delete goes through the
 * DatabaseHelper made in onCreate. The UriMatcher sorts a URI into the whole table or one row.
 * where() and whereArgs() then add that row's id as the first condition and first argument, so
 * both must be built from the same URI. Each call notifies the URI it was given, which reaches
 * cursors that query registered on it.
 */
package app.chat;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import java.util.Arrays;
import java.util.HashSet;

/**
 * A provider of one table of the app's database: content://<package>.<name>/<table>, and
 * /<table>/<id> for one row, whose id goes to SQL as a parameter.
 */
abstract class TableProvider extends ContentProvider {
    private static final int GET_ALL = 1;
    private static final int GET_ONE = 2;
    private final String table;
    private final Uri contentUri;
    private final HashSet<String> columns;
    /**
     * NO_MATCH is what match() gives for any URI not added in the constructor; "#" matches only a
     * numeric segment, so /<table>/abc is rejected.
     */
    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private DatabaseHelper dbHelper;

    TableProvider(String name, String table, String... columns) {
        this.table = table;
        this.contentUri = uri(name, table);
        this.columns = new HashSet<String>(Arrays.asList(columns));
        uriMatcher.addURI(contentUri.getAuthority(), table, GET_ALL);
        uriMatcher.addURI(contentUri.getAuthority(), table + "/#", GET_ONE);
    }

    static Uri uri(String name, String table) {
        return Uri.parse("content://" + x.Ｊ.ˊ().ʼ() + "." + name + "/" + table);
    }

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return false;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A null projection asks for every column and passes; any name outside the constructor's
        // list is refused before any SQL is built.
        if (projection != null && !columns.containsAll(Arrays.asList(projection))) {
            throw new IllegalArgumentException("Unknown column in projection");
        }
        QueryBuilder queryBuilder = new QueryBuilder();
        queryBuilder.table = table;
        Cursor c = queryBuilder.query(dbHelper.getWritableDatabase(""), projection, where(uri, selection),
                whereArgs(uri, selectionArgs), sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserting is allowed only on the table URI, not on a row URI.
        if (uriMatcher.match(uri) != GET_ALL) throw new IllegalArgumentException("Unknown URI: " + uri);
        long id = dbHelper.getWritableDatabase("").insert(table, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(contentUri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // where() throws on an unknown URI before the database is touched.
        int count = dbHelper.getWritableDatabase("").update(table, values, where(uri, selection), whereArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = dbHelper.getWritableDatabase("").delete(table, where(uri, selection), whereArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    private String where(Uri uri, String selection) {
        switch (uriMatcher.match(uri)) {
            case GET_ALL:
                return selection;
            case GET_ONE:
                return DatabaseUtils.concatenateWhere("_id=?", selection);
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    private String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (uriMatcher.match(uri) != GET_ONE) return selectionArgs;
        return DatabaseUtils.appendSelectionArgs(new String[]{uri.getLastPathSegment()},
                selectionArgs != null ? selectionArgs : new String[0]);
    }
}
