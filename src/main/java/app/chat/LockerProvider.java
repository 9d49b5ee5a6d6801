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
 * Provider of the locker rows ("locker" table): the private notes and media kept on the device,
 * with their text, media kind, stored file name and time.
 */
public class LockerProvider extends ContentProvider {
    private static final String AUTHORITY = x.Ｊ.ˊ().ʼ() + ".locker";
    private static final String TABLE = "locker";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
    private static final HashSet<String> COLUMNS = new HashSet<String>(Arrays.asList(
            "_id", "_type", "_time", "_message", "_file_id", "_media"));
    private static final int GET_ALL = 230;
    private static final int GET_ONE = 240;
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private DatabaseHelper dbHelper;

    static {
        uriMatcher.addURI(AUTHORITY, TABLE, GET_ALL);
        uriMatcher.addURI(AUTHORITY, TABLE + "/#", GET_ONE);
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
        if (projection != null && !COLUMNS.containsAll(Arrays.asList(projection))) {
            throw new IllegalArgumentException("Unknown column in projection");
        }
        QueryBuilder queryBuilder = new QueryBuilder();
        queryBuilder.table = TABLE;
        Cursor c = queryBuilder.query(dbHelper.getWritableDatabase(""), projection, where(uri, selection),
                whereArgs(uri, selectionArgs), sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uriMatcher.match(uri) != GET_ALL) throw new IllegalArgumentException("Unknown URI: " + uri);
        long id = dbHelper.getWritableDatabase("").insert(TABLE, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = dbHelper.getWritableDatabase("").update(TABLE, values, where(uri, selection), whereArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = dbHelper.getWritableDatabase("").delete(TABLE, where(uri, selection), whereArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /** A row URI ("/locker/12") adds its id to the selection, as a parameter. */
    private static String where(Uri uri, String selection) {
        switch (uriMatcher.match(uri)) {
            case GET_ALL:
                return selection;
            case GET_ONE:
                return DatabaseUtils.concatenateWhere("_id=?", selection);
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (uriMatcher.match(uri) != GET_ONE) return selectionArgs;
        return DatabaseUtils.appendSelectionArgs(new String[]{uri.getLastPathSegment()},
                selectionArgs != null ? selectionArgs : new String[0]);
    }
}
