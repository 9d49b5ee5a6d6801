package app.chat;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;

import com.vallerio.pqchat.PQChat;

import java.io.File;
import java.util.Calendar;

/**
 * Tap on a message of a one-to-one chat (the twin of the group's GroupMessageClickListener): audio
 * plays or stops, an image opens in ChatActivity, a video in MediaActivity. A received timed item
 * counts as displayed when first opened: its sender is told and its countdown starts. A right to
 * left swipe shows the delivery times.
 */
final class ChatMessageClickListener implements AdapterView.OnItemClickListener {
    private ConversationActivity owner;
    private ConversationActivity.SwipeTouchListener swipeListener;

    ChatMessageClickListener(ConversationActivity activity, ConversationActivity.SwipeTouchListener listener) {
        owner = activity;
        swipeListener = listener;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // A position past the cached messages is ignored instead of being read from the list.
        if (position >= owner.messages.size()) {
            return;
        }
        CacheEntry entry = owner.messages.get(position);
        // An RL swipe shows the delivery times instead of opening the item.
        if (swipeListener.direction == ConversationActivity.SwipeDirection.RL) {
            ConversationActivity.showMessageTiming(owner, entry.timeId);
            return;
        }
        // Any other swipe, a kind above 1, or an expiry of 0 leaves the tap without effect; an
        // expiry of -1 still opens.
        if (swipeListener.direction != ConversationActivity.SwipeDirection.None || entry.kind > 1 || entry.expiry == 0L) {
            return;
        }
        // Only audio (1) and video (3) are marked on the tap; an image (2) is not marked here.
        if (entry.mediaType == 1 || entry.mediaType == 3) {
            markDisplayed(entry);
        }
        if (entry.mediaType == 1) {
            // Any playback stops first; a tap on the playing item only stops it.
            boolean playing = entry.playing;
            owner.releaseResources();
            if (!playing) {
                File file = AppUtils.getStorageFile(AppUtils.audioType, entry.serverId);
                owner.attachHelper.new AudioPlayTask((byte) 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file.getAbsolutePath());
                // Set at once, so the next tap on this item only stops it.
                entry.playing = true;
            }
        } else if (entry.mediaType == 2) {
            Intent intent = new Intent(owner, ChatActivity.class);
            intent.putExtra("d1", entry.serverId);
            owner.startActivity(intent);
        } else if (entry.mediaType == 3) {
            Intent intent = new Intent(owner, MediaActivity.class);
            intent.putExtra("d1", entry.serverId);
            owner.startActivity(intent);
        }
    }

    // Status 2 is "received, not yet seen"; the expiry (seconds) becomes an absolute time.
    private void markDisplayed(CacheEntry entry) {
        if (entry.kind != 0 || entry.status != 2) {
            return;
        }
        // The status leaves 2 before the marker is sent, so a second tap neither sends it again
        // nor restarts the countdown.
        entry.status = 3;
        AppUtils.updateMessageStatus(owner, entry.rowId, entry.timeId, 3, Calendar.getInstance().getTimeInMillis());
        // Without an open contact the status is still stored, but no marker is sent.
        if (owner.contact != null) {
            XmppManager.sendChatMarker(owner.contact.username, entry.serverId, 1);
        }
        if (entry.expiry > 0) {
            // For example, an expiry of 30 becomes now + 30000 ms; -1 is left as it is.
            entry.expiry = Calendar.getInstance().getTimeInMillis() + entry.expiry * 1000L;
            ContentValues values = new ContentValues();
            values.put("_expiry", entry.expiry);
            // The absolute expiry is written to the row so the countdown is kept outside this
            // entry.
            PQChat.getContext().getContentResolver().update(Uri.parse(ConversationProvider.CONTENT_URI + "/" + entry.rowId), values, null, null);
        }
    }
}
