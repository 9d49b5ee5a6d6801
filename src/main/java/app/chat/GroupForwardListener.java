/*
 * Both callbacks act on the message at activity.selectedIndex and do nothing when that index falls
 * outside messages. Choosing a buddy opens that buddy's conversation with the message carried in
 * the extras. The other action copies the message into the locker under a fresh file id.
 */
package app.chat;

import android.content.Intent;

import com.vallerio.pqchat.PQChat;

import java.util.Calendar;
import java.util.Locale;

/**
 * The group chat's forward picker: the selected message goes to the chosen buddy's chat (extras
 * d4 text, d5 media type, d6 stored file, sent by ConversationActivity.sendPendingMessage), or a
 * copy goes to the locker.
 */
final class GroupForwardListener implements BuddyPickerDialog.LoginCallback {
    private GroupConversationActivity activity;

    GroupForwardListener(GroupConversationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemSelected(String login) {
        CacheEntry entry = selected();
        if (entry == null) {
            return;
        }
        Intent intent = new Intent(activity, ConversationActivity.class);
        intent.putExtra("login", login);
        intent.putExtra("d4", entry.text);
        intent.putExtra("d5", entry.mediaType);
        intent.putExtra("d6", entry.serverId);
        activity.startActivity(intent);
    }

    @Override
    public final void onActionPerformed() {
        CacheEntry entry = selected();
        if (entry == null) {
            return;
        }
        // The new id joins the app prefix, the current time in hex and a random code, lowercased,
        // so the copied files get their own names.
        String fileId = (PQChat.getInstance().getPrefix() + Long.toHexString(Calendar.getInstance().getTimeInMillis()) + AppUtils.generateRandomCode()).toLowerCase(Locale.getDefault());
        if (entry.mediaType > 0) {
            AppUtils.copyFile(entry.serverId, entry.mediaType, fileId);
            // Thumbnails are copied only for media types above 1 other than 5; types 1 and 5 copy
            // just the main file.
            if (entry.mediaType > 1 && entry.mediaType != 5) {
                AppUtils.copyFile(entry.serverId + ".thumb", entry.mediaType, fileId + ".thumb");
            }
        }
        // The locker row is inserted after the copies and refers to them by fileId.
        AppUtils.insertMediaMessage(activity, entry.text, entry.mediaType, fileId);
    }

    private CacheEntry selected() {
        int index = activity.selectedIndex;
        return index >= 0 && index < activity.messages.size() ? activity.messages.get(index) : null;
    }
}
