package app.chat;

import android.net.Uri;

/**
 * Provider of the locker rows ("locker" table): the private notes and media kept on the device,
 * with their text, media kind, stored file name and time.
 */
public class LockerProvider extends TableProvider {
    public static final Uri CONTENT_URI = uri("locker", "locker");

    public LockerProvider() {
        // These column names must match the ones LockerFragment.loadMessages queries.
        super("locker", "locker", "_id", "_type", "_time", "_message", "_file_id", "_media");
    }
}
