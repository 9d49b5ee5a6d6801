package com.vallerio.pqchat.messages;

import android.graphics.Bitmap;
import android.util.Base64;

/**
 * One row of the Messages tab: a 1:1 conversation (login) or a group one (groupid), with its last
 * message. groupDBid is the group's row, -1 while none was found.
 */
public final class UserMessage {
    public String name;
    public String login;
    public Bitmap image;
    public String last;
    public long time;
    public long expire;
    public int status;
    public int type;
    public int media;
    public String groupid;
    /**
     * -1 means no group row was found for this conversation.
     */
    public int groupDBid = -1;
    public boolean isOwner = false;
    public boolean isActive = false;

    public UserMessage(String name, String login, Bitmap image, String last, long time) {
        this.name = name;
        this.login = login;
        this.image = image;
        this.last = last;
        this.time = time;
    }

    /** The stored body is Base64 of the local cipher (as CacheEntry reads it); other text stays. */
    public final void decryptMessage() {
        // A null body is left as it is.
        if (last == null) {
            return;
        }
        byte[] decoded;
        try {
            // A body that is not Base64 is kept as plain text.
            decoded = Base64.decode(last, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return;
        }
        byte[] plain = x.ᵩ.ˋ(decoded);
        // Null means the bytes are not in the local cipher's form or the store is shut; the stored
        // text then stays.
        if (plain != null) {
            // Decoded with the platform's default charset.
            last = new String(plain);
        }
    }
}
