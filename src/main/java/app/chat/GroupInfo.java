package app.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.vallerio.pqchat.PQChat;
import com.vallerio.pqchat.R;

import java.io.File;
import java.util.ArrayList;

/**
 * A group as the group screens show it: one row of the group table with its members. The group id
 * ("g" and 11 characters) is the room's local part; the screens read it as pqid, login, roomJid or
 * roomName, and the groups/manage packets add the conference domain themselves.
 */
public final class GroupInfo {
    public final String pqid;
    public final String login;
    public final String roomJid;
    public final String roomName;
    public String subject;
    /** Row id in the group table; -1 while the group has no stored row. */
    public int rowId = -1;
    /** False once the user has left the group or the group was deleted. */
    public boolean active = true;
    public boolean isOwner = false;
    public ArrayList<GroupMember> members = new ArrayList<GroupMember>();
    /** Received messages that are not displayed yet. */
    public int unreadCount = 0;
    /** The group picture, read from the file named in the row's _image. */
    public Bitmap photo;

    /**
     * Every name field gets the same id, so code reading any of them sees one group.
     */
    public GroupInfo(String id) {
        pqid = id;
        login = id;
        roomJid = id;
        roomName = id;
    }

    /** Reads the group picture from its file and shows it in the view, when one is given. */
    public final void loadImage(String path, ImageView view) {
        // A null path or a missing file keeps the previous photo.
        if (path != null && new File(path).exists()) {
            photo = BitmapFactory.decodeFile(path);
        }
        // decodeFile returns null for an unreadable image, and then the view is left as it is.
        if (view != null && photo != null) {
            view.setImageBitmap(photo);
        }
    }

    /**
     * Loads, off the calling thread, the vCards of members shown without a name (their vCard could
     * not be read while loading, for example offline) and fills in their names and avatars; the
     * list shows them on its next redraw.
     */
    public final void fetchMissingNames() {
        // Only members with a jid qualify, because the user's own entry on the create screen has
        // none.
        final ArrayList<GroupMember> unnamed = new ArrayList<GroupMember>();
        String unknown = PQChat.getContext().getResources().getString(R.string.unknown);
        for (int i = 0; i < members.size(); i++) {
            GroupMember member = members.get(i);
            // An empty name, or the localized "unknown" text, counts as no name.
            if (member.jid != null && (member.displayName == null || member.displayName.length() == 0 || member.displayName.equals(unknown))) {
                unnamed.add(member);
            }
        }
        // No task starts when every member already has a name.
        if (unnamed.size() > 0) {
            new MemberNamesTask(unnamed).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    static final class MemberNamesTask extends AsyncTask<Void, Void, Void> {
        private ArrayList<GroupMember> members;

        MemberNamesTask(ArrayList<GroupMember> members) {
            this.members = members;
        }

        @Override
        protected final Void doInBackground(Void... params) {
            // This runs on a pool thread and writes into the shared GroupMember objects. A member
            // keeps its current name or avatar when the vCard has none.
            for (int i = 0; i < members.size(); i++) {
                Contact contact = XmppManager.getInstance().createContact(members.get(i).jid);
                if (contact.nickname != null && contact.nickname.length() > 0) {
                    members.get(i).displayName = contact.nickname;
                }
                if (contact.avatar != null) {
                    members.get(i).avatar = contact.avatar;
                }
            }
            return null;
        }
    }
}
