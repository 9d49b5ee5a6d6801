package app.chat;

import android.net.Uri;

/**
 * Provider of the group rows ("pqgroup" table): the room id, its owner, the JSON list of members,
 * subject, image file, whether the user is still in it, and the time of its last message.
 */
public class GroupContract extends TableProvider {
    public static final Uri CONTENT_URI = uri("groups", "pqgroup");

    public GroupContract() {
        // _id comes first because Android cursor adapters expect a row id column with that name.
        super("groups", "pqgroup", "_id", "_pqid", "_owner", "_members", "_subject", "_image", "_is_active", "_last_update");
    }
}
