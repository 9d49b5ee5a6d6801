package app.chat;

import android.net.Uri;
import android.util.Base64;

import com.vallerio.crypto.PQChatCrypto;
import com.vallerio.pqchat.PQChat;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chats' answer to DeleteMessageDialog for the selected message. "Delete for me" removes the
 * stored row and its files; "delete for all" also sends each recipient a remote delete command
 * (srd:cmd, read by CommandPacketListener): {"i": the command's packet id, "d": the message's
 * server id}, encrypted to the recipient's account key as one-to-one texts are.
 */
final class MessageDeleteListener implements DeleteMessageDialog.DeleteListener {
    private ConversationActivity chat;
    private GroupConversationActivity group;

    MessageDeleteListener(ConversationActivity activity) {
        this.chat = activity;
    }

    MessageDeleteListener(GroupConversationActivity activity) {
        this.group = activity;
    }

    @Override
    public final void onDeleteLocal() {
        delete();
    }

    @Override
    public final void onDeleteAll() {
        CacheEntry entry = delete();
        // A remote delete goes out only for kind 1 entries that have a server id. Anything else is
        // removed locally only.
        if (entry == null || entry.serverId == null || entry.kind != 1) {
            return;
        }
        if (chat != null) {
            if (chat.contact != null) {
                sendDeleteCommand(chat.contact.username, entry.serverId);
            }
        } else if (group.memberNames != null) {
            for (String member : group.memberNames) {
                // Null names and the user's own login (case ignored) are skipped, so the user
                // never sends a command to itself.
                if (member != null && !member.equalsIgnoreCase(XmppManager.getCurrentUser())) {
                    sendDeleteCommand(member, entry.serverId);
                }
            }
        }
    }

    // Removes the selected entry from the list, the database and the storage folders.
    private CacheEntry delete() {
        ArrayList<CacheEntry> messages = chat != null ? chat.messages : group.messages;
        int index = chat != null ? chat.selectedIndex : group.selectedIndex;
        // With no selection (-1) or an index past the list, nothing is removed and onDeleteAll
        // sends nothing.
        if (index < 0 || index >= messages.size()) {
            return null;
        }
        CacheEntry entry = messages.remove(index);
        // rowId -1 marks an entry with no database row.
        if (entry.rowId != -1) {
            PQChat.getContext().getContentResolver().delete(Uri.parse(ConversationProvider.CONTENT_URI + "/" + entry.rowId), null, null);
        }
        // Files are erased only when the server id is a bare file name, so the lookup stays in the
        // media folder. The thumbnail is erased with the file.
        if (entry.mediaType > 0 && entry.serverId != null && new File(entry.serverId).getName().equals(entry.serverId)) {
            AppUtils.eraseFile(AppUtils.getStorageFile(entry.mediaType, entry.serverId));
            AppUtils.eraseFile(AppUtils.getStorageFile(entry.mediaType, entry.serverId + ".thumb"));
        }
        ChatMessageAdapter adapter = chat != null ? chat.messageAdapter : group.messageAdapter;
        adapter.setMessages(messages);
        adapter.notifyDataSetChanged();
        // The selection is cleared so that a second delete cannot remove the message that moved
        // into this index.
        if (chat != null) {
            chat.selectedIndex = -1;
        } else {
            group.selectedIndex = -1;
        }
        return entry;
    }

    /** Sends one remote delete command, encrypted to the user's stored key file; false if not sent. */
    static boolean sendDeleteCommand(String user, String serverId) {
        try {
            // The packet id is the prefix, the time in hex millis (255 gives "ff") and a random
            // code, all lowercased.
            String packetId = (PQChat.getInstance().getPrefix() + Long.toHexString(Calendar.getInstance().getTimeInMillis()) + AppUtils.generateRandomCode()).toLowerCase();
            JSONObject command = new JSONObject();
            command.put("i", packetId);
            command.put("d", serverId);
            byte[] encrypted = PQChatCrypto.encryptForGroup(user, command.toString().getBytes());
            if (encrypted == null) {
                return false;
            }
            Message message = new Message(user + "@" + x.Ｊ.ˊ().ˈ(), Message.Type.chat);
            // The same id is sent inside the encrypted command as "i".
            message.setPacketID(packetId);
            message.addExtension(new DeleteCommandExtension(Base64.encodeToString(encrypted, Base64.NO_WRAP)));
            return XmppManager.sendPacket(message);
        } catch (FileNotFoundException | JSONException | CodecException | CryptoDataException e) {
            e.printStackTrace();
            return false;
        }
    }
}
