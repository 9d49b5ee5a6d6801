package app.chat;

import android.view.MotionEvent;
import android.view.View;

import com.vallerio.pqchat.PQChat;

import java.util.Calendar;
import java.util.Locale;

/**
 * The group attachment bar's touches reach here where no button takes them: the microphone.
 * Holding it records a voice message for every member; releasing sends it, sliding the finger off
 * the bar cancels it.
 */
final class TouchListener implements View.OnTouchListener {
    private GroupConversationActivity owner;
    private boolean recording = false;

    TouchListener(GroupConversationActivity activity) {
        this.owner = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                View mic = owner.convMic;
                if (owner.online && !owner.sendLocked && x >= mic.getLeft() && x < mic.getRight()) {
                    recording = true;
                    owner.sendLocked = true;
                    owner.attachments.startAudioRecording();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (recording && (x < 0 || y < 0 || x > view.getWidth() || y > view.getHeight())) {
                    stop(true);
                }
                return recording;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (recording) {
                    stop(event.getAction() == MotionEvent.ACTION_CANCEL);
                }
                return true;
        }
        return false;
    }

    private void stop(boolean cancel) {
        recording = false;
        CacheEntry entry = null;
        if (!cancel) {
            // The voice entry is shown at once, like the other attachments (onActivityResult).
            entry = new CacheEntry("audio", 1, (byte) 0);
            entry.width = 1;
            entry.label = owner.login;
            entry.url = (PQChat.getInstance().getPrefix() + Long.toHexString(Calendar.getInstance().getTimeInMillis()) + AppUtils.generateRandomCode()).toLowerCase(Locale.getDefault());
            entry.timestamp = Calendar.getInstance().getTimeInMillis();
            entry.lastModified = owner.timerEnabled ? owner.getTimerMillis() : -1L;
            owner.messages.add(entry);
            owner.messageAdapter.setMessages(owner.messages);
            owner.messageAdapter.notifyDataSetChanged();
            if (owner.timerList.getVisibility() == View.VISIBLE) {
                owner.resetModeIcons();
            }
            owner.timerEnabled = false;
        }
        owner.attachments.stopRecordingLater(cancel, entry, owner.memberNames);
        owner.sendLocked = false;
    }
}
