package app.chat;

import android.view.MotionEvent;
import android.view.View;

import com.vallerio.pqchat.PQChat;

import java.util.Calendar;
import java.util.Locale;

/**
 * The attachment bar's touches reach here where no button takes them: the microphone. Holding it
 * records a voice message; releasing sends it, sliding the finger off the bar cancels it.
 */
class AttachTouchListener implements View.OnTouchListener {
    private ConversationActivity owner;
    private boolean recording = false;

    AttachTouchListener(ConversationActivity activity) {
        this.owner = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                recording = startRecording(x);
                // Returning false on the down event leaves the gesture to other handlers, so the
                // move and up cases see recording as false.
                return recording;
            case MotionEvent.ACTION_MOVE:
                // Leaving the bar cancels at once.
                if (recording && (x < 0 || y < 0 || x > view.getWidth() || y > view.getHeight())) {
                    recording = false;
                    stop(true);
                }
                return recording;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (recording) {
                    recording = false;
                    // A cancel from the system drops the recording just as leaving the bar does. A
                    // plain release keeps it.
                    stop(event.getAction() == MotionEvent.ACTION_CANCEL);
                }
                // Up and cancel are always consumed, even when no recording ran.
                return true;
        }
        return false;
    }

    /** Starts a voice message when the touch is on the microphone; false leaves the touch. */
    boolean startRecording(float x) {
        View mic = owner.micButton;
        if (owner.connected && !owner.attachDisabled && owner.contact != null
                && x >= mic.getLeft() && x < mic.getRight()) {
            // Blocks a second recording, and the other attachments, until stop() clears it.
            owner.attachDisabled = true;
            owner.attachHelper.startAudioRecording();
            return true;
        }
        return false;
    }

    /** Ends the recording: kept and sent, or dropped. */
    void stop(boolean cancel) {
        CacheEntry entry = null;
        if (!cancel) {
            // The voice entry is shown at once, like the other attachments (onActivityResult).
            entry = voiceEntry();
            // -1 marks no expiry. Otherwise the chosen timer's seconds are used.
            entry.expiry = owner.timerEnabled ? owner.getTimerSeconds() : -1L;
            entry.user = owner.contact.username;
            owner.messages.add(entry);
            owner.messageAdapter.setMessages(owner.messages);
            owner.messageAdapter.notifyDataSetChanged();
            ConversationActivity.scheduleScrollToBottom(owner);
            // The timer list, if open, is closed and the timer turned off once the message is
            // queued.
            if (owner.timerList.getVisibility() == View.VISIBLE) {
                owner.timerEnabled = false;
                owner.hideTimerList();
            }
        }
        // entry is null when cancelled, so nothing was added to the list in that case.
        owner.attachHelper.stopRecordingLater(cancel, entry, null);
        owner.attachDisabled = false;
    }

    /** A new voice message entry: audio, a fresh id as its file name, sent now. */
    static CacheEntry voiceEntry() {
        CacheEntry entry = new CacheEntry("audio", 1, (byte) 0);
        entry.mediaType = 1;
        // The prefix, then the millisecond clock in hex (255 ms gives "ff"), then a random code,
        // all lowercased.
        entry.serverId = (PQChat.getInstance().getPrefix() + Long.toHexString(Calendar.getInstance().getTimeInMillis()) + AppUtils.generateRandomCode()).toLowerCase(Locale.getDefault());
        entry.timestamp = Calendar.getInstance().getTimeInMillis();
        return entry;
    }
}
