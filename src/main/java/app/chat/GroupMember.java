package app.chat;

import android.graphics.Bitmap;

/**
 * One member of a group as the group screens list it. The local user's own entry on the create
 * screen has a null jid.
 */
public final class GroupMember {
    /** The member's PQChat id (local part of the JID); login is the same id, which the member
     *  adapter compares with the owner's. */
    public final String jid;
    public final String login;
    public String displayName;
    public Bitmap avatar;
    /** False while the member is not one of the user's buddies: the row then offers to add it. */
    public boolean added = true;
    /** True for a member picked on the group profile screen: it gets the invitations on save. */
    public boolean invite = false;

    /**
     * jid and login always hold the same value and never change. Null is allowed only for the
     * user's own entry on the create screen.
     */
    public GroupMember(String jid) {
        this.jid = jid;
        this.login = jid;
    }
}
