package app.chat;

import android.view.View;

/**
 * The group attachment bar's touches reach here where no button takes them: the microphone.
 * Holding it records a voice message for every member; releasing sends it, sliding the finger off
 * the bar cancels it.
 */
final class GroupAttachTouchListener extends AttachTouchListener {
    private GroupConversationActivity owner;

    GroupAttachTouchListener(GroupConversationActivity activity) {
        super(null);
        this.owner = activity;
    }

    @Override
    boolean startRecording(float x) {
        View mic = owner.convMic;
        // Recording starts only when online, when no send is running, and when the touch begins
        // inside the microphone's horizontal bounds. The right edge is excluded.
        if (owner.online && !owner.sendLocked && x >= mic.getLeft() && x < mic.getRight()) {
            // sendLocked blocks a second recording until stop clears it.
            owner.sendLocked = true;
            owner.attachments.startAudioRecording();
            return true;
        }
        return false;
    }

    @Override
    void stop(boolean cancel) {
        CacheEntry entry = null;
        if (!cancel) {
            // The voice entry is shown at once, like the other attachments (onActivityResult).
            entry = voiceEntry();
            entry.groupId = owner.login;
            // -1 marks a message without a timer. Otherwise the timer's seconds are stored.
            entry.expiry = owner.timerEnabled ? owner.getTimerSeconds() : -1L;
            owner.messages.add(entry);
            owner.messageAdapter.setMessages(owner.messages);
            owner.messageAdapter.notifyDataSetChanged();
            if (owner.timerList.getVisibility() == View.VISIBLE) {
                owner.resetModeIcons();
            }
            // The timer covers only this one message.
            owner.timerEnabled = false;
        }
        owner.attachments.stopRecordingLater(cancel, entry, owner.memberNames);
        // The lock is released after both a send and a cancel.
        owner.sendLocked = false;
    }
}
