/*
 * Serves the message table of an SQLCipher database through a content provider: a /message path
 * addresses every row and /message/<number> addresses one row. Each of query, insert, delete and
 * update first matches the URI against these two patterns and throws IllegalArgumentException when
 * nothing matches. Each then opens the database from the DatabaseHelper built in onCreate. Writes
 * call notifyChange on the request URI, and query ties its cursor to that URI, so observers of a
 * returned cursor hear about later changes.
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

public class ConversationProvider extends ContentProvider {
  /**
   * The authority is a prefix computed at runtime followed by ".conversation"; CONTENT_URI is that
   * authority's /message path, which the matcher maps to GET_ALL.
   */
  private static final String AUTHORITY = (new StringBuilder()).append(x.Ｊ.ˊ().ʼ()).append(".conversation").toString();  
  public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/message");
  /**
   * These match codes only need to differ from each other and from UriMatcher.NO_MATCH.
   */
  private static final int GET_ALL = 150;
  private static final int GET_ONE = 160;
  private static final UriMatcher uriMatcher;
  private DatabaseHelper dbHelper;

  static {
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    uriMatcher.addURI(AUTHORITY, "message", GET_ALL);
    // "#" matches only a numeric segment: message/12 gives GET_ONE, while message/abc matches
    // nothing and is rejected.
    uriMatcher.addURI(AUTHORITY, "message/#", GET_ONE);
  }

  @Override
  public boolean onCreate() {
    dbHelper = new DatabaseHelper(getContext());
    return false;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    QueryBuilder queryBuilder = new QueryBuilder();

    // A null projection skips this check; otherwise every requested name must be one of the twelve
    // listed columns, so {"_id", "_foo"} throws.
    String[] allColumns = getAllMessageColumns();
    if (projection != null) {
      HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
      HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(allColumns));
      if (!availableColumns.containsAll(requestedColumns)) throw new IllegalArgumentException("Unknown column in projection");
    }

    queryBuilder.table = "message";

    switch (uriMatcher.match(uri)) {
      // There is no break here: GET_ONE adds its id filter and falls through to the shared break,
      // so both codes query the same table.
      case GET_ONE:
        queryBuilder.appendWhere("_id" + "=" + uri.getLastPathSegment());
      case GET_ALL:
        break;
      default:
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }

    SQLiteDatabase db = dbHelper.getWritableDatabase("");
    Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, sortOrder);
    // Ties the cursor to the request URI so that the notifyChange calls in insert, delete and
    // update can reach observers of this cursor.
    c.setNotificationUri(getContext().getContentResolver(), uri);
    return c;
  }

  private String[] getAllMessageColumns() {
    return new String[] {
      "_id",
      "_user",
      "_type",
      "_status",
      "_time",
      "_expiry",
      "_body",
      "_flag",
      "_group_pqid",
      "_server_id",
      "_media",
      "_time_id"
    };
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    int uriType = uriMatcher.match(uri);
    SQLiteDatabase db = dbHelper.getWritableDatabase("");
    long id = 0;
    switch (uriType) {
      case (GET_ALL):{
        id = db.insert("message", values);
          getContext().getContentResolver().notifyChange(uri, null);
          // Returns the path plus the new row id, for example message/42, without the CONTENT_URI
          // prefix.
          return Uri.parse("message" + "/" + id);
        }
      // Single-row URIs such as message/5 also land here, so inserts go only through the /message
      // path.
      default:{
          throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
      int rowsDeleted = 0;
      int uriType = uriMatcher.match(uri);
      SQLiteDatabase db = dbHelper.getWritableDatabase("");
      switch (uriType) {
        case (GET_ALL):
          rowsDeleted = db.delete(("message"), selection, selectionArgs);
          break;
        case (GET_ONE):
          String id = uri.getLastPathSegment();
            if (TextUtils.isEmpty(selection)) {
              rowsDeleted = db.delete(("message"), "_id" + "=" + id, null);
            } else {
              // The caller's selection is wrapped in parentheses so that an "or" inside it stays
              // limited to this id, for example _id=7 and (_flag=1 or _flag=2).
              rowsDeleted = db.delete(("message"), "_id" + "=" + id + " and (" + selection + ")", selectionArgs);
            }
          break;
        default:
          throw new IllegalArgumentException("Unknown URI: " + uri);
      }
      // Notifies even when no row was deleted.
      getContext().getContentResolver().notifyChange(uri, null);
      return rowsDeleted;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    int rowsUpdated = 0;
    int uriType = uriMatcher.match(uri);
    SQLiteDatabase db = dbHelper.getWritableDatabase("");
    switch (uriType) {
      case (GET_ALL):{
          rowsUpdated = db.update(("message"), values, selection, selectionArgs);
          break;
      }
    case (GET_ONE):{
          String id = uri.getLastPathSegment();
            if (TextUtils.isEmpty(selection)) {
              rowsUpdated = db.update(("message"), values, "_id" + "=" + id, null);
            } else {
              // Combines the id filter with the caller's selection the same way delete does.
              rowsUpdated = db.update(("message"), values, "_id" + "=" + id + " and (" + selection + ")", selectionArgs);
            }
          break;
        }
      default:{
        throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }
    getContext().getContentResolver().notifyChange(uri, null);
    return rowsUpdated;
  }
}
