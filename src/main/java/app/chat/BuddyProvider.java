/*
 * Exposes the "buddy" table of an SQLCipher database through the ContentProvider interface, under
 * an authority built once at class load. Two URI forms are accepted: ".../buddy" for the whole
 * table and ".../buddy/<id>" for one row, whose id becomes an "_id=" condition joined to any
 * caller selection. Every change notifies observers of the given URI, and query cursors watch that
 * URI, so listeners can reload after an insert, update or delete. onCreate creates the database
 * helper, and every later call opens the writable database through it.
 */
package app.chat;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;

import net.sqlcipher.database.SQLiteDatabase;

public class BuddyProvider extends ContentProvider {
    public static final Uri contentUri;
    private static final String authority;
    private static final UriMatcher uriMatcher;
    private DatabaseHelper databaseHelper;

    static {
        // Any failure while building the authority is rethrown unchanged through sneakyThrow, so
        // class initialisation fails and the provider cannot be used.
        try {
            // The authority prefix is read at runtime from a class looked up by name
            Object config;
            try {
                config = Loader.loadClass("x.\uff2a").getMethod("\u02ca", null).invoke(null, null);
            } catch (Throwable e) {
                // Reflection wraps exceptions thrown by the invoked method; getCause passes on the
                // underlying one instead of the wrapper.
                throw e.getCause();
            }
            String prefix;
            try {
                prefix = (String) Loader.loadClass("x.\uff2a").getMethod("\u02bc", null).invoke(config, null);
            } catch (Throwable e) {
                throw e.getCause();
            }
            authority = new StringBuilder().append(prefix).append(".buddies").toString();
            contentUri = Uri.parse("content://" + authority + "/buddy");
            // match returns -1 for unregistered URIs, which reach the default branches that throw;
            // 170 marks the table and 180 a single numeric row id.
            uriMatcher = new UriMatcher(-1);
            uriMatcher.addURI(authority, "buddy", 170);
            uriMatcher.addURI(authority, "buddy/#", 180);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public BuddyProvider() {
        super();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = BuddyProvider.uriMatcher.match(uri);
        SQLiteDatabase database = this.databaseHelper.getWritableDatabase("");
        int count;
        switch (match) {
            case 170: {
                count = database.delete("buddy", selection, selectionArgs);
                break;
            }
            case 180: {
                String id = uri.getLastPathSegment();
                if(TextUtils.isEmpty(selection)) {
                    // With only an id, the condition is just "_id=5"; with a caller selection such
                    // as "_name=?" it becomes "_id=5 and (_name=?)", and the parentheses keep an
                    // OR in the selection from escaping the id limit.
                    count = database.delete("buddy", "_id=" + id, null);
                }
                else {
                    count = database.delete("buddy", "_id=" + id + " and (" + selection + ")", selectionArgs);
                }

                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown URI: " + uri);
            }
        }

        // Observers are notified even when no row matched.
        this.getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = BuddyProvider.uriMatcher.match(uri);
        SQLiteDatabase database = this.databaseHelper.getWritableDatabase("");
        switch(match) {
            case 170: {
                long rowId = database.insert("buddy", values);
                this.getContext().getContentResolver().notifyChange(uri, null);
                // The returned Uri is relative, e.g. row 7 gives "buddy/7", not a full content
                // URI; only the table URI is accepted, so inserting at a row URI throws.
                return Uri.parse("buddy/" + rowId);
            }
            default: {
                throw new IllegalArgumentException("Unknown URI: " + uri);
            }
        }
    }

    @Override
    public boolean onCreate() {
        // The helper is kept for all later calls; no database is opened here.
        this.databaseHelper = new DatabaseHelper(this.getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        QueryBuilder queryBuilder = new QueryBuilder();
        // Columns a caller may request; a null projection skips this check and selects every
        // column.
        HashSet knownColumns = new HashSet(Arrays.asList(new String[]{"_id", "_name", "displayed_name", "_login", "_avatar", "_bio_approved", "_approved", "_pubdigest", "_biodigest", "_biodid"}));
        if(projection != null) {
            HashSet requested = new HashSet(Arrays.asList(projection));
            if(!knownColumns.containsAll(requested)) {
                throw new IllegalArgumentException("Unknown column in projection");
            }
        }

        queryBuilder.table = "buddy";
        switch(BuddyProvider.uriMatcher.match(uri)) {
            case 170: {
                break;
            }
            case 180: {
                // For a row URI the id is added to the builder's WHERE; a table URI adds no
                // condition.
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown URI: " + uri);
            }
        }

        Cursor cursor = queryBuilder.query(this.databaseHelper.getWritableDatabase(""), projection, selection, selectionArgs, sortOrder);
        // The cursor watches the queried URI, so the notifyChange calls made after an insert,
        // update or delete reach its observers.
        cursor.setNotificationUri(this.getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = BuddyProvider.uriMatcher.match(uri);
        SQLiteDatabase database = this.databaseHelper.getWritableDatabase("");
        int count;
        switch(match) {
            case 170: {
                count = database.update("buddy", values, selection, selectionArgs);
                break;
            }
            case 180: {
                String id = uri.getLastPathSegment();
                if(TextUtils.isEmpty(selection)) {
                    // Row updates combine the id and the caller's selection in the same way as
                    // delete.
                    count = database.update("buddy", values, "_id=" + id, null);
                    break;
                }

                count = database.update("buddy", values, "_id=" + id + " and (" + selection + ")", selectionArgs);
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown URI: " + uri);
            }
        }

        this.getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * The unchecked cast to T lets a checked Throwable leave the static initialiser without being
     * declared or wrapped. The return type only lets callers write "throw sneakyThrow(...)";
     * nothing is ever returned.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
