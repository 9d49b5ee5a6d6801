package app.chat;

import android.content.Context;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Opens the app's database: file "a2" in the storage folder, where Main.migrateDatabase moves an
 * older copy, with every table that the providers and the PIN wipe use.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * onCreate stamps a new file with this version, and getWritableDatabase compares against it to
     * detect an erased file.
     */
    private static final int VERSION = 1;

    public DatabaseHelper(Context context) {
        // The name is a full path, so the file lives in the storage folder.
        super(context, databasePath(), VERSION);
    }

    /** The same path that Main.migrateDatabase checks; its folder is made first. */
    private static String databasePath() {
        File folder = new File(AppUtils.getStoragePath());
        if (!folder.exists()) folder.mkdirs();
        return folder.getPath() + File.separator + "a2";
    }

    /**
     * A wipe erases the file under the handle kept here (providers keep theirs for the process);
     * the erased file then reads as an empty database, so the handle is dropped and the file at the
     * path opened anew, with its tables.
     */
    @Override
    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        SQLiteDatabase db = super.getWritableDatabase(password);
        // A wiped file reads as version 0, so the versions differ and reopening runs onCreate
        // again.
        if (db.getVersion() != VERSION) {
            close();
            db = super.getWritableDatabase(password);
        }
        return db;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are created only for a new file. Because onUpgrade does nothing, a column change
        // here reaches only new files.
        db.execSQL("CREATE TABLE buddy (_id INTEGER PRIMARY KEY AUTOINCREMENT, _name TEXT, displayed_name TEXT,"
                + " _login TEXT, _avatar TEXT, _bio_approved INTEGER, _approved INTEGER, _pubdigest TEXT,"
                + " _biodigest TEXT, _biodid TEXT)");
        // _time_id is a delivery row id, or a JSON array of them for a group message.
        db.execSQL("CREATE TABLE message (_id INTEGER PRIMARY KEY AUTOINCREMENT, _user TEXT, _type INTEGER,"
                + " _status INTEGER, _time INTEGER, _expiry INTEGER, _body TEXT, _flag INTEGER, _group_pqid TEXT,"
                + " _server_id TEXT, _media INTEGER, _time_id TEXT)");
        db.execSQL("CREATE TABLE timestamps (_id INTEGER PRIMARY KEY AUTOINCREMENT, _xmpp_id TEXT, _sent INTEGER,"
                + " _transit INTEGER, _delivered INTEGER, _displayed INTEGER, _acknowledge INTEGER)");
        db.execSQL("CREATE TABLE locker (_id INTEGER PRIMARY KEY AUTOINCREMENT, _type INTEGER, _time INTEGER,"
                + " _message TEXT, _file_id TEXT, _media INTEGER)");
        db.execSQL("CREATE TABLE pqgroup (_id INTEGER PRIMARY KEY AUTOINCREMENT, _pqid TEXT, _owner TEXT,"
                + " _members TEXT, _subject TEXT, _image TEXT, _is_active INTEGER, _last_update INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is one version of the schema so far.
    }
}
